/*
 * Named, indexed data set scoped to a project, whose items point back through
 * DataSetItemEntity.getDataSet.
 */
package com.briledex.testmanager.model.activeobjects;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Table("DataSet")
@Preload({"name", "projectId"})
public interface DataSetEntity extends Entity {
    Integer getIndex();
    void setIndex(Integer index);

    String getName();
    void setName(String name);

    Integer getProjectId();
    void setProjectId(Integer projectId);

    @OneToMany(reverse = "getDataSet")
    DataSetItemEntity[] getItems();
}
