package com.zaldaria.tm4j.tql;

import com.google.common.util.concurrent.Futures;
import com.zaldaria.tm4j.tql.exceptions.InvalidTqlException;
import com.zaldaria.tm4j.tql.helpers.TQLConstants;
import com.zaldaria.tm4j.tql.parser.TQLConditionTransformer;
import com.zaldaria.tm4j.tql.parser.TQLParser;
import com.zaldaria.tm4j.tql.parser.TQLParserResult;
import com.zaldaria.tm4j.tql.parser.condition.StringValue;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.orderBy.TQLOrderBy;
import com.querydsl.core.Tuple;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import static org.junit.jupiter.api.Assertions.*;

class TQLParserTest {

    /** Records what the parser sets on the order-by. */
    static class RecordingOrderBy extends TQLOrderBy {
        String field;
        String order;

        RecordingOrderBy() {
            super(null);
        }

        @Override
        public TQLOrderBy setTqlOrderByField(String field) {
            this.field = field;
            return super.setTqlOrderByField(field);
        }

        @Override
        public TQLOrderBy setTqlOrderByOrder(String order) {
            this.order = order;
            return super.setTqlOrderByOrder(order);
        }

        @Override
        protected List<Tuple> loadCustomFields(String name, TQLConstants.CustomFieldCategory category, Number projectId) {
            return Collections.emptyList();
        }
    }

    /** Looks nothing up: folder names become "folder:<name>", project keys become their length. */
    static class NamingTransformer extends TQLConditionTransformer {
        public TQLOrderBy createTQLOrderBy() { return new RecordingOrderBy(); }
        protected Future<List<Long>> transformProjectKeysIntoIds(List<String> keys) {
            return Futures.immediateFuture(Arrays.asList((long) keys.get(0).length()));
        }
        protected Future<List<Long>> transformJiraProjectIdsIntoIds(List<Long> ids) { return Futures.immediateFuture(ids); }
        protected Future<TQLCondition> transformFolderNamesIntoIds(TQLCondition c) {
            return Futures.immediateFuture(new TQLCondition(c.getField(), c.getOperator(), new StringValue("folder:" + c.getValue().getOne())));
        }
        protected Future<TQLCondition> transformConfluencePageTitlesIntoIds(TQLCondition c) { throw new AssertionError(); }
        protected Future<TQLCondition> transformFolderTreeIdIntoFolderIds(TQLCondition c) { throw new AssertionError(); }
        protected Future<TQLCondition> transformVersionNamesIntoIds(TQLCondition c) { throw new AssertionError(); }
        protected Future<TQLCondition> transformIssueKeysInIds(TQLCondition c) { throw new AssertionError(); }
        protected Future<TQLCondition> transformEpicKeysInIds(TQLCondition c) { throw new AssertionError(); }
        protected Future<TQLCondition> transformComponentNamesIntoIds(TQLCondition c) { throw new AssertionError(); }
    }

    private final TQLParser parser = new TQLParser(null, new NamingTransformer());

    private List<TQLCondition> conditions(String tql) {
        return parser.parse(tql).getConditions();
    }

    @Test
    void fieldComparisonGivesOneTypedCondition() {
        TQLCondition name = conditions("testCase.name = 'It''s done'").get(0);
        assertEquals("testCase.name", name.getField().getFullName());
        assertFalse(name.getField().isCustom());
        assertTrue(name.getOperator().isEq());
        assertEquals("It's done", name.getValue().getOne());

        TQLCondition time = conditions("testCase.estimatedTime >= 3600").get(0);
        assertTrue(time.getOperator().isGte());
        assertEquals(3600L, time.getValue().getOne());
    }

    @Test
    void conditionsJoinedByAndInParenthesesCollectTheProjects() {
        TQLParserResult result = new TQLParser(null, null).parse(
                "(testCase.projectKey = 'ABC' and testCase.statusName IN (Draft, 'Approved')) AND testRun.projectId IN (10000, 10001)");
        assertEquals(3, result.getConditions().size());
        assertEquals(Arrays.asList("Draft", "Approved"), result.getConditions().get(1).getValue().getList());
        assertEquals(Collections.singletonList("ABC"), result.getProjectKeys());
        assertEquals(Arrays.asList(10000L, 10001L), result.getJiraProjectIds());
        assertNull(result.getOrderBy());
    }

