/*
 * Adds an ORDER BY to a QueryDSL SQLQuery from a TQL sort field and direction. Callers set the
 * field, the direction and the project id through the chained setters, then call addOrderByClause,
 * which picks one of the two inner classes. OrderByField looks the field up in TQLOrderByMapping.
 * OrderByCustomField is chosen when the field holds a double quote: it fetches custom field
 * definitions through the subclass's loadCustomFields, left joins their values and sorts on the
 * column suited to the field's type. The inner classes are non-static so they can reach projectId
 * and loadCustomFields of the enclosing instance.
 */
package com.zaldaria.tm4j.tql.parser.orderBy;

import com.zaldaria.tm4j.tql.TQLDatabaseAccessor;
import com.zaldaria.tm4j.tql.exceptions.UnsupportedFieldException;
import com.zaldaria.tm4j.tql.helpers.TQLConstants;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Order;
import com.querydsl.core.types.OrderSpecifier;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.sql.SQLQuery;

import java.util.List;
import java.util.stream.Collectors;

public abstract class TQLOrderBy {

  /**
   * Either a mapped key such as testCase.name or a custom field reference of the form alias."Field
   * Name".
   */
  private String tqlOrderByField;
  /**
   * Passed to Order.valueOf, so it must be exactly ASC or DESC, or an IllegalArgumentException is
   * thrown.
   */
  private String tqlOrderByOrder;

  protected TQLDatabaseAccessor databaseAccessor;
  private Long projectId;

  public TQLOrderBy(TQLDatabaseAccessor databaseAccessor) {
    this.databaseAccessor = databaseAccessor;
  }

  public TQLOrderBy setTqlOrderByField(String tqlOrderByField) {
    this.tqlOrderByField = tqlOrderByField;
    return this;
  }

  public TQLOrderBy setTqlOrderByOrder(String tqlOrderByOrder) {
    this.tqlOrderByOrder = tqlOrderByOrder;
    return this;
  }

  public TQLOrderBy setProjectId(Long projectId) {
    this.projectId = projectId;
    return this;
  }

  public SQLQuery addOrderByClause(SQLQuery query) {
    // tqlOrderByField must be set first, since a null field throws NullPointerException at
    // contains.
    if(sortingByCustomField(tqlOrderByField)) {
      OrderByCustomField orderByCustomField = new OrderByCustomField(tqlOrderByField, tqlOrderByOrder);
      return orderByCustomField.addToQuery(query);
    }
    OrderByField orderByField = new OrderByField(tqlOrderByField, tqlOrderByOrder);
    return orderByField.addToQuery(query);
  }

  /**
   * A double quote anywhere in the text marks a custom field reference; none of the keys in
   * TQLOrderByMapping contains one.
   */
  private boolean sortingByCustomField(String tqlOrderByClause) {
    return tqlOrderByClause.contains("\"");
  }

  /**
   * Subclasses return the custom field rows that match the name, category and project.
   * OrderByCustomField reads the type column from the first row and the id column from every row.
   */
  protected abstract List<Tuple> loadCustomFields(String customFieldName, TQLConstants.CustomFieldCategory customFieldCategory,
                                                  Number projectId);

  public class OrderByField {

    private Expression field;
    private Order order;

    public OrderByField(String field, String order) {
      // A new mapping is built for every instance; a key absent from it leaves field null.
      this.field = new TQLOrderByMapping().mapping.get(field);
      this.order = Order.valueOf(order);
    }

    public Order getOrder() {
      return order;
    }

    public Expression getField() {
      return field;
    }

    public SQLQuery addToQuery(SQLQuery query) {
      // QueryDSL appends to any ordering already on the query, so earlier sort keys keep
      // precedence.
      return (SQLQuery) query.orderBy(new OrderSpecifier(getOrder(), getField()));
    }
  }

  public class OrderByCustomField {

    /**
     * Stays null until addToQuery picks the value column through setOrderField.
     */
    private Expression field;
    private Order order;
    private String customFieldName;
    private TQLConstants.CustomFieldCategory customFieldCategory;

    public OrderByCustomField(String field, String order) {
      this.customFieldCategory = extractCustomFieldCategory(field);
      this.customFieldName = extractCustomFieldName(field);
      this.order = Order.valueOf(order);
    }

    private TQLConstants.CustomFieldCategory extractCustomFieldCategory(String fieldName) {
      // Takes everything up to the character before the first quote, which drops the separating
      // dot. For testCase."Priority" the quote sits at index 9, so the alias is substring(0, 8),
      // which is testCase. An unmatched alias yields null.
      String alias = fieldName.substring(0, fieldName.indexOf("\"") - 1);
      if (alias.equals("testCase")) {
        return TQLConstants.CustomFieldCategory.TEST_CASE;
      } else if (alias.equals("testRun")) {
        return TQLConstants.CustomFieldCategory.TEST_RUN;
      } else if (alias.equals("testPlan")) {
        return TQLConstants.CustomFieldCategory.TEST_PLAN;
      }
      return null;
    }

    private String extractCustomFieldName(String fieldName) {
      // Takes the text between the first and last quote, so testCase."Priority" gives Priority,
      // and any inner quotes stay in the name.
      int si = fieldName.indexOf("\"") + 1;
      int ei = fieldName.lastIndexOf("\"");
      return fieldName.substring(si, ei);
    }

