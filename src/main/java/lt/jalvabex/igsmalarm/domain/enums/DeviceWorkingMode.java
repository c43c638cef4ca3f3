/*
 * Device working modes, each mapping to a localized display string.
 */
package lt.jalvabex.igsmalarm.domain.enums;

import android.app.Activity;

import lt.jalvabex.igsmalarm.R;

public enum DeviceWorkingMode {

    SECURITY(0),
    GATE_CONTROL(1),
    AUTOMOBILE(2),;

    private final int valueId;

    DeviceWorkingMode(int valueId) {
        this.valueId = valueId;
    }

    /**
     * Switches on valueId; all three ids have a case, and any other id would return null. Strings
     * come from the Activity's resources, so they follow the current locale.
     */
    public String getText(Activity context) {
        String deviceWorkingModeText = null;
        switch (this.valueId) {
            case 0:
                deviceWorkingModeText = context.getResources().getString(R.string.SECURITY);
                break;
            case 1:
                deviceWorkingModeText = context.getResources().getString(R.string.GATE_CONTROL);
                break;
            case 2:
                deviceWorkingModeText = context.getResources().getString(R.string.AUTOMOBILE);
                break;
        }
        return deviceWorkingModeText;
    }
}
