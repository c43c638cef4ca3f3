// Stand-in for the throrinstudio form validator library, which no package registry serves: only the
// members this app calls.
package com.throrinstudio.android.common.libs.validator;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The validators of one field, run in the order they were added. */
public class Validate {

    private final TextView field;
    private final List<AbstractValidator> validators = new ArrayList<AbstractValidator>();

    public Validate(TextView field) {
        this.field = field;
    }

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    /**
     * Checks the field's current text. The first failing validator's message is shown on the field
     * and the rest are skipped; when all pass, the field's error is cleared.
     */
    public boolean validate() {
        String text = field.getText().toString();
        for (AbstractValidator validator : validators) {
            String message;
            try {
                if (validator.isValid(text)) {
                    continue;
                }
                message = validator.getMessage();
            } catch (ValidatorException e) {
                message = e.getMessage();
            }
            field.setError(message);
            return false;
        }
        field.setError(null);
        return true;
    }
}
