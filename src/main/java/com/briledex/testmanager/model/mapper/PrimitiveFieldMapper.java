/*
 * Writes one scalar map entry into an entity through its single-argument setter, called by
 * reflection, after recording the change if the handler accepts history. A setter taking Date gets
 * the value parsed from text in the pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z'. Any other value goes
 * through castValue, which widens an Integer to Double or Long when the setter needs it. The old
 * value comes from the getter inferred from the entry key, so in both branches history is taken
 * before the setter call.
 */
package com.briledex.testmanager.model.mapper;

import com.google.common.base.CaseFormat;
import com.briledex.testmanager.model.mapper.changehistory.ChangeHistoryHandler;
import com.briledex.testmanager.model.mapper.changehistory.ChangeHistoryMapper;
import com.briledex.testmanager.model.mapper.changehistory.Mapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map.Entry;

/**
 * Mapper to handle primitive values like String, Integer, boolean...
 */
public class PrimitiveFieldMapper<T> implements FieldMapper {

	private final T entity;
	private final Method method;
	private final Entry<String, Object> fieldEntry;

	public PrimitiveFieldMapper(T entity, Method method, Entry<String, Object> fieldEntry) {
		this.entity = entity;
		this.method = method;
		this.fieldEntry = fieldEntry;
	}

	@Override
	public int getPriority() {
		// Returns 0, below the 1 of OneToOneFieldMapper.
		return 0;
	}

	@Override
	public void map(ChangeHistoryHandler historyHandler) {
		Object value = fieldEntry.getValue();
		try {
			if (Date.class.equals(method.getParameterTypes()[0])) {
				// The quoted 'Z' is matched as a literal character, not read as a zone offset.
				Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(value.toString());
				// History gets the parsed Date rather than the raw text, so it is compared with
				// the getter's Date value.
				handleChangeHistory(historyHandler, date);
				method.invoke(entity, date);
			} else {
				handleChangeHistory(historyHandler, value);
				// History receives the uncast value, so an Integer stays an Integer there even
				// when the setter receives a Double.
				method.invoke(entity, castValue(method, value));
			}
		} catch (Exception e) {
			throw new RuntimeException("Error setting value " + value + " for field " + fieldEntry.getKey(), e);
		}
	}

	private void handleChangeHistory(ChangeHistoryHandler historyHandler, Object newValue) throws NoSuchMethodException,
			InvocationTargetException, IllegalAccessException, InstantiationException {

		if (historyHandler == null || !historyHandler.acceptHistoryItems()) {
			return;
		}

		// Unlike OneToOneFieldMapper, the getter is found from the entry key itself, so the key
		// must match the entity's property name.
		Method getter = EntityReflectionHelper.inferGetterFromFieldName(entity.getClass(), fieldEntry.getKey());
		Object oldValue = getter.invoke(entity) == null ? null : getter.invoke(entity);

		// With @Mapper, the named ChangeHistoryMapper is built through a constructor taking
		// exactly the handler's runtime class and a String, and the annotation's fieldname is used
		// as the key.
		if (method.isAnnotationPresent(Mapper.class)) {
			Class<? extends ChangeHistoryMapper> mapperClass = method.getAnnotation(Mapper.class).value();
			String fieldName = method.getAnnotation(Mapper.class).fieldname();
			ChangeHistoryMapper mapper = mapperClass.getDeclaredConstructor(historyHandler.getClass(), String.class)
					.newInstance(historyHandler, fieldName);
			mapper.setOriginalValue(oldValue);
			mapper.addNewHistoryItem(newValue);
			return;
		}

		// Example: key "estimatedTime" becomes "ESTIMATED_TIME", and the Formatter annotation rule
		// turns both values into strings.
		historyHandler.addNewHistoryItem(
				CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, fieldEntry.getKey()),
				EntityReflectionHelper.applyFormatterAnnotationRule(method, oldValue),
				EntityReflectionHelper.applyFormatterAnnotationRule(method, newValue)
		);
	}

	private Object castValue(Method method, Object value) {
		Class<?> methodParameterType = method.getParameterTypes()[0];

		// A Double or Long wrapper parameter does not accept an Integer through invoke; for
		// example, 3 becomes 3.0 for a Double setter and 3L for a Long setter.
		if (methodParameterType.equals(Double.class) && value instanceof Integer) {
			return ((Integer) value).doubleValue();
		}

		if (methodParameterType.equals(Long.class) && value instanceof Integer) {
			return ((Integer) value).longValue();
		}

		// Any other pairing, such as a Long arriving for an Integer setter, is passed through
		// unchanged and left to invoke to accept or reject.
		return value;
	}

	public static boolean isSuitable(Method method) {
		// Methods with no parameters are rejected before the first parameter type is read.
		return method.getParameterTypes().length > 0 && EntityReflectionHelper.isPrimitiveType(method.getParameterTypes()[0]);
	}
}
