// Stand-in for the throrinstudio form validator library, which no package registry serves: only the
// members this app calls.
package com.throrinstudio.android.common.libs.validator.validator;

import android.content.Context;

import com.throrinstudio.android.common.libs.validator.AbstractValidator;

/** Passes when the text holds something other than whitespace. */
public class NotEmptyValidator extends AbstractValidator {

    private final int messageResId;

    public NotEmptyValidator(Context context, int messageResId) {
        super(context);
        this.messageResId = messageResId;
    }

    @Override
    public boolean isValid(String text) {
        return text != null && text.trim().length() > 0;
    }

    @Override
    public String getMessage() {
        return mContext.getString(messageResId);
    }
}
