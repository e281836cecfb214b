/*
 * Maps the folder table to Querydsl paths: project, name, an INDEX column, a folder type, audit
 * columns, and a PARENT_ID column with a foreign key to an ID column. A second constructor takes
 * an alias, so the same table can appear twice in one query. Accessors return the fields created
 * with the instance.
 */
package com.briledex.testmanager.tqlimpl.qclasses;

import com.zaldaria.tm4j.tql.qclasses.TQLFolder;
import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.briledex.testmanager.model.activeobjects.FolderEntity;
import com.querydsl.core.types.dsl.DatePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ForeignKey;

import java.util.Date;

public class QFolder extends EnhancedRelationalPathBase<FolderEntity> implements TQLFolder<FolderEntity> {

    public final NumberPath<Integer> id = (NumberPath) this.createIntegerCol("ID").asPrimaryKey().build();
    /**
     * Raw path over a Long column, so its number type is not checked at compile time.
     */
    public NumberPath projectId = this.createLong("PROJECT_ID");
    public StringPath name = this.createString("NAME");
    public NumberPath<Integer> index = this.createInteger("INDEX");
    /**
     * The field and accessor are called type but map the FOLDER_TYPE column.
     */
    public StringPath type = this.createString("FOLDER_TYPE");
    public StringPath createdBy = this.createString("CREATED_BY");
    public DatePath<Date> createdOn = this.createDate("CREATED_ON", Date.class);
    public StringPath updatedBy = this.createString("UPDATED_BY");
    public DatePath<Date> updatedOn = this.createDate("UPDATED_ON", Date.class);
    public NumberPath<Integer> parentId = this.createInteger("PARENT_ID");
    /**
     * Reads parentId by simple name, which must stay declared above it for the initializer to
     * compile.
     */
    public ForeignKey parent = this.createForeignKey(parentId, "ID");

    public QFolder(String tableName) {
        super(FolderEntity.class, tableName);
    }

    /**
     * Binds every path to the alias instead of the bare table name, so two instances of this class
     * can join in one query without their column references clashing.
     */
    public QFolder(String tableName, String tableAlias) {
        super(FolderEntity.class, tableName, tableAlias);
    }

    @Override
    public NumberPath<Integer> id() {
        return id;
    }

    @Override
    public NumberPath projectId() {
        return projectId;
    }

    @Override
    public StringPath name() {
        return name;
    }

    @Override
    public NumberPath<Integer> index() {
        return index;
    }

    @Override
    public StringPath type() {
        return type;
    }

    @Override
    public StringPath createdBy() {
        return createdBy;
    }

    @Override
    public DatePath<Date> createdOn() {
        return createdOn;
    }

    @Override
    public StringPath updatedBy() {
        return updatedBy;
    }

    @Override
    public DatePath<Date> updatedOn() {
        return updatedOn;
    }

    @Override
    public NumberPath<Integer> parentId() {
        return parentId;
    }

    public ForeignKey parent() {
        return parent;
    }

}
