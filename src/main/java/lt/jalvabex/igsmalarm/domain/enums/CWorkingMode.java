/*
 * Working modes M00 to M84 for controllers, plus two static rules built on them. isVisibleWorkMode
 * decides from the mode, the device model and a duration whether a mode is shown.
 * isResponseRequired reads a controller's type, mode and duration through ControllerConfig and the
 * device's model and E parameter through DeviceConfig, then decides whether sending the given
 * action should expect a reply. Both rules list only a few modes explicitly and return false for
 * every mode they do not list.
 */
package lt.jalvabex.igsmalarm.domain.enums;

import android.content.Context;

import lt.jalvabex.igsmalarm.utils.ControllerConfig;
import lt.jalvabex.igsmalarm.utils.DeviceConfig;

public enum CWorkingMode {

    M00,
    M01,
    M02,
    M03,
    M04,
    M05,
    M06,
    M07,
    M08,
    M09,
    M10,
    M11,
    M12,
    M13,
    M14,
    M15,
    M16,
    M17,
    M18,
    M19,
    M20,
    M21,
    M22,
    M23,
    M24,
    M25,
    M26,
    M27,
    M28,
    M29,
    M30,
    M31,
    M32,
    M33,
    M34,
    M35,
    M36,
    M37,
    M38,
    M39,
    M40,
    M41,
    M42,
    M43,
    M44,
    M45,
    M46,
    M47,
    M48,
    M49,
    M50,
    M51,
    M52,
    M53,
    M54,
    M55,
    M56,
    M57,
    M58,
    M59,
    M60,
    M61,
    M62,
    M63,
    M64,
    M65,
    M66,
    M67,
    M68,
    M69,
    M70,
    M71,
    M72,
    M73,
    M74,
    M75,
    M76,
    M77,
    M78,
    M79,
    M80,
    M81,
    M82,
    M83,
    M84;

    /**
     * Starts from true and only clears it. M01, M04 and M05 are always visible; M06 only when
     * duration is above zero; M07 and M81 to M84 only on GSMALARM_600; M31 to M34 only on
     * GSMALARM_500; M51 to M54 only on GSMALARM_220. For example M32 with GSMALARM_600 gives
     * false, and M06 with duration 0 gives false.
     */
    public static boolean isVisibleWorkMode(DeviceModel model, CWorkingMode cwm, int duration) {
        boolean result = true;
        switch (cwm) {
            case M07:
                if (model != DeviceModel.GSMALARM_600) {
                    result = false;
                }
                break;
            case M81:
                if (model != DeviceModel.GSMALARM_600) {
                    result = false;
                }
                break;
            case M82:
                if (model != DeviceModel.GSMALARM_600) {
                    result = false;
                }
                break;
            case M83:
                if (model != DeviceModel.GSMALARM_600) {
                    result = false;
                }
                break;
            case M84:
                if (model != DeviceModel.GSMALARM_600) {
                    result = false;
                }
                break;
            case M04:
                break;
            case M05:
                break;
            case M06:
                if (duration <= 0) {
                    result = false;
                }
                break;
            case M01:
                break;
            case M31:
                if (model != DeviceModel.GSMALARM_500) {
                    result = false;
                }
                break;
            case M32:
                if (model != DeviceModel.GSMALARM_500) {
                    result = false;
                }
                break;
            case M33:
                if (model != DeviceModel.GSMALARM_500) {
                    result = false;
                }
                break;
            case M34:
                if (model != DeviceModel.GSMALARM_500) {
                    result = false;
                }
                break;
            case M51:
                if (model != DeviceModel.GSMALARM_220) {
                    result = false;
                }
                break;
            case M52:
                if (model != DeviceModel.GSMALARM_220) {
                    result = false;
                }
                break;
            case M53:
                if (model != DeviceModel.GSMALARM_220) {
                    result = false;
                }
                break;
            case M54:
                if (model != DeviceModel.GSMALARM_220) {
                    result = false;
                }
                break;
            // Every mode not listed above, including M00 and M02, is hidden.
            default:
                result = false;
        }
        return result;
    }

