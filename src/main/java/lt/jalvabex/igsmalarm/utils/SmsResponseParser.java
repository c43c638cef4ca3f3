/*
 * Turns the text of an SMS received from an alarm device into stored device state through
 * DeviceConfig, ControllerConfig and the temperatures table. updateData is the entry point. It
 * runs a fixed series of independent regex checks on one message, so a single SMS can update
 * configuration, partitions, temperatures, the alarm screen, security state and controller
 * statuses together. Configuration sync takes several messages and is tracked by the DeviceConfig
 * sync-finished flag: each configuration reply triggers a request for a second part, for the
 * partitions or for a status, and the flag is set when that status request is sent.
 * getSmsImportance and getSmsType classify a message for the alarm screen and for forwarding, and
 * temperature readings are kept as "name#value" strings.
 */
package lt.jalvabex.igsmalarm.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.Assert;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.db.DB;
import lt.jalvabex.igsmalarm.domain.ControllerInfo;
import lt.jalvabex.igsmalarm.domain.Temperature;
import lt.jalvabex.igsmalarm.domain.enums.CConnectionName;
import lt.jalvabex.igsmalarm.domain.enums.CStatus;
import lt.jalvabex.igsmalarm.domain.enums.CType;
import lt.jalvabex.igsmalarm.domain.enums.CWorkingMode;
import lt.jalvabex.igsmalarm.domain.enums.DeviceModel;
import lt.jalvabex.igsmalarm.domain.enums.MessageSeverity;
import lt.jalvabex.igsmalarm.domain.enums.SecurityMode;
import lt.jalvabex.igsmalarm.domain.enums.SmsForwardOption;
import lt.jalvabex.igsmalarm.domain.enums.SmsImportance;
import lt.jalvabex.igsmalarm.screens.AlarmActivity;
import lt.jalvabex.igsmalarm.screens.AlarmActivity_;

public final class SmsResponseParser {
    private final static String TAG = SmsResponseParser.class.getSimpleName();

    /**
     * isTemperatureValueWithError looks for this text in the lowercased reading, so "ERR" matches
     * too, and such readings are stored as 999.
     */
    public static final String TEMPERATURE_ERROR_VALUE = "err";

    /**
     * Most patterns accept several alternative wordings, and the optional characters and newline
     * around them let a phrase match anywhere in a longer message. The partition security patterns
     * need a colon before the state, while the plain ones need it without one.
     * PATTERN_TEMPERATURE_MATCH needs a one or two digit value followed by C, but NAME and VALUE
     * accept any word characters, so error readings are picked up once one numeric reading makes
     * the message qualify. The lookahead in PATTERN_CONTROLLER_MATCH rejects a value followed by
     * "(".
     */
    private final static Pattern
            // Security (States)
            PATTERN_LOCAL_SECURITY_VALUE_ON = Pattern.compile(".?(LOKALI APSAUGA IJUNGTA|LOCAL ZONES ARMED).?\\n?"),
            PATTERN_LOCAL_SECURITY_VALUE_OFF = Pattern.compile(".?(LOKALI APSAUGA ISJUNGTA|LOCAL ZONES DISARMED).?\\n?"),
            PATTERN_SECURITY_VALUE_ON = Pattern.compile(".?(SYSTEM .?ARMED|APSAUGA IJUNGTA|SISTEMA AKTYVI).?\\n?"),
            PATTERN_SECURITY_VALUE_ON_STAY_MODE = Pattern.compile(".?(STAY MODE|REZIMAS STAY).?\\n?"),
            PATTERN_SECURITY_VALUE_ON_SLEEP_MODE = Pattern.compile(".?(SLEEP MODE|REZIMAS SLEEP).?\\n?"),
            PATTERN_SECURITY_VALUE_OFF = Pattern.compile(".?(SYSTEM .?DISARMED|APSAUGA ISJUNGTA|SISTEMA NEAKTYVI).?\\n?"),
            PATTERN_IS_SECURITY_VALUE_WITH_PART = Pattern.compile(".?(: ?DISARMED|: ?APSAUGA ISJUNGTA|: ?ARMED|: ?APSAUGA IJUNGTA) ?.?\\n?"),
            PATTERN_IS_SECURITY_VALUE_WITH_PART_WITH_MODE = Pattern.compile(".?(: ?DISARMED.*|: ?APSAUGA ISJUNGTA.*|: ?ARMED.*|: ?APSAUGA IJUNGTA.*) ?.?\\n?"),
            PATTERN_SECURITY_VALUE_ON_WITH_PART = Pattern.compile(" ARMED| APSAUGA IJUNGTA"),
            PATTERN_SECURITY_VALUE_ON_STAY_WITH_PART = Pattern.compile(" STAY MODE|REZIMAS STAY"),
            PATTERN_SECURITY_VALUE_ON_SLEEP_WITH_PART = Pattern.compile(" SLEEP MODE|REZIMAS SLEEP"),
            PATTERN_SECURITY_VALUE_OFF_WITH_PART = Pattern.compile(" DISARMED| APSAUGA ISJUNGTA"),

