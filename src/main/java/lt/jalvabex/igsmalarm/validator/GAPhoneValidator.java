/*
 * Validates a phone number entered for an alarm device. It checks in order that the number is
 * non-blank, matches Android's phone pattern with at least four characters, starts with "+", and
 * is not already held by other stored devices. isValid records which check failed, and getMessage
 * turns that into a localized string, so getMessage should follow a failed isValid.
 */
package lt.jalvabex.igsmalarm.validator;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.throrinstudio.android.common.libs.validator.AbstractValidator;
import com.throrinstudio.android.common.libs.validator.ValidatorException;

import java.util.List;
import java.util.regex.Pattern;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.db.DB;
import lt.jalvabex.igsmalarm.domain.GsmAlarmDevice;
import lt.jalvabex.igsmalarm.utils.DeviceConfig;

public class GAPhoneValidator extends AbstractValidator {

    /**
     * String resource id of the most recent failure, set only when isValid fails and not cleared
     * on success.
     */
    private int mErrorMessage;
    private static final Pattern mPattern = Patterns.PHONE;
    private Context context;
    private final int deviceId;

    public GAPhoneValidator(Context context, int deviceId) {
        super(context);
        this.context = context;
        this.deviceId = deviceId;
    }

    @Override
    public boolean isValid(String s) throws ValidatorException {
        boolean isValid = true;
        // Whitespace-only input counts as empty here.
        if (TextUtils.isEmpty(s.trim())) {
            mErrorMessage = R.string.valid_msg_must_complete;
            isValid = false;
        } else if (!mPattern.matcher(s).matches() || s.length() < 4) {
            mErrorMessage = R.string.valid_msg_phone_not_valid_format;
            isValid = false;
        } else if (!s.startsWith("+")) {
            mErrorMessage = R.string.valid_msg_phone_must_start_with_plus;
            isValid = false;
        } else {
            // Finds stored devices other than deviceId that use the same number.
            List<GsmAlarmDevice> otherDevicesWithSameNumber = DB.instance(context).getOtherDevicesByNumber(deviceId, s);
            // A single other device blocks the number unless it is split and its current partition
            // number is not 0. Two other devices block it in every case.
            if (otherDevicesWithSameNumber.size() == 1 && !DeviceConfig.isSplited(context, otherDevicesWithSameNumber.get(0).getId())) {
                mErrorMessage = R.string.valid_msg_is_exists_device_with_same_number;
                isValid = false;
            } else if (otherDevicesWithSameNumber.size() == 1 && DeviceConfig.isSplited(context, otherDevicesWithSameNumber.get(0).getId())
                    && DeviceConfig.getCurretnPartitionNumber(context, otherDevicesWithSameNumber.get(0).getId()) == 0) {
                mErrorMessage = R.string.valid_msg_is_exists_device_with_same_number;
                isValid = false;
            } else if (otherDevicesWithSameNumber.size() == 2) {
                mErrorMessage = R.string.valid_msg_is_exists_device_with_same_number;
                isValid = false;
            }
        }

        return isValid;
    }

    @Override
    public String getMessage() {
        return mContext.getString(mErrorMessage);
    }
}