    @Test
    void orCannotBeExpressedAsConditionsAndIsRefused() {
        assertThrows(InvalidTqlException.class, () -> conditions("testCase.key = 'A-T1' OR (testCase.key = 'A-T2')"));
    }

    @Test
    void inListKeepsNullAndNotInIsOneOperator() {
        TQLCondition labels = conditions("testCase.labelName not in ('ui', NULL)").get(0);
        assertTrue(labels.getOperator().isNotIn());
        assertEquals(Collections.singletonList("ui"), labels.getValue().getList());
        assertTrue(labels.getValue().listContainsNull());
    }

    @Test
    void betweenGivesInclusiveBoundsOnQuotedAndPlainDates() throws Exception {
        List<TQLCondition> dates = conditions("testCase.createdOn BETWEEN '2024-01-01' AND 2024-01-31");
        assertEquals(2, dates.size());
        assertTrue(dates.get(0).getOperator().isGte());
        assertTrue(dates.get(1).getOperator().isLte());
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals(day.parse("2024-01-01"), dates.get(0).getValue().getDate());
        assertEquals(day.parse("2024-01-31"), dates.get(1).getValue().getDate());
    }

    @Test
    void isEmptyAndIsNotGiveNullAndBooleanConditions() {
        List<TQLCondition> found = conditions(
                "testCase.ownerKey IS EMPTY AND testRun.onlyLastTestResult IS true AND testCase.\"Reviewed\" is not FALSE");
        assertTrue(found.get(0).getOperator().isIs());
        assertTrue(found.get(0).getValue().listContainsNull());
        assertTrue(found.get(1).isTrue());
        assertTrue(found.get(2).isNotFalse());
    }

    @Test
    void quotedNameIsACustomFieldOfTheAlias() {
        TQLCondition points = conditions("testCase.\"Story points\" > 2.5").get(0);
        assertTrue(points.getField().isCustom());
        assertTrue(points.getField().isAliasForTestCase());
        assertEquals("Story points", points.getField().getNameWithoutAlias());
        assertEquals(new BigDecimal("2.5"), points.getValue().getOne());
    }

    @Test
    void orderByComesFromTheTransformerWithAscendingByDefault() {
        RecordingOrderBy custom = (RecordingOrderBy) parser.parse("testCase.projectKey = 'ABC' ORDER BY testCase.\"Priority\" desc").getOrderBy();
        assertEquals("testCase.\"Priority\"", custom.field);
        assertEquals("DESC", custom.order);

        RecordingOrderBy plain = (RecordingOrderBy) parser.parse("ORDER BY testCase.name").getOrderBy();
        assertEquals("testCase.name", plain.field);
        assertEquals("ASC", plain.order);
    }

    @Test
    void malformedTqlIsRefused() {
        assertThrows(InvalidTqlException.class, () -> conditions("testCase.name = "));
        assertThrows(InvalidTqlException.class, () -> conditions("testCase.key IN ('A-T1'"));
        assertThrows(InvalidTqlException.class, () -> conditions("testCase.key IN ('A-T1', 5)"));
    }

    @Test
    void transformerLooksUpOnlyTheFieldsThatNeedIt() {
        NamingTransformer transformer = new NamingTransformer();
        List<TQLCondition> found = conditions("testCase.folderName = '/ui' AND testCase.name = 'x' AND testCase.\"folderName\" = 'y'");
        transformer.transform(found);
        assertEquals("folder:/ui", found.get(0).getValue().getOne());
        assertEquals("x", found.get(1).getValue().getOne());
        assertEquals("y", found.get(2).getValue().getOne());
        assertEquals(Collections.singletonList(3L), transformer.transformProjectKeysInIds(Collections.singletonList("ABC")));
    }
}