            // Temperature
            PATTERN_TEMPERATURE_MATCH = Pattern.compile(".:.?T=(-?)(\\d{2}|\\d{1})C"),                              //"*:*T=**C"
            PATTERN_TEMPERATURE_NAME = Pattern.compile("([.\\w ]*):.?T=(-?\\w*)"),
            PATTERN_TEMPERATURE_VALUE = Pattern.compile(":.?T=(-?\\w*)"),

            // Controllers (States)
            PATTERN_CONTROLLER_MATCH = Pattern.compile(".: ?((OFF|ON)|(TAIP|NE))(?!\\()"),                                                           //"*: ON|OFF" (typically one per line)
            PATTERN_CONTROLLER_MATCH_GA_600 = Pattern.compile(".{20}: ?(OFF|ON|TAIP|NE)"),
            PATTERN_CONTROLLER_VALUE_ON = Pattern.compile("(ON)|(TAIP)"),
            PATTERN_CONTROLLER_VALUE_OFF = Pattern.compile("(OFF)|(NE)"),

            // Devices (initial configuration)
            PATTERN_CONFIGURATION_MATCH = Pattern.compile("C0?[1-8]:M\\d\\d\\D\\d{2,3}\\D?\\d?\\d? (.{1,20}),"),                                          //"C*:M**T***L. *****"
            PATTERN_CONFIGURATION_SECOND_PART_MATCH = Pattern.compile(".* ?S\\d\\d:.*P\\d\\d"),                                                      //"*S**:*P**"
            PATTERN_IS_SECOND_CONFIGURATION_SMS = Pattern.compile("(C0?[7-8]):M\\d\\d\\D\\d{2,3}"),
            PATTERN_CONFIGURATION_KEYS = Pattern.compile("(C0?[12345678]):M\\d\\d\\D\\d{2,3}"),
            PATTERN_CONFIGURATION_VALUES = PATTERN_CONFIGURATION_MATCH,
            PATTERN_CONFIGURATION_WORKING_MODES = Pattern.compile("C0?[12345678]:(M\\d\\d)."),
            PATTERN_CONFIGURATION_WORKING_DURATION = Pattern.compile("C0?[12345678]:M\\d\\dT(\\d{2,3})"),

            // Devices (options)
            PATTERN_P_VALUE = Pattern.compile(".*\\d\\dP(\\d\\d).*"),
            PATTERN_IS_DEVICE_SPLITED = Pattern.compile(".*\\d\\dP?[04]1T\\d\\d.*"),
            PATTERN_IS_DEVICE_WITH_PARTITIONS_MATCH = Pattern.compile(" ?([R]0[12]):"),
            PATTERN_IS_DEVICE_WITH_MORE_THEN_ONE_PARTITIONS_MATCH = Pattern.compile("([R]0[1234].*\\n?.*[R]0[234])"),
            PATTERN_DEVICE_PARTITIONS_KEYS = PATTERN_IS_DEVICE_WITH_PARTITIONS_MATCH,
            PATTERN_DEVICE_PARTITIONS_VALUES = Pattern.compile("R0?[1234]:(.{1,20})\\,"),                                                            //"R*:********************,"
            PATTERN_E_PARAM_VALUE = Pattern.compile(".*:E(\\d\\d)\\D.*"),

            // Alarm types
            PATTERN_ALARM_MATCH = Pattern.compile(":(ALIARMAS|ALR)\\(|SUVEIKIMAS|PROBLEMA|ALIARMAS|SUVEIKUSIOS|ACTIVATED|ALARM|FAULT"),
            PATTERN_ALARM_MATCH_420 = Pattern.compile(":.*\\([0-9][1-9]\\)"),
            PATTERN_ADDITIONAL_ALARM_MATCH = Pattern.compile("SUVEIKIMAS|PROBLEMA|ALIARMAS|SUVEIKUSIOS|ACTIVATED|ALARM"),
            // Warning types
            PATTERN_WARNING_MATCH = Pattern.compile("NEPAVYKO SUSISIEKTI SU SAUGOS TARNYBOS PULTU|UNABLE TO CONNECT TO THE MONITORING STATION|GEDIMAS|FAULT|SVETIMAS NUMERIS|UNKNOWN CALLER|MAITINIMAS: NERA");

    // Devices (initial configuration)
    public static final Pattern PATTERN_IS_FIRST_CONFIGURATION_SMS = Pattern.compile("(C0?[1-2]):M\\d\\d\\D\\d{2,3}");

    /**
     * Every member is static, so the class is never instantiated; this private constructor only
     * logs if it is called from inside the class.
     */
    private SmsResponseParser() {
        L.e(TAG, "No instances allowed to create outside this class");
    }

