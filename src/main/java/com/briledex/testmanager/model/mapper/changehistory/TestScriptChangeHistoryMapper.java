/*
 * Records test-script changes for scripts that are plain text, BDD text or a list of steps,
 * including switches between these kinds. setOriginalValue must come first: it remembers which
 * kind the original was and keeps either its text or a snapshot of each step. addNewHistoryItem
 * then picks a handler by the new script's kind. A kind switch adds a TEST_SCRIPT.TYPE entry and a
 * text script adds one text entry. Step scripts are matched step by step on ID to record added,
 * removed, moved and edited steps. Deletions record nothing.
 */
package com.briledex.testmanager.model.mapper.changehistory;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.briledex.testmanager.model.activeobjects.BDDScriptEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;
import com.briledex.testmanager.model.activeobjects.PlainTextScriptEntity;
import com.briledex.testmanager.model.activeobjects.StepByStepScriptEntity;
import com.briledex.testmanager.model.activeobjects.StepEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptEntity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestScriptChangeHistoryMapper extends ChangeHistoryMapper {
	/**
	 * Every key starts with this prefix. Step keys add a suffix and a small JSON object, e.g.
	 * TEST_SCRIPT.STEP.ADDED {"step":3}.
	 */
	private static final String TEST_SCRIPT = "TEST_SCRIPT";
	private static final String TEST_SCRIPT_PLAIN = TEST_SCRIPT + ".PLAIN";
	private static final String TEST_SCRIPT_BDD = TEST_SCRIPT + ".BDD";
	private static final String TEST_SCRIPT_STEP = TEST_SCRIPT + ".STEP";
	private static final String TEST_SCRIPT_TYPE = TEST_SCRIPT + ".TYPE";
	/**
	 * Values written into TYPE entries to name the script kind before and after a switch.
	 */
	private static final String STEP_LOWER = "step";
	private static final String PLAIN = "plain";
	private static final String BDD = "BDD";

	/**
	 * Snapshot of the original steps, filled only when the original is step-by-step. It stays
	 * empty for plain or BDD originals, so after such a switch every step is handled as newly
	 * added.
	 */
	private final List<CachedStepDTO> originalSteps = new ArrayList<>();
	private final CustomFieldValueChangeHistoryHelper customFieldValueChangeHistoryHelper = new CustomFieldValueChangeHistoryHelper();
	/**
	 * Kind of the original script. It stays null when setOriginalValue got null or another kind;
	 * then the text handlers take their same-kind branch and step scripts get no TYPE entry.
	 */
	private Class<? extends TestScriptEntity> originalScriptType;

	public TestScriptChangeHistoryMapper(ChangeHistoryHandler historyHandler, String fieldName) {
		super(historyHandler, fieldName);
	}

	/**
	 * Returns null for any other kind, so callers can pass whichever script they hold.
	 */
	private String getBDDScriptValue(Object entity) {
		TestScriptEntity testScript = (TestScriptEntity) entity;
		if (testScript instanceof BDDScriptEntity) {
			return ((BDDScriptEntity) testScript).getText();
		}

		return null;
	}

	private String getPlainTextScriptValue(Object entity) {
		TestScriptEntity testScript = (TestScriptEntity) entity;
		if (testScript instanceof PlainTextScriptEntity) {
			return ((PlainTextScriptEntity) testScript).getText();
		}

		return null;
	}

	@Override
	public void setOriginalValue(Object originalValue) {
		// A null original leaves originalScriptType and the step snapshot unchanged.
		if (originalValue == null) {
			return;
		}

		TestScriptEntity testScript = (TestScriptEntity) originalValue;
		if (testScript instanceof PlainTextScriptEntity) {
			originalScriptType = PlainTextScriptEntity.class;
			this.originalValue = getPlainTextScriptValue(originalValue);

		} else if (testScript instanceof StepByStepScriptEntity) {
			originalScriptType = StepByStepScriptEntity.class;
			// Steps are copied into CachedStepDTOs here, so later comparisons use the values as
			// they stood when setOriginalValue ran.
			StepEntity[] stepEntities = ((StepByStepScriptEntity) testScript).getSteps();
			for (StepEntity originalStep : stepEntities) {
				originalSteps.add(new CachedStepDTO(originalStep));
			}

		} else if (testScript instanceof BDDScriptEntity) {
			originalScriptType = BDDScriptEntity.class;
			this.originalValue = getBDDScriptValue(originalValue);
		}
	}

	@Override
	public void addNewHistoryItem(Object newValue) {
		// A null value, or a script of none of the three kinds, adds no entries.
		TestScriptEntity testScript = (TestScriptEntity) newValue;
		if (testScript instanceof PlainTextScriptEntity) {
			addNewHistoryItemForPlainText(newValue);
		} else if (testScript instanceof StepByStepScriptEntity) {
			addNewHistoryItemForStepByStep(testScript);
		} else if (testScript instanceof BDDScriptEntity) {
			addNewHistoryItemForBDD(newValue);
		}
	}

	/**
	 * Handles all the different cases for BDDTestScript script.
	 */
	private void addNewHistoryItemForBDD(Object newValue) {
		// After a switch the old text is not carried over. For example, step to BDD gives (TYPE,
		// step, BDD) and then (BDD, null, new text).
		if (StepByStepScriptEntity.class.equals(originalScriptType)) { /* STEP -> BDD*/
			historyHandler.addNewHistoryItem(TEST_SCRIPT_TYPE, STEP_LOWER, BDD);
			historyHandler.addNewHistoryItem(TEST_SCRIPT_BDD, null, getBDDScriptValue(newValue));
		} else if (PlainTextScriptEntity.class.equals(originalScriptType)) { /* PLAIN -> BDD */
			historyHandler.addNewHistoryItem(TEST_SCRIPT_TYPE, PLAIN, BDD);
			historyHandler.addNewHistoryItem(TEST_SCRIPT_BDD, null, getBDDScriptValue(newValue));
		} else { /* BDD -> BDD */
			// Also reached when originalScriptType is null, and then the stored originalValue is
			// used as the old text.
			historyHandler.addNewHistoryItem(TEST_SCRIPT_BDD, originalValue, getBDDScriptValue(newValue));

		}
	}

	/**
	 * Handles all the different cases for StepByStep test script type.
	 */
	private void addNewHistoryItemForStepByStep(TestScriptEntity testScript) {
		// Only plain or BDD originals produce a TYPE entry; step to step and a null original
		// produce none.
		if (PlainTextScriptEntity.class.equals(originalScriptType)) { /* PLAIN -> STEP */
			historyHandler.addNewHistoryItem(TEST_SCRIPT_TYPE, PLAIN, STEP_LOWER);
		} else if (BDDScriptEntity.class.equals(originalScriptType)) {
			historyHandler.addNewHistoryItem(TEST_SCRIPT_TYPE, BDD, STEP_LOWER);
		}

		// The steps compared below come from the reloaded script, not from the instance passed in.
		testScript = reloadStepByStepTestScript(testScript);
		List<StepEntity> newSteps = Arrays.asList(((StepByStepScriptEntity) testScript).getSteps());

		for (StepEntity newStep : newSteps) {
			// Steps are matched by ID, not by position, so a moved step is an existing step whose
			// index changed.
			CachedStepDTO originalStep = getCachedStepById(originalSteps, newStep.getID());
			// Indices are stored from zero and shown from one, so a step with index 0 appears as
			// step 1.
			Integer newStepIndex = newStep.getIndex() + 1;
			if (originalStep == null) {
				handleNewStep(newStep, newStepIndex);
			} else {
				handleExistingStep(newStep, originalStep, newStepIndex);
			}
		}

		/* Check if some step was removed*/
		for (CachedStepDTO originalStep : originalSteps) {
			// An original step whose ID is gone is recorded as removed, keyed by its old one-based
			// position, with old value "-" and new value null.
			StepEntity newStep = getStepById(newSteps, originalStep.id);
			if (newStep == null) {
				historyHandler.addNewHistoryItem(TEST_SCRIPT_STEP + ".REMOVED {\"step\":" + (originalStep.index + 1) + "}",
					"-", null);
			}
		}
	}

	private void addNewHistoryItemForPlainText(Object newValue) {
		// Mirrors the BDD handler: a switch gives a TYPE entry plus a plain-text entry whose old
		// value is null.
		if (StepByStepScriptEntity.class.equals(originalScriptType)) { /* STEP -> PLAIN */
			historyHandler.addNewHistoryItem(TEST_SCRIPT_TYPE, STEP_LOWER, PLAIN);
			historyHandler.addNewHistoryItem(TEST_SCRIPT_PLAIN, null, getPlainTextScriptValue(newValue));
		} else if (BDDScriptEntity.class.equals(originalScriptType)) { /* BDD -> PLAIN */
			historyHandler.addNewHistoryItem(TEST_SCRIPT_TYPE, BDD, PLAIN);
			historyHandler.addNewHistoryItem(TEST_SCRIPT_PLAIN, null, getPlainTextScriptValue(newValue));
		} else { /* PLAIN -> PLAIN */
			historyHandler.addNewHistoryItem(TEST_SCRIPT_PLAIN, originalValue, getPlainTextScriptValue(newValue));

		}
	}

	@Override
	public void addDeletionHistoryItem(Object entity) {
		// No history is stored on deletion
	}

	/**
	 * Iterables.find with a null default returns null when no step has the ID. The search is
	 * linear, so matching n new steps against m originals costs n times m.
	 */
	private CachedStepDTO getCachedStepById(List<CachedStepDTO> stepsToFind, final int id) {
		return Iterables.find(stepsToFind, new Predicate<CachedStepDTO>() {
			@Override
			public boolean apply(CachedStepDTO stepEntity) {
				return stepEntity.id == id;
			}
		}, null);
	}

	private StepEntity getStepById(List<StepEntity> stepsToFind, final int id) {
		return Iterables.find(stepsToFind, new Predicate<StepEntity>() {
			@Override
			public boolean apply(StepEntity stepEntity) {
				return stepEntity.getID() == id;
			}
		}, null);
	}

	/**
	 * Loads the step-by-step script again through the entity manager.
	 *
	 * @param testScript the TestScript to reload steps
	 * @return new TestScript reloaded from DB.
	 */
	private StepByStepScriptEntity reloadStepByStepTestScript(TestScriptEntity testScript) {
		try {
			// Fetches the script by ID through its own entity manager. An SQLException is rethrown
			// unchecked, so the history call fails with it.
			return testScript.getEntityManager().get(StepByStepScriptEntity.class,
				testScript.getID());

		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Null-safe inequality: two nulls count as equal, null against any string (even an empty one)
	 * differs, and otherwise String.equals decides.
	 */
	private boolean areDifferent(String arg1, String arg2) {
		if ((arg1 == null && arg2 == null)) {
			return false;
		}

		if (arg1 == null && arg2 != null) {
			return true;
		}

		if (arg2 == null && arg1 != null) {
			return true;
		}

		return !arg1.equals(arg2);
	}

	/**
	 * Non-static, so the constructor can use the outer helper and render custom field values the
	 * same way as for the new step.
	 */
	private class CachedStepDTO {
		private final int id;
		private final Integer index;
		private final String description;
		private final String testData;
		private final String expectedResult;
		/**
		 * Keyed by the custom field value entity's ID, which handleExistingStep uses to look up
		 * each new value's old counterpart.
		 */
		private final Map<Integer, String> customFieldValues = new HashMap<>();

		public CachedStepDTO(StepEntity originalStep) {
			this.id = originalStep.getID();
			this.index = originalStep.getIndex();
			this.description = originalStep.getDescription();
			this.testData = originalStep.getTestData();
			this.expectedResult = originalStep.getExpectedResult();
			for (CustomFieldValueEntity field : originalStep.getCustomFieldValues()) {
				customFieldValues.put(field.getID(), customFieldValueChangeHistoryHelper.getChangeHistoryValue(field));
			}
		}
	}

	/**
	 * Handles the change history for an existing step
	 *
	 * @param newStep the modified step
	 */
	private void handleExistingStep(StepEntity newStep, CachedStepDTO originalStep, Integer newStepIndex) {
		// Check index
		Integer originalStepIndex = originalStep.index + 1;
		// The INDEX key names the old position. For example, a step moved from index 1 to 2 gives
		// key {"step":2} with values "2" and "3".
		if (!originalStepIndex.equals(newStepIndex)) {
			historyHandler.addNewHistoryItem(
				TEST_SCRIPT_STEP + ".INDEX {\"step\":" + originalStepIndex + "}",
				originalStepIndex.toString(), newStepIndex.toString());
		}

		// Check description
		if (areDifferent(originalStep.description, newStep.getDescription())) {
			// Each text field gets its own entry, keyed by the new position, and only when
			// areDifferent reports a change.
			historyHandler.addNewHistoryItem(
				TEST_SCRIPT_STEP + ".DESCRIPTION {\"step\":" + newStepIndex + "}",
				originalStep.description, newStep.getDescription());
		}

		// Check test data
		if (areDifferent(originalStep.testData, newStep.getTestData())) {
			historyHandler.addNewHistoryItem(
				TEST_SCRIPT_STEP + ".TEST_DATA {\"step\":" + newStepIndex + "}",
				originalStep.testData, newStep.getTestData());
		}

		// Check expected result
		if (areDifferent(originalStep.expectedResult, newStep.getExpectedResult())) {
			historyHandler.addNewHistoryItem(
				TEST_SCRIPT_STEP + ".EXPECTED_RESULT {\"step\":" + newStepIndex + "}",
				originalStep.expectedResult, newStep.getExpectedResult());
		}

		// Custom Fields
		for (CustomFieldValueEntity newFieldValue : newStep.getCustomFieldValues()) {
			int customFieldId = newFieldValue.getID();
			String newField = customFieldValueChangeHistoryHelper
				.getChangeHistoryValue(newFieldValue);

			// With no cached entry this is null, so a value that exists only now is recorded when
			// its rendered value is non-null. Values present only in the original are not checked.
			String originalFieldValue = originalStep.customFieldValues.get(customFieldId);
			if (areDifferent(originalFieldValue, newField)) {
				// Custom field entries also pass the custom field's type as a fourth argument.
				historyHandler.addNewHistoryItem(
					TEST_SCRIPT_STEP + ".CUSTOM_FIELD {\"step\":" + newStepIndex
						+ ", \"field\": \""
						+ newFieldValue.getCustomField()
						.getName() + "\"}",
					originalFieldValue, newField,
					newFieldValue.getCustomField().getType());
			}
		}
	}

	/**
	 * Handles the history for a new step added to the script. The step might be either a shared or a regular step
	 *
	 * @param newStep      the added step
	 * @param newStepIndex the new index of the added step
	 */
	private void handleNewStep(StepEntity newStep, Integer newStepIndex) {
		// A step linked to a test case is a shared step and is recorded only by that test case's
		// key; its own fields are not listed.
		if (newStep.getTestCase() != null) { // Shared Step added
			historyHandler.addNewHistoryItem(
				TEST_SCRIPT_STEP + ".SHARED_STEP_ADDED {\"step\":" + newStepIndex + "}",
				null, newStep.getTestCase().getKey());

		} else { // Regular step added
			// A regular new step gets an ADDED marker, then entries for the three text fields and
			// each custom field value. Each has null as the old value, even when the new value is
			// null.
			historyHandler.addNewHistoryItem(
				TEST_SCRIPT_STEP + ".ADDED {\"step\":" + newStepIndex + "}",
				null, "-");
			historyHandler.addNewHistoryItem(
				TEST_SCRIPT_STEP + ".DESCRIPTION {\"step\":" + newStepIndex + "}",
				null, newStep.getDescription());
			historyHandler.addNewHistoryItem(
				TEST_SCRIPT_STEP + ".TEST_DATA {\"step\":" + newStepIndex + "}",
				null, newStep.getTestData());
			historyHandler.addNewHistoryItem(
				TEST_SCRIPT_STEP + ".EXPECTED_RESULT {\"step\":" + newStepIndex + "}",
				null, newStep.getExpectedResult());

			for (CustomFieldValueEntity customField : newStep.getCustomFieldValues()) {
				historyHandler.addNewHistoryItem(
					TEST_SCRIPT_STEP + ".CUSTOM_FIELD {\"step\":" + newStepIndex + ", \"field\": \""
						+ customField.getCustomField().getName() + "\"}",
					null,
					customFieldValueChangeHistoryHelper.getChangeHistoryValue(customField),
					customField.getCustomField().getType());
			}
		}
	}

}
