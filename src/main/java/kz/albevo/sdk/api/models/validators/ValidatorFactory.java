/*
 * Turns a validator name such as "notempty" or "lengthmax(10)" into a validator instance. The name
 * is split into a type and an optional bracketed argument. The type is matched case-insensitively
 * against each validator's name constant, and the argument feeds the constructors that need one.
 * Built validators are cached under the exact name string in a static map that every factory
 * instance shares, so repeated lookups of a name can return the same object.
 */
package kz.albevo.sdk.api.models.validators;

import android.support.annotation.NonNull;

import java.util.WeakHashMap;

import kz.albevo.sdk.util.Utils;

public class ValidatorFactory {

    public static final String VALIDATOR_NAME = "name";

    /**
     * Fallback passed to the conversion for unusable bracket text. A result equal to it builds no
     * validator, so the name is rejected further down.
     */
    private static final double INVALID_DOUBLE = -1d;
    /**
     * Weak keys let the map drop an entry once the name string is no longer strongly referenced
     * elsewhere, so a later lookup may build a fresh validator.
     */
    private static WeakHashMap<String, Validator> sValidators;

    static {
        sValidators = new WeakHashMap<>();
    }

    @NonNull
    public Validator getValidatorByName(@NonNull String name) throws ValidatorUnrecognizedException {
        if (Utils.isEmpty(name)) {
            throw new IllegalArgumentException("Name cannot be null or 0 length");
        }
        // The cache key is the name exactly as given, so "Email" and "email" are cached separately
        // even though both resolve to the same type.
        Validator validator = sValidators.get(name);
        if (validator == null) {
            String typeName = name;
            String typeData = null;
            int start;
            // Format is type(data): "lengthmax(10)" splits into "lengthmax" and "10", cut at the
            // first '(' and the last ')'.
            if ((start = name.indexOf("(")) >= 0) {
                int end = name.lastIndexOf(")");
                // A missing ')' makes lastIndexOf return -1, which is below any start, so
                // "regex(abc" is rejected.
                if (end < start) {
                    throw new ValidatorUnrecognizedException("Unrecognized validator: " + name);
                }
                typeName = name.substring(0, start);
                typeData = name.substring(start + 1, end);
            }

            if (IntegerValidator.INTEGER_VALIDATOR.equalsIgnoreCase(typeName)) {
                validator = new IntegerValidator();
            } else if (UnsignedValidator.UNSIGNED_VALIDATOR.equalsIgnoreCase(typeName)) {
                validator = new UnsignedValidator();
            } else if (FloatValidator.FLOAT_VALIDATOR.equalsIgnoreCase(typeName)) {
                validator = new FloatValidator();
            } else if (DateValidator.DATE_VALIDATOR.equalsIgnoreCase(typeName)) {
                validator = new DateValidator();
            } else if (EmailValidator.EMAIL_VALIDATOR.equalsIgnoreCase(typeName)) {
                validator = new EmailValidator();
            } else if (NotEmptyValidator.NOT_EMPTY_VALIDATOR.equalsIgnoreCase(typeName)) {
                validator = new NotEmptyValidator();
            } else if (RegexValidator.REGEX_VALIDATOR.equalsIgnoreCase(typeName)) {
                // For "regex" without brackets typeData is null, and the constructor throws
                // IllegalArgumentException rather than the checked exception.
                validator = new RegexValidator(typeData);
            } else if (NumberMinValidator.NUMBER_MIN_VALIDATOR.equalsIgnoreCase(typeName)) {
                // For "numbermin(5)" the text "5" becomes 5.0; the boxed result unboxes for the
                // comparison with the marker.
                Double value = Utils.convertToDouble(typeData, INVALID_DOUBLE);
                if (value != INVALID_DOUBLE) validator = new NumberMinValidator(value);
            } else if (NumberMaxValidator.NUMBER_MAX_VALIDATOR.equalsIgnoreCase(typeName)) {
                Double value = Utils.convertToDouble(typeData, INVALID_DOUBLE);
                if (value != INVALID_DOUBLE) validator = new NumberMaxValidator(value);
            } else if (LengthMinValidator.LENGTH_MIN_VALIDATOR.equalsIgnoreCase(typeName)) {
                Double value = Utils.convertToDouble(typeData, INVALID_DOUBLE);
                if (value != INVALID_DOUBLE) validator = new LengthMinValidator(value);
            } else if (LengthMaxValidator.LENGTH_MAX_VALIDATOR.equalsIgnoreCase(typeName)) {
                Double value = Utils.convertToDouble(typeData, INVALID_DOUBLE);
                if (value != INVALID_DOUBLE) validator = new LengthMaxValidator(value);
            }

            // Reached for an unknown type and for a bounded type whose argument converted to the
            // marker.
            if (validator == null) {
                throw new ValidatorUnrecognizedException("Unrecognized validator: " + name);
            }

            // Only validators that were built successfully are cached; failures throw before this
            // line and are attempted in full again on the next call.
            sValidators.put(name, validator);
        }
        return validator;
    }

}
