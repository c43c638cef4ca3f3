// Stand-in for the throrinstudio form validator library, which no package registry serves: only the
// members this app calls.
package com.throrinstudio.android.common.libs.validator;

import java.util.ArrayList;
import java.util.List;

/** The fields of one form. */
public class Form {

    private final List<Validate> validates = new ArrayList<Validate>();

    public void addValidates(Validate validate) {
        validates.add(validate);
    }

    /** Checks every field, so each failing one shows its message; true only if all pass. */
    public boolean validate() {
        boolean valid = true;
        for (Validate validate : validates) {
            if (!validate.validate()) {
                valid = false;
            }
        }
        return valid;
    }
}