    /*** UPDATE all dinamic data that depends of SMS Text */
    public static void updateData(final Context context, final int deviceId, final String smsText) {
        // TextUtils.isEmpty covers both null and "", so those messages change nothing.
        if (!TextUtils.isEmpty(smsText)) {
            DeviceModel model = DeviceConfig.getModel(context, deviceId);

            // A configuration SMS is applied only while sync is still unfinished, so a
            // configuration message arriving after sync leaves the stored controllers alone.
            if (RegexUtils.is(PATTERN_CONFIGURATION_MATCH, smsText)) {
                if (!DeviceConfig.hasDeviceConfigSyncFinished(context, deviceId)) {
                    // On a GSMALARM_600, a message with C7 or C8 keys (for example "C07:M01T120")
                    // is the second configuration SMS. Its controllers are added to the existing
                    // ones instead of replacing them.
                    boolean appendConfig = model == DeviceModel.GSMALARM_600 && RegexUtils.is(PATTERN_IS_SECOND_CONFIGURATION_SMS, smsText);

                    rewriteDeviceConfiguration(context, smsText, deviceId, model, appendConfig);

                    if (appendConfig) {
                        // Once the C7/C8 controllers are appended, the device is asked for the
                        // next configuration part, and the GSMALARM_600 block below handles the
                        // reply.
                        SmsRequestUtils.requestDeviceConfigSecondPart(context, deviceId);
                    }

                    // The E parameter is two digits after ":E" and before a non-digit, so "E05X"
                    // stores 5.
                    if (RegexUtils.is(PATTERN_E_PARAM_VALUE, smsText)) {
                        String eParamValue = RegexUtils.extractValues(PATTERN_E_PARAM_VALUE, smsText).get(0);
                        DeviceConfig.setEParam(context, deviceId, Integer.valueOf(eParamValue));
                    }

                    // A split device gets its partitions requested, and sync stays open until the
                    // partition reply arrives. An unsplit non-600 device ends sync now with a
                    // status request. An unsplit GSMALARM_600 waits for its second part instead.
                    if (RegexUtils.is(PATTERN_IS_DEVICE_SPLITED, smsText)) {
                        DeviceConfig.setIsSplited(context, deviceId, true);
                        SmsRequestUtils.requestDevicePartitions(context, deviceId);
                    } else if (model != DeviceModel.GSMALARM_600) {
                        SmsRequestUtils.requestStatus(context, deviceId);
                        DeviceConfig.setDeviceConfigSyncFinished(context, deviceId, true);
                    }
                }
            }

            // The second part carries the partition count in its P field. For example, "P02" gives
            // 2 and leads to a partition request, while "P00" ends sync. A null captured value
            // counts as zero partitions.
            if (!DeviceConfig.hasDeviceConfigSyncFinished(context, deviceId) &&
                    RegexUtils.is(PATTERN_CONFIGURATION_SECOND_PART_MATCH, smsText) &&
                    model == DeviceModel.GSMALARM_600) {
                String parttitionsCount = RegexUtils.extractValues(PATTERN_P_VALUE, smsText).get(0);
                L.d(TAG, "### parttitionsCount: " + parttitionsCount);
                int parttitions = parttitionsCount == null ? 0 : Integer.valueOf(parttitionsCount);

                if (parttitions > 0) {
                    DeviceConfig.setIsSplited(context, deviceId, true);
                    SmsRequestUtils.requestDevicePartitions(context, deviceId);
                } else {
                    SmsRequestUtils.requestStatus(context, deviceId);
                    DeviceConfig.setDeviceConfigSyncFinished(context, deviceId, true);
                }
            }

            // A partition reply contains " R01:" or "R02:". The device counts as split only if an
            // R02 to R04 key follows an R01 to R04 key, so "R01:..." alone sets the split flag to
            // false.
            if (RegexUtils.is(PATTERN_IS_DEVICE_WITH_PARTITIONS_MATCH, smsText)) {
                boolean isDeviceSplitted = RegexUtils.is(PATTERN_IS_DEVICE_WITH_MORE_THEN_ONE_PARTITIONS_MATCH, smsText);
                DeviceConfig.setIsSplited(context, deviceId, isDeviceSplitted);
                log(deviceId, "Update splited device configuration");

                // Partition names are saved only during sync; after that the reply only refreshes
                // the split flag.
                if (!DeviceConfig.hasDeviceConfigSyncFinished(context, deviceId)) {
                    if (isDeviceSplitted) {
                        saveDevicePartitions(context, smsText, deviceId);
                    }
                }

                // Every message with a partition key ends with a status request and marks sync
                // finished, whether or not sync was already finished.
                SmsRequestUtils.requestStatus(context, deviceId);
                DeviceConfig.setDeviceConfigSyncFinished(context, deviceId, true);
            }

            if (RegexUtils.is(PATTERN_TEMPERATURE_MATCH, smsText)) {
                log(deviceId, "Update temperatures");
                // The stored list is replaced by the merged result of parseTemperatures, which
                // also writes each reading to the database as history.
                DeviceConfig.setTemperaturesList(context, deviceId, parseTemperatures(context, deviceId, smsText));
            }

            // The importance is computed again for the warning branch, so the model and security
            // status are read twice. ALARM also requires the security controller to be ON.
            if (getSmsImportance(context, smsText, deviceId) == SmsImportance.ALARM) {
                log(deviceId, "Alarm signal");
                startAlarmActivity(context, deviceId, smsText);
            } else if (getSmsImportance(context, smsText, deviceId) == SmsImportance.WARNING) {
                log(deviceId, "Warning message");
            }

            // The checks run in this order because the partition states, and the local phrase in
            // one wording, also contain text that the plain PATTERN_SECURITY_VALUE_ON and OFF
            // patterns match. Putting the partition and local checks first keeps those messages
            // from being taken as a whole-system state.
            if (RegexUtils.is(PATTERN_IS_SECURITY_VALUE_WITH_PART, smsText)) {
                log(deviceId, "Security status SMS with from device with partitions");
                int currentPartitionIndex;

                List<String> partitionsSecurityStates = RegexUtils.extractValues(PATTERN_IS_SECURITY_VALUE_WITH_PART, smsText);
                L.d(TAG, "partitionsSecurityStates: " + partitionsSecurityStates.toString());
                // Two to four partition states are expected in one status SMS; any other count
                // fails the assertion before an index is used.
                Assert.assertTrue("Security must have 2 to 4 security statuses, but actual: " + partitionsSecurityStates.size(), partitionsSecurityStates.size() >= 2 && partitionsSecurityStates.size() <= 4);

                int partitionNumber = DeviceConfig.getCurretnPartitionNumber(context, deviceId);
                // The stored partition number is mapped to an index into the extracted states. For
                // example, 3 gives index 2, 1 gives 0, and 0 gives 1. Only a negative stored
                // number gives a negative index, and the check below skips that case.
                currentPartitionIndex = partitionNumber == 0 ? 1 : partitionNumber - 1;

                if (currentPartitionIndex > -1) {
                    if (RegexUtils.is(PATTERN_SECURITY_VALUE_ON_WITH_PART, partitionsSecurityStates.get(currentPartitionIndex))) {
                        // The mode pattern captures the rest of each state line, so a STAY or
                        // SLEEP suffix after the armed state is visible. It is read at the same
                        // index as the plain state list.
                        List<String> partitionsSecurityStatesWithSecurityModes = RegexUtils.extractValues(PATTERN_IS_SECURITY_VALUE_WITH_PART_WITH_MODE, smsText);

                        // STAY is checked before SLEEP, and a partition that is armed with neither
                        // suffix counts as full arm.
                        if (RegexUtils.is(PATTERN_SECURITY_VALUE_ON_STAY_WITH_PART, partitionsSecurityStatesWithSecurityModes.get(currentPartitionIndex))) {
                            DeviceConfig.turnOnSecurityController(context, deviceId, SecurityMode.STAY_ARM);
                        } else if (RegexUtils.is(PATTERN_SECURITY_VALUE_ON_SLEEP_WITH_PART, partitionsSecurityStatesWithSecurityModes.get(currentPartitionIndex))) {
                            DeviceConfig.turnOnSecurityController(context, deviceId, SecurityMode.SLEEP_ARM);
                        } else {
                            DeviceConfig.turnOnSecurityController(context, deviceId, SecurityMode.FULL_ARM);
                        }
                    } else if (RegexUtils.is(PATTERN_SECURITY_VALUE_OFF_WITH_PART, partitionsSecurityStates.get(currentPartitionIndex))) {
                        DeviceConfig.turnOffSecurityController(context, deviceId);
                    } else {
                        // A state that is neither armed nor disarmed causes the partitions to be
                        // requested again.
                        SmsRequestUtils.requestDevicePartitions(context, deviceId);
                    }
                }
            } else if (RegexUtils.is(PATTERN_LOCAL_SECURITY_VALUE_ON, smsText)) {
                log(deviceId, "Local Security: turn ON");
                // The SECURITY_LOCAL controller is one of the two default controllers
                // createDefaultControllers makes for a GSMALARM_340.
                DeviceConfig.turnOnSecurityController(context, deviceId, CType.SECURITY_LOCAL, SecurityMode.FULL_ARM);
            } else if (RegexUtils.is(PATTERN_SECURITY_VALUE_ON, smsText)) {
                log(deviceId, "Security: turn ON");

                // STAY is checked before SLEEP, and FULL_ARM is used when neither mode phrase is
                // present.
                if (RegexUtils.is(PATTERN_SECURITY_VALUE_ON_STAY_MODE, smsText)) {
                    DeviceConfig.turnOnSecurityController(context, deviceId, SecurityMode.STAY_ARM);
                } else if (RegexUtils.is(PATTERN_SECURITY_VALUE_ON_SLEEP_MODE, smsText)) {
                    DeviceConfig.turnOnSecurityController(context, deviceId, SecurityMode.SLEEP_ARM);
                } else {
                    DeviceConfig.turnOnSecurityController(context, deviceId, SecurityMode.FULL_ARM);
                }
            } else if (RegexUtils.is(PATTERN_LOCAL_SECURITY_VALUE_OFF, smsText)) {
                log(deviceId, "Local Security: turn OFF");
                DeviceConfig.turnOffSecurityController(context, deviceId, CType.SECURITY_LOCAL);
            } else if (RegexUtils.is(PATTERN_SECURITY_VALUE_OFF, smsText)) {
                log(deviceId, "Security: turn OFF");
                DeviceConfig.turnOffSecurityController(context, deviceId);
            }

            if (RegexUtils.is(PATTERN_CONTROLLER_MATCH, smsText)) {
                log(deviceId, "Update controllers statuses");
                updateControllers(context, smsText, deviceId, model);
            }
        }
    }

