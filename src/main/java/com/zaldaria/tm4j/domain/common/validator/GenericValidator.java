package com.zaldaria.tm4j.domain.common.validator;

import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A validator maps a value to a ValidationMessage; a null message means valid.
 */
public interface GenericValidator<T> extends Function<T, ValidationMessage> {

    /**
     * A passing predicate gives a valid message; a failing one gives the given message.
     */
    static <T> GenericValidator<T> withMessage(Predicate<T> predicate, String message) {
        return t -> predicate.test(t) ? ValidationMessage.valid() : ValidationMessage.invalid(message);
    }

    /**
     * Execute this validator followed by the <code>after</code> validator only if this validator is
     * valid.
     *
     * @param after
     * @return a composed <code>GenericValidator</code>
     */
    default GenericValidator<T> and(GenericValidator<T> after) {
        // Short-circuits: `after` runs only when this validator passes, so at most the first
        // failure is reported.
        return t -> {
            ValidationMessage result = apply(t);
            return result.isValid() ? after.apply(t) : result;
        };
    }
}