    public Order getOrder() {
      return order;
    }

    public Expression getField() {
      return field;
    }

    public SQLQuery addToQuery(SQLQuery query) {
      // An empty result leaves the query unchanged, with no ordering added for this field.
      List<Tuple> customFields = loadCustomFields(customFieldName, customFieldCategory, projectId);
      if (customFields.isEmpty()) {
        return query;
      }
      // Only the first row's type is used, so all matching definitions are treated as that one
      // type.
      String customFieldType = customFields.get(0).get(TQLTables.CUSTOM_FIELD.type());
      // Must run before the join. It sets field, and it throws UnsupportedFieldException for an
      // unhandled type before any join is added.
      setOrderField(customFieldType);
      return (SQLQuery) addCustomFieldJoinStatement(query, customFields, customFieldType).orderBy(new OrderSpecifier(getOrder(), getField()));
    }

    private void setOrderField(String customFieldType) {
      // Each type sorts on the value column that stores it; text and user list values sort on the
      // cast string expression.
      if (TQLConstants.CustomFieldType.CHECKBOX.toString().equals(customFieldType)) {
        this.field = TQLTables.CUSTOM_FIELD_VALUE.booleanValue();
      } else if (TQLConstants.CustomFieldType.DATE.toString().equals(customFieldType)) {
        this.field = TQLTables.CUSTOM_FIELD_VALUE.dateValue();
      } else if (TQLConstants.CustomFieldType.DECIMAL.toString().equals(customFieldType)) {
        this.field = TQLTables.CUSTOM_FIELD_VALUE.decimalValue();
      } else if (TQLConstants.CustomFieldType.NUMBER.toString().equals(customFieldType)) {
        this.field = TQLTables.CUSTOM_FIELD_VALUE.intValue();
      } else if (TQLConstants.CustomFieldType.SINGLE_LINE_TEXT.toString().equals(customFieldType) ||
                 TQLConstants.CustomFieldType.USER_LIST.toString().equals(customFieldType)) {
        this.field = TQLTables.CUSTOM_FIELD_VALUE.castStringValue();
      } else if (TQLConstants.CustomFieldType.SINGLE_CHOICE_SELECT_LIST.toString().equals(customFieldType)) {
        // Single choice values sort by the option's name, which needs the extra join added in
        // addCustomFieldJoinStatement.
        this.field = TQLTables.CUSTOM_FIELD_OPTION.name();
      } else {
        throw new UnsupportedFieldException(customFieldCategory + "." + customFieldName, customFieldType);
      }
    }

    private SQLQuery addCustomFieldJoinStatement(SQLQuery query,
                                                 List<Tuple> customFields,
                                                 String customFieldType) {
      // Ids pass through toString and Integer.valueOf, so any Number subtype in the tuple works; a
      // value beyond int range throws NumberFormatException.
      List<Integer> customFieldIds = customFields.stream()
        .map(cf -> Integer.valueOf(cf.get(TQLTables.CUSTOM_FIELD.id()).toString())).collect(Collectors.toList());
      BooleanExpression joinCondition = createCustomFieldJoinCondition(customFieldIds);
      // A left join keeps rows that have no value for the field, and their sort column is null.
      query = (SQLQuery) query.leftJoin(TQLTables.CUSTOM_FIELD_VALUE).on(joinCondition);
      if (TQLConstants.CustomFieldType.SINGLE_CHOICE_SELECT_LIST.toString().equals(customFieldType)) {
        // The value row holds the chosen option's id in intValue, and this join reaches the option
        // row for its name.
        query = (SQLQuery) query.leftJoin(TQLTables.CUSTOM_FIELD_OPTION)
          .on(TQLTables.CUSTOM_FIELD_OPTION.id().eq(TQLTables.CUSTOM_FIELD_VALUE.intValue()));
      }
      return query;
    }

    /**
     * Links the value row to the main table of the field's category through the matching owner id
     * column and limits it to the given definitions. For example, ids 4 and 7 under TEST_CASE give
     * testCaseId = TEST_CASE.id and customFieldId in (4, 7).
     */
    private BooleanExpression createCustomFieldJoinCondition(List<Integer> customFieldIds) {
      if (TQLConstants.CustomFieldCategory.TEST_CASE.toString().equals(customFieldCategory.toString())) {
        return TQLTables.CUSTOM_FIELD_VALUE.testCaseId().eq(TQLTables.TEST_CASE.id())
          .and(TQLTables.CUSTOM_FIELD_VALUE.customFieldId().in(customFieldIds));
      } else if (TQLConstants.CustomFieldCategory.TEST_RUN.toString().equals(customFieldCategory.toString())) {
        return TQLTables.CUSTOM_FIELD_VALUE.testRunId().eq(TQLTables.TEST_RUN.id())
          .and(TQLTables.CUSTOM_FIELD_VALUE.customFieldId().in(customFieldIds));
      } else if (TQLConstants.CustomFieldCategory.TEST_PLAN.toString().equals(customFieldCategory.toString())) {
        return TQLTables.CUSTOM_FIELD_VALUE.testPlanId().eq(TQLTables.TEST_PLAN.id())
          .and(TQLTables.CUSTOM_FIELD_VALUE.customFieldId().in(customFieldIds));
      }
      return null;
    }

  }

}
