// Stand-in for the platform's class ValidateResultCollection: the results of the validators that found errors.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public void addValidateError(ValidateResult validateResult) {
        validateErrors.add(validateResult);
    }

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }
}
