/*
 * Keeps one project-scoped option with a name, description, i18n key, color, icon class, index,
 * default flag and archived flag. The Group value says which list the row belongs to, so statuses,
 * priorities, categories, iterations and environments all share one table.
 */
package com.briledex.testmanager.model.activeobjects;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.Table;

/**
 * Entity to hold a value for test result, test case priority, test case category and result status.
 */
@Table("ResultStatus")
public interface OptionValueEntity extends Entity {

    Integer getProjectId();

    void setProjectId(Integer projectId);

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    String getI18nKey();

    void setI18nKey(String i18nKey);

    String getColor();

    void setColor(String color);

    /**
     * The accessor and the mutator both name the column Default, so getIsDefault and setIsDefault
     * use the same column.
     */
    @Accessor("Default")
    boolean getIsDefault();

    @Mutator("Default")
    void setIsDefault(boolean isDefault);

    Integer getIndex();

    void setIndex(Integer index);

    Group getGroup();

    void setGroup(Group group);

    void setIconClass(String iconClass);

    String getIconClass();

    /**
     * The archived flag is a Boolean and can be null, while the default flag is a primitive
     * boolean.
     */
    void setIsArchived(Boolean isArchived);

    Boolean getIsArchived();

    enum Group {
        TEST_RESULT_STATUS, TEST_CASE_PRIORITY, TEST_CASE_CATEGORY, TEST_CASE_STATUS, ITERATION, ENVIRONMENT, TEST_RUN_STATUS, TEST_PLAN_STATUS;
    }
}