    private static void saveDevicePartitions(Context context, String smsText, int deviceId) {
        // Each name is up to 20 captured characters ending before a comma. Index 0 is then set to
        // the localized "all" item, so the device's names follow it in SMS order.
        List<String> extractedPartitionsNames = RegexUtils.extractValues(PATTERN_DEVICE_PARTITIONS_VALUES, smsText);
        extractedPartitionsNames.add(0, context.getString(R.string.dialog_choise_zone_item_all));
        DeviceConfig.setPartitionsNames(context, deviceId, extractedPartitionsNames);

        // Listeners are notified only after the names are stored, so they can read the new list.
        BroadcastUtils.notifyPartitionsSmsReceived(context, deviceId);
    }

    /**
     * Parse controller statuses from received SMS text and update controllers objects.
     */
    private static void updateControllers(final Context context, final String smsText, final int deviceId, final DeviceModel model) {
        // Positional matching is used only when the number of status matches equals the count
        // rewriteDeviceConfiguration stored. Otherwise the nth status line could update the wrong
        // controller.
        if (isValidConnectionCount(context, deviceId, smsText)) {
            Matcher matcher = PATTERN_CONTROLLER_MATCH.matcher(smsText.toUpperCase(Locale.getDefault()));
            int currentStatusLine = 0;
            while (matcher.find()) {
                String valueAsString = matcher.group(0);
                L.d(TAG, "Switch valueAsString extracted: " + valueAsString + ")");
                // The nth status match goes to the nth controller that reports a status, as
                // counted by findApplicableControllerIdByPosition.
                int controllerId = findApplicableControllerIdByPosition(context, deviceId, currentStatusLine, model);
                // -1 means there is no controller for this line, so the line is skipped but still
                // counted.
                if (controllerId != -1) {
                    ControllerConfig.setStatus(context, deviceId, controllerId, getSwitchValue(valueAsString));
                    ControllerConfig.updateControllerLastEventDate(context, deviceId, controllerId);
                }

                currentStatusLine++;
            }
        } else {
            if (model == DeviceModel.GSMALARM_600) {
                // status lines are matched to controllers by name
                Matcher matcher = PATTERN_CONTROLLER_MATCH_GA_600.matcher(smsText.toUpperCase(Locale.getDefault()));
                while (matcher.find()) {
                    String name = matcher.group(0).split(":")[0].trim();
                    String value = matcher.group(0).split(":")[1].trim();
                    L.d(TAG, "Switch controller name: " + name + "; value: " + value);

                    int controllerId = findApplicableControllerIdByName(context, deviceId, name);

                    if (controllerId != -1) {
                        ControllerConfig.setStatus(context, deviceId, controllerId, getSwitchValue(value));
                        ControllerConfig.updateControllerLastEventDate(context, deviceId, controllerId);
                    }
                }
            } else {
                // For other models a count mismatch updates no statuses and shows a warning
                // notification instead.
                L.e(TAG, "Incorrect controllers count! Check is no one controller in LED work mode");
                BroadcastUtils.showNotification(context, "lt.jalvabex.igsmalarm.MESSAGE_NOTIFICATION", MessageSeverity.WARNING.getId(), R.string.sms_parsing_controller_count_incorrect);
            }
        }
    }

