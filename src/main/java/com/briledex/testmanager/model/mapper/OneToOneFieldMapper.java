/*
 * Applies one map entry to a one-to-one relation on an Active Objects entity by calling its setter
 * through reflection. When the entry key ends in "Id", the value is treated as a primary key. The
 * related entity is looked up through the ActiveObjects instance held by the DTOMapper, a history
 * item is recorded against the current value, and only then does the setter receive the found
 * entity. Any other key must hold a nested map, which DTOMapper.mapFields turns into an instance
 * of the setter's parameter type; this class records no history item on that path. Every failure
 * is rethrown as a RuntimeException naming the value and the field.
 */
package com.briledex.testmanager.model.mapper;

import com.atlassian.jira.exception.NotFoundException;
import com.google.common.base.CaseFormat;
import com.briledex.testmanager.model.mapper.changehistory.ChangeHistoryHandler;
import com.briledex.testmanager.model.mapper.changehistory.ChangeHistoryMapper;
import com.briledex.testmanager.model.mapper.changehistory.Mapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Map.Entry;

import net.java.ao.Query;
import net.java.ao.RawEntity;

/**
 * Mapper to handle OneToOne relations
 */
public class OneToOneFieldMapper<T extends RawEntity<?>> implements FieldMapper {

	/**
	 * Entity whose relation is being set; its getter also supplies the old value for history.
	 */
	private final T entity;
	private final Method method;
	/**
	 * Key is the incoming field name; the value is either an id or a nested map, depending on the
	 * key's suffix.
	 */
	private final Entry<String, Object> fieldEntry;
	private DTOMapper dtoMapper;

	public OneToOneFieldMapper(DTOMapper dtoMapper, T entity, Method method, Entry<String, Object> fieldEntry) {
		this.dtoMapper = dtoMapper;
		this.entity = entity;
		this.method = method;
		this.fieldEntry = fieldEntry;
	}

	@Override
	public int getPriority() {
		// Returns 1, where PrimitiveFieldMapper returns 0; the code that sorts field mappers
		// decides what the difference means.
		return 1;
	}

	@Override
	public void map(ChangeHistoryHandler historyHandler) {
		try {
			// Example: key "folderId" with value 5 takes the lookup path, while key "folder" with
			// a map value is mapped as a nested object.
			if (isEntityIdField(fieldEntry)) {
				invokeMethodWithEntityId(fieldEntry.getValue(), historyHandler);
			} else {
				// The unchecked cast assumes a non-id value is a Map; any other value fails the
				// cast, and the catch below reports that failure.
				method.invoke(entity, dtoMapper.mapFields(method.getParameterTypes()[0], (Map<String, Object>)fieldEntry.getValue()));
			}
		} catch (Exception e) {
			// Catching Exception also wraps the NotFoundException from the lookup, so callers
			// always see a RuntimeException with the real failure as its cause.
			throw new RuntimeException("Error setting value " + fieldEntry.getValue() + " for field " + fieldEntry.getKey(), e);
		}
	}

	public static boolean isSuitable(Method method) {
		return EntityReflectionHelper.isOneToOne(method);
	}

	private boolean isEntityIdField(Entry<String, Object> fieldEntry) {
		return fieldEntry.getKey().endsWith("Id");
	}

	private void invokeMethodWithEntityId(Object value, ChangeHistoryHandler historyHandler)
			throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {

		Class<?> parameterClass = method.getParameterTypes()[0];

		// The raw Class cast lets find take the setter's runtime parameter type; the ID column is
		// matched against the incoming value, and only the first match is used.
		RawEntity<?>[] entityFound = dtoMapper.getActiveObjects().find((Class) parameterClass, Query.select().where("ID = ?", value));

		// An unknown id stops the mapping before any history is recorded or the setter is called.
		if (entityFound.length == 0) {
			throw new NotFoundException("Entity " + parameterClass.getName() + " not found with id " + value);
		}
		try {
			// History is recorded before the setter runs because handleChangeHistory reads the old
			// value through the getter; reversing the order would make the old and new values the
			// same.
			handleChangeHistory(historyHandler, entityFound[0]);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		}
		method.invoke(entity, entityFound[0]);
	}

	private void handleChangeHistory(ChangeHistoryHandler historyHandler, RawEntity<?> newEntityValue)
			throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
		
		// Only handlers of type UPDATE accept items, so a null handler or any other type skips
		// even the getter call.
		if (historyHandler == null || !historyHandler.acceptHistoryItems()) {
			return;
		}
		
		// The name inferred from the setter is used to find the getter and, without @Mapper, as
		// the history key.
		String fieldName = EntityReflectionHelper.inferFieldName(method);

		Method getter = EntityReflectionHelper.inferGetterFromFieldName(entity.getClass(), fieldName);
		RawEntity<?> oldEntityValue = (RawEntity<?>) getter.invoke(entity);

		// With @Mapper, both entities go to the named ChangeHistoryMapper, which must have a
		// constructor taking exactly the handler's runtime class and a String; the annotation's
		// fieldname replaces the inferred name.
		if (method.isAnnotationPresent(Mapper.class)) {

			Class<? extends ChangeHistoryMapper> mapperClass = method.getAnnotation(Mapper.class).value();
			fieldName = method.getAnnotation(Mapper.class).fieldname();
			ChangeHistoryMapper mapper = mapperClass.getDeclaredConstructor(historyHandler.getClass(), String.class)
					.newInstance(historyHandler, fieldName);
			mapper.setOriginalValue(oldEntityValue);
			mapper.addNewHistoryItem(newEntityValue);
			return;
		}

		String oldValue = EntityReflectionHelper.applyChangeHistoryAttributeAnnotationRule(method, oldEntityValue);
		String newValue = EntityReflectionHelper.applyChangeHistoryAttributeAnnotationRule(method, newEntityValue);
		// Example: the field name "testFolder" becomes the key "TEST_FOLDER", and the
		// ChangeHistoryAttribute rule renders each entity as a string.
		historyHandler.addNewHistoryItem(
				CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, fieldName),
				oldValue,
				newValue
		);
	}
}
