// Stand-in for the throrinstudio form validator library, which no package registry serves: only the
// members this app calls.
package com.throrinstudio.android.common.libs.validator;

import android.content.Context;

public abstract class AbstractValidator {

    protected Context mContext;

    public AbstractValidator(Context context) {
        mContext = context;
    }

    /** Returns whether the text passes this check. */
    public abstract boolean isValid(String text) throws ValidatorException;

    /** Returns the message to show when the last check failed. */
    public abstract String getMessage();
}