    /**
     * Returns null when neither the ON nor the OFF pattern is found in the value, and callers pass
     * that result straight to setStatus.
     */
    private static CStatus getSwitchValue(String value) {
        CStatus switchValue = null;

        if (RegexUtils.is(PATTERN_CONTROLLER_VALUE_ON, value)) {
            switchValue = CStatus.ON;
        } else if (RegexUtils.is(PATTERN_CONTROLLER_VALUE_OFF, value)) {
            switchValue = CStatus.OFF;
        } else {
            L.e(TAG, "Can't parse controller value");
        }

        return switchValue;
    }

    /**
     * Walks the CONTROL controllers in the order DeviceConfig returns them. On a GSMALARM_340,
     * each M00 controller raises the target, so it is passed over. For example, with modes [M00,
     * M01, M01] and skipTimes 0, the first controller raises the target to 1 and the second is
     * returned.
     */
    private static int findApplicableControllerIdByPosition(Context context, int deviceId, int skipTimes, DeviceModel model) {
        int skipedApplicableControllerCount = 0;

        for (int applicableControllerId : DeviceConfig.getControllersIdsByDeviceIdAndType(context, deviceId, CType.CONTROL)) {
            if (model == DeviceModel.GSMALARM_340 && ControllerConfig.getWorkingMode(context, deviceId, applicableControllerId) == CWorkingMode.M00) {
                skipTimes++;
            }

            if (skipTimes == skipedApplicableControllerCount) {
                return applicableControllerId;
            } else {
                skipedApplicableControllerCount++;
            }
        }

        // Returned when the status line index is beyond the last controller that reports a status.
        return -1;
    }