    /**
     * Starts from true and returns false when the device's E parameter disables replies for the
     * action's kind, or when the controller's mode and duration rule it out. Security and local
     * security controllers pass the mode check unconditionally.
     */
    public static boolean isResponseRequired(Context context, int deviceId, int controllerId, CAction action) {
        boolean result = true;
        CType controllerType = ControllerConfig.getType(context, deviceId, controllerId);
        CWorkingMode cwm = ControllerConfig.getWorkingMode(context, deviceId, controllerId);
        int duration = ControllerConfig.getWorkingDuration(context, deviceId, controllerId);
        DeviceModel model = DeviceConfig.getModel(context, deviceId);
        int eParam = DeviceConfig.getEParam(context, deviceId);
        // The E parameter packs two decimal digits: eParam 10 gives eParamX 1 and eParamY 0, so
        // arming actions may still get a reply while disarming ones do not. Values above 99 put
        // more than one digit into eParamX, e.g. 123 gives 12 and 3.
        int eParamX = eParam / 10;
        int eParamY = eParam % 10;

        // Arming actions are the names starting with "ON", disarming ones those starting with "OFF".
        if (action.toString().startsWith("ON") && eParamX == 0) {
            // Also reached for ONLY_ACTIVATED_ZONES, whose name starts with "ON" as well.
            result = false;

        } else if (action.toString().startsWith("OFF") && eParamY == 0) {
            // Only reached when the "ON" test above did not match; an action matching neither
            // prefix goes on to the controller check.
            result = false;

        } else {
            // Switching on a null controller type throws NullPointerException. SECURITY and
            // SECURITY_LOCAL leave result true whatever the mode.
            switch (controllerType) {
                case SECURITY:
                    break;
                case SECURITY_LOCAL:
                    break;
                default:
                    // Mirrors isVisibleWorkMode with one extra condition: the listed modes other
                    // than M06 also need duration 0. For example M52 on GSMALARM_220 with duration
                    // 5 gives false.
                    switch (cwm) {
                        case M01:
                            if (duration != 0) {
                                result = false;
                            }
                            break;
                        case M04:
                            if (duration != 0) {
                                result = false;
                            }
                            break;
                        case M05:
                            if (duration != 0) {
                                result = false;
                            }
                            break;
                        // M06 keeps result true regardless of duration.
                        case M06:
                            break;
                        case M31:
                            if (duration != 0 || model != DeviceModel.GSMALARM_500) {
                                result = false;
                            }
                            break;
                        case M32:
                            if (duration != 0 || model != DeviceModel.GSMALARM_500) {
                                result = false;
                            }
                            break;
                        case M33:
                            if (duration != 0 || model != DeviceModel.GSMALARM_500) {
                                result = false;
                            }
                            break;
                        case M34:
                            if (duration != 0 || model != DeviceModel.GSMALARM_500) {
                                result = false;
                            }
                            break;
                        case M51:
                            if (duration != 0 || model != DeviceModel.GSMALARM_220) {
                                result = false;
                            }
                            break;
                        case M52:
                            if (duration != 0 || model != DeviceModel.GSMALARM_220) {
                                result = false;
                            }
                            break;
                        case M53:
                            if (duration != 0 || model != DeviceModel.GSMALARM_220) {
                                result = false;
                            }
                            break;
                        case M54:
                            if (duration != 0 || model != DeviceModel.GSMALARM_220) {
                                result = false;
                            }
                            break;
                        case M81:
                            if (duration != 0 || model != DeviceModel.GSMALARM_600) {
                                result = false;
                            }
                            break;
                        case M82:
                            if (duration != 0 || model != DeviceModel.GSMALARM_600) {
                                result = false;
                            }
                            break;
                        case M83:
                            if (duration != 0 || model != DeviceModel.GSMALARM_600) {
                                result = false;
                            }
                            break;
                        case M84:
                            if (duration != 0 || model != DeviceModel.GSMALARM_600) {
                                result = false;
                            }
                            break;
                        // Every other mode, including M07, which isVisibleWorkMode can show, gives
                        // false here.
                        default:
                            result = false;
                    }
            }
        }
        return result;
    }
}
