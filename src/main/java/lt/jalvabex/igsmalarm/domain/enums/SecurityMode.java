/*
 * Arming modes with ids 0 to 2, mapping to localized button text and back from an id.
 */
package lt.jalvabex.igsmalarm.domain.enums;

import android.app.Activity;

import lt.jalvabex.igsmalarm.R;

public enum SecurityMode {

    FULL_ARM(0),
    STAY_ARM(1),
    SLEEP_ARM(2);

    private final int valueId;

    SecurityMode(int valueId) {
        this.valueId = valueId;
    }

    /**
     * Any id without a case would return null; all three constants have one.
     */
    public String getText(Activity context) {
        String buttonText = null;
        switch (this.valueId) {
            case 0:
                buttonText = context.getResources().getString(R.string.controller_spinner_full_arm);
                break;
            case 1:
                buttonText = context.getResources().getString(R.string.controller_spinner_stay_arm);
                break;
            case 2:
                buttonText = context.getResources().getString(R.string.controller_spinner_sleep_arm);
                break;
        }
        return buttonText;
    }

    public int getId() {
        return this.valueId;
    }

    /**
     * Matches on the stored id and throws IllegalArgumentException when none matches, e.g. for 5.
     */
    public static SecurityMode resolveById(int securityModeId) {
        for (SecurityMode securityMode : SecurityMode.values()) {
            if (securityMode.getId() == securityModeId) {
                return securityMode;
            }
        }
        throw new IllegalArgumentException("Couldn't find SecurityMode by given id: " + securityModeId);
    }

    /**
     * Indexes values() by position, so it agrees with resolveById only because ids equal
     * declaration order 0, 1, 2. An id outside 0 to 2, such as 3, throws
     * ArrayIndexOutOfBoundsException instead.
     */
    public static SecurityMode getSecutiryMode(int id) {
        SecurityMode result;
        SecurityMode[] securityModeList = SecurityMode.values();
        result = securityModeList[id];
        return result;
    }
}