    /**
     * The first controller whose name matches, ignoring case, wins. Each name with no match shows
     * its own warning notification naming the missing controller.
     */
    private static int findApplicableControllerIdByName(Context context, int deviceId, String name) {
        for (int applicableControllerId : DeviceConfig.getControllersIdsByDeviceIdAndType(context, deviceId, CType.CONTROL)) {
            if (ControllerConfig.getName(context, deviceId, applicableControllerId).equalsIgnoreCase(name)) {
                return applicableControllerId;
            }
        }

        L.e(TAG, "Couldn't find controller by given name: " + name + "; Please check device configuration!");
        BroadcastUtils.showNotification(context, "lt.jalvabex.igsmalarm.MESSAGE_NOTIFICATION", MessageSeverity.WARNING.getId(), String.format(context.getString(R.string.sms_parsing_error_controller_not_found), name));
        return -1;
    }

    /**
     * The expected count comes from rewriteDeviceConfiguration. For example, an expected count of
     * 3 and three "X: ON" style matches give true.
     */
    private static boolean isValidConnectionCount(Context context, int deviceId, String smsText) {
        int detectedControllersCountInSms = RegexUtils.getMatcherCount(PATTERN_CONTROLLER_MATCH, smsText);
        int detectedControllersCountInDevice = DeviceConfig.getControllerStatusesCountInResponseSMS(context, deviceId);
        return detectedControllersCountInSms == detectedControllersCountInDevice;
    }

    private static void rewriteDeviceConfiguration(final Context context, final String smsText, final int deviceId, final DeviceModel model, final boolean appendConfig) {
        // A first or full configuration clears temperatures, the default temperature name,
        // partitions and all controllers, then recreates the default security controllers. An
        // appended configuration keeps all of these.
        if (!appendConfig) {
            log(deviceId, "rewriteDeviceConfiguration()");

            DeviceConfig.setTemperaturesList(context, deviceId, Collections.EMPTY_LIST);
            DeviceConfig.setDefaultTemperatureName(context, deviceId, null);
            DeviceConfig.clearPartitionsInfo(context, deviceId);
            DeviceConfig.deleteAllControllersByDeviceId(context, deviceId);
            createDefaultControllers(context, deviceId, model);
        }

        List<ControllerInfo> connectionsInfo = RegexUtils.extractControllersInfo(PATTERN_CONFIGURATION_KEYS, PATTERN_CONFIGURATION_VALUES, PATTERN_CONFIGURATION_WORKING_MODES, PATTERN_CONFIGURATION_WORKING_DURATION, smsText);
        int expectedControllerStatues = 0;

        for (ControllerInfo controllerInfo : connectionsInfo) {
            String connectionName = controllerInfo.getConnectionName();
            String controllerName = controllerInfo.getName();
            CWorkingMode cwm = controllerInfo.getWorkingMode();

            // The connection key has every "0" removed before the enum lookup, so "C01" becomes
            // "C1". Enum valueOf throws IllegalArgumentException for a name the enum lacks.
            int controllerId = DeviceConfig.createController(context, deviceId, controllerName, CConnectionName.valueOf(connectionName.replace("0", "")), controllerInfo.getWorkingMode(), controllerInfo.getWorkDuration());
            ControllerConfig.setIsVisible(context, controllerId, CWorkingMode.isVisibleWorkMode(model, cwm, controllerInfo.getWorkDuration()));

            // counts controllers whose status is expected in the status SMS
            boolean increase = true;
            // Counts the controllers that have a line in the status SMS. M02 is excluded for every
            // model, and a GSMALARM_340 also excludes M00. For example, on a 340 the modes M00,
            // M01 and M02 count as 1.
            switch (model) {
                default:
                    increase = cwm != CWorkingMode.M02;
                    break;
                case GSMALARM_340:
                    increase = cwm != CWorkingMode.M00 && cwm != CWorkingMode.M02;
                    break;
            }

            if (increase) {
                expectedControllerStatues++;
            }
        }
        if (appendConfig) {
            // The second GSMALARM_600 part adds to the first part's stored count. For example, 4
            // plus 2 stores 6.
            expectedControllerStatues = expectedControllerStatues + DeviceConfig.getControllerStatusesCountInResponseSMS(context, deviceId);
        }

        DeviceConfig.setControllerStatusesCountInResponseSMS(context, deviceId, expectedControllerStatues);
    }

