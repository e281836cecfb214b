/*
 * Definition of a custom field scoped to a project, with an index, name, description, required and
 * archived flags, a value type, a category and select options. The options point back through
 * CustomFieldOptionEntity.getCustomField. Each CustomFieldType constant overrides getValue to read
 * one typed column of a CustomFieldValueEntity, so the field type decides where its values are
 * stored. CustomFieldCategory groups fields by what they apply to.
 */
package com.briledex.testmanager.model.activeobjects;

import com.briledex.testmanager.model.mapper.InternalField;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Table("CustomField")
@Preload
public interface CustomFieldEntity extends Entity {
    Integer getProjectId();
    void setProjectId(Integer projectId);

    Integer getIndex();
    void setIndex(Integer index);

    String getName();
    void setName(String name);

    String getDescription();
    void setDescription(String description);

    /**
     * A primitive boolean, unlike the Boolean archived flag, so this getter cannot return null.
     */
    boolean getRequired();
    void setRequired(boolean required);

    Boolean getArchived();
    void setArchived(Boolean archived);

    CustomFieldType getType();
    void setType(CustomFieldType type);

    @InternalField
    CustomFieldCategory getCategory();
    void setCategory(CustomFieldCategory category);

    @OneToMany(reverse = "getCustomField")
    CustomFieldOptionEntity[] getOptions();

    /**
     * Both text types, MULTI_CHOICE_SELECT_LIST and USER_LIST read stringValue. NUMBER and
     * SINGLE_CHOICE_SELECT_LIST read intValue. DATE, CHECKBOX and DECIMAL each read their own
     * column.
     */
    enum CustomFieldType {
        SINGLE_LINE_TEXT {
            @Override
            public Object getValue(CustomFieldValueEntity value) {
                return value.getStringValue();
            }
        },
        MULTI_LINE_TEXT {
            @Override
            public Object getValue(CustomFieldValueEntity value) {
                return value.getStringValue();
            }
        },
        NUMBER {
            @Override
            public Object getValue(CustomFieldValueEntity value) {
                return value.getIntValue();
            }
        },
        DATE {
            @Override
            public Object getValue(CustomFieldValueEntity value) {
                return value.getDateValue();
            }
        },
        /**
         * Returns the Integer from intValue, not an option name, so a single choice is stored as a
         * number.
         */
        SINGLE_CHOICE_SELECT_LIST {
            @Override
            public Object getValue(CustomFieldValueEntity value) {
                return value.getIntValue();
            }
        },
        CHECKBOX {
            @Override
            public Object getValue(CustomFieldValueEntity value) {
                return value.getBooleanValue();
            }
        },
        DECIMAL {
            @Override
            public Object getValue(CustomFieldValueEntity value) {
                return value.getDecimalValue();
            }
        },
        /**
         * Unlike the single-choice type, multiple choices come back as one string from
         * stringValue.
         */
        MULTI_CHOICE_SELECT_LIST {
            @Override
            public Object getValue(CustomFieldValueEntity value) {
                return value.getStringValue();
            }
        },
        USER_LIST {
            @Override
            public Object getValue(CustomFieldValueEntity value) {
                return value.getStringValue();
            }
        };

        /**
         * Abstract, so every constant must supply its own column reader; a new type added without
         * one does not compile.
         */
        public abstract Object getValue(CustomFieldValueEntity value);
    }

    /**
     * The values that the CustomField annotation's category attribute accepts.
     */
    enum CustomFieldCategory {
        TEST_PLAN, TEST_RUN, TEST_STEP, TEST_EXECUTION, TEST_CASE, FOLDER
    }
}
