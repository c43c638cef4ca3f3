// Stand-in for the throrinstudio form validator library, which no package registry serves: only the
// members this app calls.
package com.throrinstudio.android.common.libs.validator;

public class ValidatorException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidatorException(String message) {
        super(message);
    }
}