    private static void createDefaultControllers(Context context, int deviceId, DeviceModel model) {
        // A GSMALARM_340 gets two security controllers, a non-controlling one and a local one. A
        // GSMALARM_330 gets only a non-controlling one, and every other model gets one full
        // SECURITY controller.
        switch (model) {
            default:
                DeviceConfig.createSecurityController(context, deviceId, context.getResources().getString(R.string.CT_SECURITY), CType.SECURITY);
                break;
            case GSMALARM_340:
                DeviceConfig.createSecurityController(context, deviceId, context.getResources().getString(R.string.CT_SECURITY), CType.SECURITY_WITHOUT_CONTROLL);
                DeviceConfig.createSecurityController(context, deviceId, context.getResources().getString(R.string.security_local), CType.SECURITY_LOCAL);
                break;
            case GSMALARM_330:
                DeviceConfig.createSecurityController(context, deviceId, context.getResources().getString(R.string.security_without_controllers), CType.SECURITY_WITHOUT_CONTROLL);
                break;
        }
    }

    public static void startAlarmActivity(Context context, int deviceId, String smsText) {
        // While AlarmActivity reports itself active, no second alarm screen is launched and the
        // blinking flag is left unchanged.
        if (!AlarmActivity.isActivityActive) {
            Intent alarmIntent = new Intent(context, AlarmActivity_.class);
            // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is
            // not an Activity, such as a receiver.
            alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            alarmIntent.putExtra("DEVICE_ID", deviceId);
            alarmIntent.putExtra("SMS_TEXT", smsText);
            context.startActivity(alarmIntent);
            DeviceConfig.setIsShowAlarmBlinking(context, deviceId, true);
        }
    }

    /**
     * ALARM needs both an alarm phrase and the security controller ON. Otherwise the result is
     * WARNING if a warning phrase appears, and RESPONSE if not. "FAULT" is in both lists, so a
     * fault message is ALARM while armed and WARNING while disarmed.
     */
    public static SmsImportance getSmsImportance(final Context context, final String smsText, final int deviceId) {
        DeviceModel model = DeviceConfig.getModel(context, deviceId);
        CStatus securityControllerStatus = ControllerConfig.getStatus(context, deviceId, DeviceConfig.getSecurityControllerId(context, deviceId));
        SmsImportance smsImportance;

        // On a GSMALARM_420, any colon followed later by two digits in parentheses, the second not
        // zero (for example "(03)"), also counts as an alarm phrase.
        boolean isAlarm = RegexUtils.is(PATTERN_ALARM_MATCH, smsText) || RegexUtils.is(PATTERN_ADDITIONAL_ALARM_MATCH, smsText) || (model == DeviceModel.GSMALARM_420 && RegexUtils.is(PATTERN_ALARM_MATCH_420, smsText));
        if (!isAlarm || securityControllerStatus != CStatus.ON) {
            smsImportance = RegexUtils.is(PATTERN_WARNING_MATCH, smsText) ? SmsImportance.WARNING : SmsImportance.RESPONSE;
        } else {
            smsImportance = SmsImportance.ALARM;
        }

        return smsImportance;
    }

    public static SmsForwardOption getSmsType(final Context context, final String smsText, final int deviceId) {
        SmsImportance smsImportance = getSmsImportance(context, smsText, deviceId);
        SmsForwardOption smsType;

        // ALARM and WARNING both forward as ALARM. Other messages are checked in priority order:
        // security status, then controller statuses, then temperatures, and ALL as the fallback.
        switch (smsImportance) {
            case ALARM:
                smsType = SmsForwardOption.ALARM;
                break;
            case WARNING:
                smsType = SmsForwardOption.ALARM;
                break;
            default:
                boolean containSecurityStatus = RegexUtils.is(PATTERN_IS_SECURITY_VALUE_WITH_PART, smsText) || RegexUtils.is(PATTERN_LOCAL_SECURITY_VALUE_ON, smsText) || RegexUtils.is(PATTERN_SECURITY_VALUE_ON, smsText) ||
                        RegexUtils.is(PATTERN_LOCAL_SECURITY_VALUE_OFF, smsText) || RegexUtils.is(PATTERN_SECURITY_VALUE_OFF, smsText);
                if (containSecurityStatus) {
                    smsType = SmsForwardOption.SECURITY_STATUS;
                } else {
                    smsType = RegexUtils.is(PATTERN_CONTROLLER_MATCH, smsText) ? SmsForwardOption.CONTROLLERS_STATUS :
                            RegexUtils.is(PATTERN_TEMPERATURE_MATCH, smsText) ? SmsForwardOption.TEMPERATURES :
                                    SmsForwardOption.ALL;
                }
                break;
        }

        return smsType;
    }

