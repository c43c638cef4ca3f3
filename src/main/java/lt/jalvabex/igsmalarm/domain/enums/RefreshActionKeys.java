/*
 * Refresh actions, each holding the string resource id of its label; RefreshActionCfg stores them
 * per device.
 */
package lt.jalvabex.igsmalarm.domain.enums;

import android.content.Context;

import lt.jalvabex.igsmalarm.R;

public enum RefreshActionKeys {

    GET_SECURITY_STATUS(R.string.GET_SECURITY_STATUS),
    GET_CONTROLERS_STATUS(R.string.GET_CONTROLERS_STATUS),
    GET_TEMERATURES(R.string.GET_TEMERATURES),
    GET_DEVICE_CONDITION(R.string.GET_DEVICE_CONDITION),
    GET_TRIGGERED_ZONES(R.string.GET_TRIGGERED_ZONES);

    private final int keyResId;

    private RefreshActionKeys(int keyResId) {
        this.keyResId = keyResId;
    }

    /**
     * Resolves the label at call time, so it follows the context's current locale.
     */
    public String getLabel(Context context) {
        return context.getResources().getString(keyResId);
    }
}
