/*
 * Two kinds of last controller event, each resolving to a localized label.
 */
package lt.jalvabex.igsmalarm.domain.enums;

import android.app.Activity;

import lt.jalvabex.igsmalarm.R;

public enum CLastEventType {

    UPDATE(0),
    CALL(1);

    private final int valueId;

    private CLastEventType(int valueId) {
        this.valueId = valueId;
    }

    /**
     * Switches on valueId, not on the constant itself; both ids have a case, and any other id
     * would return null. The text is read from the Activity's resources at call time.
     */
    public String getText(Activity context) {
        String requestEvent = null;
        switch (this.valueId) {
            case 0:
                requestEvent = context.getResources().getString(R.string.controller_last_update);
                break;
            case 1:
                requestEvent = context.getResources().getString(R.string.controller_last_call);
                break;
        }
        return requestEvent;
    }

}