    /*** Parse temperatures from sms text and return parsed temperatures list
     */
    private static List<String> parseTemperatures(final Context context, final int deviceId, final String smsText) {
        // Each reading is first written to the database as a history row, then merged into the
        // stored list. For example, stored ["Room#21"] and "ROOM:T=22C OUT:T=5C" give ["ROOM#22",
        // "OUT#5"].
        List<String> smsTemperaturesList = parseTemperatuesFromSMS(smsText); // <name> # <degree>
        appendTemperaturesDB(context, deviceId, smsTemperaturesList);

        List<String> oldTemperaturesList = DeviceConfig.getTemperaturesList(context, deviceId); // <name> # <degree>

        // When the stored list is the shared immutable empty list, a new ArrayList is used instead
        // so that add and set work.
        if (oldTemperaturesList == Collections.EMPTY_LIST) {
            oldTemperaturesList = new ArrayList<>();
        }

        // updates temperature in case it's new it's being added
        for (String newTemperature : smsTemperaturesList) {
            String newTempName = newTemperature.split("#")[0];
            String newTempValue = newTemperature.split("#")[1];

            int newTempIndexFromOldList = getNewTempIndexFromOldList(oldTemperaturesList, newTempName);

            // A new name is appended at the end, while a known name keeps its position but takes
            // the new casing and value.
            if (newTempIndexFromOldList == -1) {
                oldTemperaturesList.add(newTempName + "#" + newTempValue);
            } else {
                oldTemperaturesList.set(newTempIndexFromOldList, newTempName + "#" + newTempValue);
            }
        }

        return oldTemperaturesList;
    }

    private static void appendTemperaturesDB(Context context, int deviceId, List<String> smsTemperaturesList) {
        for (String tempAsString : smsTemperaturesList) {
            Temperature temperature = new Temperature();
            temperature.setDeviceId(deviceId);
            // Each call adds new rows stamped with the current time, so repeated SMSs build up
            // history rather than replacing it.
            temperature.setTimeStamp(new Date());
            temperature.setName(tempAsString.split("#")[0]);

            String tempValue = tempAsString.split("#")[1];
            if (isTemperatureValueWithError(tempValue)) {
                tempValue = String.valueOf(999);
            }
            // By this point the value must parse as an integer, and Integer.valueOf throws
            // NumberFormatException otherwise.
            temperature.setDegrees(Integer.valueOf(tempValue));

            DB.instance(context).getTemperaturesDao().create(temperature);
        }
    }

    private static int getNewTempIndexFromOldList(List<String> oldTemperaturesList, String newTempName) {
        for (String oldTemperature : oldTemperaturesList) {
            String oldTempName = oldTemperature.split("#")[0];
            if (newTempName.equalsIgnoreCase(oldTempName)) {
                // indexOf returns the position of the first entry equal to the matched string,
                // which is the match found by this loop.
                return oldTemperaturesList.indexOf(oldTemperature);
            }
        }

        return -1;
    }

    /*** Return parsed temperatures from smsText (<name> # <degree>)
     */
    public static List<String> parseTemperatuesFromSMS(final String smsText) {
        List<String> newTemperaturesList = new ArrayList<>();

        // Group 1 is the name, made of word characters, dots and spaces before the colon, and
        // group 2 is the value. For example, ", OUT:T=-5C" gives " OUT" and "-5C", which become
        // "OUT#-5".
        Matcher matcher = PATTERN_TEMPERATURE_NAME.matcher(smsText);
        while (matcher.find()) {
            String newTempName = matcher.group(1).replace(":.?T=", "").trim();
            // replace is literal, not a regex, so every "C" in the value is removed. A value
            // containing "err" in any case becomes "999".
            String newTempValue = matcher.group(2).replace(":.?T=", "").trim().replace("C", "");
            if (isTemperatureValueWithError(newTempValue)) {
                newTempValue = String.valueOf(999);
            }
            newTemperaturesList.add(newTempName + "#" + newTempValue);
        }

        return newTemperaturesList;
    }

    private static boolean isTemperatureValueWithError(String newTempValue) {
        return newTempValue.toLowerCase().contains(TEMPERATURE_ERROR_VALUE);
    }

    private static void log(int deviceId, String logText) {
        // TAG holds no format specifier, so String.format returns it unchanged, and the device id
        // does not appear in the tag.
        L.d(String.format(TAG, deviceId), logText);
    }
}
