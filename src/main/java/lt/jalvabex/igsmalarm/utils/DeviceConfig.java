/*
 * Keeps the settings of each alarm device in a SharedPreferences file named after its database ID,
 * and works alongside database tables for devices, controllers and refresh actions. A new device
 * is inserted into the database first, and its generated ID names the preferences file, which is
 * then filled with defaults. Controller lookups query the database by device ID and keep only
 * controllers whose own preferences file exists, then filter by type, visibility or saved state
 * read through ControllerConfig. The security on/off methods resolve the security controller from
 * the device model, change its status, stop pending SMS work, show a toast and broadcast widget
 * and status updates. Every method is static, and every write commits synchronously.
 */
package lt.jalvabex.igsmalarm.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.db.DB;
import lt.jalvabex.igsmalarm.dialogs.SmsProcessingDialog;
import lt.jalvabex.igsmalarm.domain.Controller;
import lt.jalvabex.igsmalarm.domain.GsmAlarmDevice;
import lt.jalvabex.igsmalarm.domain.RefreshActionCfg;
import lt.jalvabex.igsmalarm.domain.enums.CConnectionName;
import lt.jalvabex.igsmalarm.domain.enums.CLastEventType;
import lt.jalvabex.igsmalarm.domain.enums.CStatus;
import lt.jalvabex.igsmalarm.domain.enums.CType;
import lt.jalvabex.igsmalarm.domain.enums.CWorkingMode;
import lt.jalvabex.igsmalarm.domain.enums.DeviceModel;
import lt.jalvabex.igsmalarm.domain.enums.DeviceWorkingMode;
import lt.jalvabex.igsmalarm.domain.enums.RefreshActionKeys;
import lt.jalvabex.igsmalarm.domain.enums.SecurityMode;
import lt.jalvabex.igsmalarm.services.ControllerActionsPerformer;
import lt.jalvabex.igsmalarm.tasks.RNCTask;

import org.jetbrains.annotations.NotNull;

/**
 * No instance state is kept, so each call reopens the device's preferences by name from the
 * Context and device ID it is given.
 */
public class DeviceConfig {

    private static final String TAG = DeviceConfig.class.getSimpleName();

    /**
     * Format for one device's preferences file: device 7 maps to DEVICE_7. Controller files use
     * DEVICE_%d_CONTROLLER_%d, so they share the device prefix but are separate files.
     */
    public static final String DEVICE_PREFS_FILE_NAME = "DEVICE_%d";

    public static final String DEVICE_PHONE_NUMBER= "devicePhoneNumber";
    public static final String DEFAULT_PASSWORD = "AAAAAAAA";

    /**
     * Keys inside the per-device file. A key that was never written reads back as null, false or
     * -1, depending on which private getter reads it.
     */
    private static final String IS_SAVED = "isSaved";
    private static final String DEVICE_NAME = "deviceName";
    private static final String DEVICE_MODEL = "deviceModel";
    private static final String LATEST_CONTROLLER_ID = "latestControllerId";
    private static final String DEVICE_ICON = "deviceIcon";
    private static final String DEVICE_WORKING_MODE = "deviceWorkingMode";
    private static final String DEVICE_PASSWORD = "devicePassword";
    private static final String TEMPERATURE_SMS_TEXT = "temperaturesSmsText";
    private static final String DEFAULT_TEMPERATURE_NAME = "defaultTemperatureName";

    private static final String NOTIFY_ABOUT_SIM_EXPIRATION = "notifyAboutSimExpiration";
    private static final String SIM_EXPIRATION_DATE = "simExpirationDate";
    private static final String LAST_EVENT_DATE = "lastEventDate";

    // If alarm occurred this boolean flag had to be set to TRUE
    // And after security OFF, this flag must be set to FALSE.
    private static final String IS_SHOW_ALARM_BLINKING = "is_ShowAlarmBlinking";

    /**
     * Separates temperature entries in the stored text. Each entry is itself name#value, split by
     * TEMPERATURE_VALUE_SEPARATOR; two entries are stored as T1#22;T2#-5.
     */
    private static final String TEMPERATURES_SEPARATOR = ";";
    private static final String DEFAULT_SEPARATOR = "#";

    public static final String DEVICE_PARTITTIONS_NAMES_SEPARATOR = "#";
    public static final String TEMPERATURE_VALUE_SEPARATOR = "#";
    /**
     * Sentinel returned by getDefaultTemperatureInCelsius when no temperatures are stored, so
     * callers must check for it before treating the value as a reading.
     */
    public static final int TEMPERATURE_NOT_DETECTED = 999;


    /**
     * Pattern for the stored SIM expiration text: four-digit year, month and day separated by
     * dots. A parsed value is midnight of that day in the default time zone.
     */
    public static final SimpleDateFormat SIM_EXPIRATION_DATE_FORMAT =
            new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());

    public static final String SECURITY_CONTROLLER_NAME_LT = "APSAUGA";
    public static final String SECURITY_CONTROLLER_NAME_EN = "SECURITY";

    public static final String KEY_HOW_REFRESH_ACTIONS = "KEY_HOW_REFRESH_ACTIONS";

    /**
     * List of device partitions.
     */
    public static final String KEY_PARTITIONS_INFO = "KEY_PARTITIONS_INFO";

    /**
     * If device splited in to partitions.
     */
    public static final String KEY_IS_DEVICE_SPLITED = "IS_DEVICE_SPLITED";

    /**
     * Current partition number which user choosed
     */
    public static final String KEY_DEVICE_PARTION_NUMBER= "KEY_DEVICE_PARTION_NUMBER";

    /**
     * Special E parameter value
     */
    public static final String KEY_E_PARAM_VALUE = "KEY_E_PARAM_VALUE";

    /**
     * Expected count of controller statuses in response SMS
     */
    public static final String KEY_EXPECTED_STATUSES_COUNT = "KEY_EXPECTED_CONTROLLERS_STATUS_COUNT";

    /**
     * Indicator that device configuration synchronization process has finished
     */
    public static final String KEY_DEVICE_CONFIG_SYNC_FINISHED = "KEY_DEVICE_CONFIG_SYNC_FINISHED";


    /**
     * Private so the class is used only through its static methods; the body only logs.
     */
    private DeviceConfig() {
        L.e(TAG, "No instances allowed to create outside this class");
    }

    /**
     * Create new GSM Alarm device and store in database.
     * Automatically creates preferencies xml file.
     *
     * @param context
     * @return new device ID
     */
    public static int create(Context context) {

        // The database row is inserted first because its generated ID names the preferences file.
        // The file is then forced onto disk, filled with defaults and recorded as the latest
        // device. The device stays unsaved until setIsSaved(true) is called.
        RuntimeExceptionDao<GsmAlarmDevice, Integer> dao = DB.instance(context).getDevicesReDao();
        GsmAlarmDevice device = dao.createIfNotExists(new GsmAlarmDevice());
        int deviceId = device.getId();
        // Writes a placeholder key so the DEVICE_<id> file exists on disk before any real setting
        // is stored.
        createEmptyPreferenciesFile(context, deviceId);
        setDefaults(context, deviceId);
        DevicesManager.setLatestDeviceId(context, deviceId);

        L.d(TAG, "create(): Created new device with ID: " + deviceId + ", but not saved");

        return deviceId;
    }

    /**
     * Return count of all device controllers.
     * @param deviceId
     * @return
     */
    public static int getControllersCountByDeviceId(Context context, int deviceId) {
        // Walks every ID from 0 to the stored latest controller ID instead of querying the
        // database. An ID counts only if its controller file exists and ControllerConfig reports
        // it saved. With latest ID -1, the value setDefaults writes, the loop runs zero times and
        // the result is 0. With latest ID 3 and only controllers 1 and 3 saved, the result is 2.
        int count = 0;
        int latestControllerId = getLatestControllerId(context, deviceId);

        for (int controllerId = 0; controllerId <= latestControllerId; controllerId++) {

            // If controller not deleted from preferencies
            if (isExistController(context, deviceId, controllerId)) {

                boolean isSaved = ControllerConfig.isSaved(context, deviceId, controllerId);

                if (isSaved) {
                    count++;
                }
            }
        }

        L.d(TAG, "getControllersCountByDeviceId( deviceId: " + deviceId + "): " + count);

        return count;
    }

    /**
     * Return list of controller's IDs connected with the same device
     * @param deviceId - GSM Alarm's device ID
     * @param ignoreInvisibleControllers - if only visible should to be extracted
     * @return list of controller's IDs connected with the same device or
     * empty list, if not such controllers
     */
    public static List<Integer> getControllersIdsByDeviceId(Context context, int deviceId, boolean ignoreInvisibleControllers) {
        // IDs come from database rows whose deviceId column matches, in query order. A row whose
        // controller preferences file is missing is skipped, so the database alone does not decide
        // membership.
        List<Integer> ids = new ArrayList<>();
        try {
            QueryBuilder<Controller, Integer> queryBuilder = DB.instance(context).getControllersReDao().queryBuilder();

            Where<Controller, Integer> where = queryBuilder.where();
            where.eq("deviceId", deviceId);
            PreparedQuery<Controller> preparedQuery = queryBuilder.prepare();

            List<Controller> items = DB.instance(context).getControllersReDao().query(preparedQuery);

            for (Controller controller : items) {
                // If controller not deleted from preferencies
                if (isExistController(context, deviceId, controller.getId())) {
                    // With the flag set, only CONTROL controllers are filtered by
                    // Controller.isVisible(). Every other type, security controllers included, is
                    // kept whether visible or not.
                    if (ignoreInvisibleControllers) {
                        if (ControllerConfig.getType(context, deviceId, controller.getId()) == CType.CONTROL) {
                            if (controller.isVisible()) {
                                ids.add(controller.getId());
                            }
                        } else {
                            ids.add(controller.getId());
                        }
                    } else {
                        ids.add(controller.getId());
                    }
                }
            }

        } catch (SQLException sqlex) {
            // On a SQLException the trace is printed and the IDs gathered so far are returned; if
            // the query itself failed, that list is empty.
            sqlex.printStackTrace();
        }

        return ids;
    }

    /**
     * Return list of controller IDs that are equal to specific type
     * @param deviceId
     * @param controllerType
     * @return
     */
    public static List<Integer> getControllersIdsByDeviceIdAndType(Context context, int deviceId, CType controllerType) {
        // Starts from all existing controllers, visible or not, then keeps those whose stored type
        // equals the requested one and that are marked saved. Returns an empty list when none
        // match.
        List<Integer> controllersIds = getControllersIdsByDeviceId(context, deviceId, false);
        List<Integer> resultControllersIds = new ArrayList<>();

        for (int controllerId : controllersIds) {
            CType currentControllerType = ControllerConfig.getType(context, deviceId, controllerId);

            if ( currentControllerType == controllerType) {
                // Take only those which saved
                if (ControllerConfig.isSaved(context, deviceId, controllerId)) {
                    resultControllersIds.add(controllerId);
                }
            }
        }

        return resultControllersIds;
    }

    /**
     * Find security controller, which is type is unknown
     * and this Controller can be existing and hidden.
     *
     * Not all devices have Security controller.
     *
     * @param context
     * @param deviceId
     * @return security controller ID or -1 if not found
     */
    public static Integer getSecurityControllerId(Context context, int deviceId) {
        // Unlike getControllersIdsByDeviceIdAndType, this does not require the controller to be
        // saved. The first match in query order wins, and -1 means none was found.
        List<Integer> controllersIds = getControllersIdsByDeviceId(context, deviceId, false);
        Integer resultControllerId = -1;

        // Check what model device has. With or without Security controller
        DeviceModel model = getModel(context, deviceId);
        CType controllerSecurityType = CType.SECURITY;

        // Models 330 and 340 keep security state in a SECURITY_WITHOUT_CONTROLL controller. Any
        // other model, including a null from getModel, searches for SECURITY. The same mapping is
        // repeated in both single-argument turnOn and turnOff methods, so a change here must be
        // made there too.
        if (model == DeviceModel.GSMALARM_330 || model == DeviceModel.GSMALARM_340) {
            controllerSecurityType = CType.SECURITY_WITHOUT_CONTROLL;
        }

        for (int controllerId : controllersIds) {
            CType currentControllerType = ControllerConfig.getType(context, deviceId, controllerId);

            if ( currentControllerType == controllerSecurityType) {
                resultControllerId = controllerId;
                break;
            }
        }

        return resultControllerId;
    }

    /**
     * Delete all device controllers.
     *
     * @param context
     * @param deviceId     - GSM ALarm device ID.
     *
     * @return empty list
     */
    public static List<Integer> deleteAllControllersByDeviceId(Context context, int deviceId) {
        // Each of the device's controller rows whose preferences file still exists goes through
        // deleteControllerById, which drops both the row and the file. Rows that already lack a
        // file stay in the database.
        L.d(TAG, "deleteAllControllersByDeviceId(deviceId: " + deviceId + ")");
        List<Integer> ids = new ArrayList<>();
        try {
            QueryBuilder<Controller, Integer> queryBuilder = DB.instance(context).getControllersReDao().queryBuilder();

            Where<Controller, Integer> where = queryBuilder.where();
            where.eq("deviceId", deviceId);
            PreparedQuery<Controller> preparedQuery = queryBuilder.prepare();

            List<Controller> items = DB.instance(context).getControllersReDao().query(preparedQuery);

            for (Controller controller : items) {
                // If controller not already deleted
                if (isExistController(context, controller.getDeviceId(), controller.getId())) {
                    deleteControllerById(context, controller.getDeviceId(), controller.getId());
                }
            }

        } catch (SQLException sqlex) {
            sqlex.printStackTrace();
        }

        return ids;
    }

    /*===============================================================================================
     * General getters
     *===============================================================================================*/
    public static String getName(Context context, int deviceId) {
        // Device getters read DEVICE_<id> through the private helpers, so a string key that was
        // never written returns null.
        return getString(context, DEVICE_NAME, deviceId);
    }

    public static Boolean isSaved(Context context, int deviceId) {
        // Returns false both for a device not yet saved and for a file with no IS_SAVED key.
        return getBoolean(context, IS_SAVED, deviceId);
    }

    private static int getLatestControllerId(Context context, int deviceId) {
        // Returns -1 when the key is missing. That is the same value setDefaults writes, so loops
        // bounded by it run zero times.
        return getInt(context, LATEST_CONTROLLER_ID, deviceId);
    }

    public static String getIconPath(Context context, int deviceId) {
        return getString(context, DEVICE_ICON, deviceId);
    }

    public static DeviceModel getModel(@NotNull Context context, int deviceId) {
        // Empty or missing text yields null. Any other text must be the exact name of a
        // DeviceModel constant, because valueOf throws IllegalArgumentException otherwise. A
        // freshly created device stores NOT_SELECTED, so it returns that constant rather than
        // null.
        String modelName = getString(context, DEVICE_MODEL, deviceId);
        DeviceModel model;

        if (!TextUtils.isEmpty(modelName)) {
            model = DeviceModel.valueOf(modelName);
        } else {
            L.e(TAG, "Stored incorrect device model value: " + modelName);
            model = null;
        }
        return model;
    }

    public static DeviceWorkingMode getWorkingMode(Context context, int deviceId) {
        // A missing value falls back to SECURITY. Stored text goes through valueOf, so it must be
        // a DeviceWorkingMode constant name; even an empty string would throw.
        String modeName = getString(context, DEVICE_WORKING_MODE, deviceId);
        DeviceWorkingMode mode;
        if (modeName == null) {
            L.e(TAG, "Device working model = NULL");
            mode = DeviceWorkingMode.SECURITY;
        } else {
            mode = DeviceWorkingMode.valueOf(modeName);
        }
        return mode;
    }

    public static String getPhoneNumber(Context context, int deviceId) {
        return getString(context, DEVICE_PHONE_NUMBER, deviceId);
    }

    public static String getPassword(Context context, int deviceId) {
        return getString(context, DEVICE_PASSWORD, deviceId);
    }

    /*===============================================================================================
     * General setters
     *===============================================================================================*/
    public static void setName(Context context, int deviceId, String name) {
        // Each setter writes a single key and commits it through setString, setBoolean or setInt
        // before returning.
        setString(context, DEVICE_NAME, name, deviceId);
    }

    public static void setIsSaved(Context context, int deviceId, boolean isSaved) {
        L.d(TAG, "setIsSaved(deviceId: " + deviceId + ", isSaved: " + isSaved + ")");
        setBoolean(context, IS_SAVED, isSaved, deviceId);
    }

    public static void setLatestControllerId(Context context, int deviceId, int latestControllerId) {
        setInt(context, LATEST_CONTROLLER_ID, latestControllerId, deviceId);
    }

    public static void setIconPath(Context context, int deviceId, String iconPath) {
        setString(context, DEVICE_ICON, iconPath, deviceId);
    }

    public static void setModel(Context context, int deviceId, DeviceModel model) {
        L.d(TAG, "setModel(model: " + model.toString() + ", deviceId: " + deviceId + ")");
        // getModel parses the stored text with valueOf. The value therefore round-trips only while
        // the model's toString is its constant name.
        String modelName = "";
        if (model != null) {
            modelName = model.toString();
        }
        setString(context, DEVICE_MODEL, modelName, deviceId);
    }

    public static void setWorkingMode(Context context, int deviceId, DeviceWorkingMode workingMode) {
        setString(context, DEVICE_WORKING_MODE, workingMode.toString(), deviceId);
    }

    public static void setPhoneNumber(Context context, int deviceId, String phoneNumber) {
        setString(context, DEVICE_PHONE_NUMBER, phoneNumber, deviceId);
    }

    public static void setPassword(Context context, int deviceId, String password) {
        setString(context, DEVICE_PASSWORD, password, deviceId);
    }

    /*===============================================================================================
     * Alarm blinking
     *===============================================================================================*/
    public static void setIsShowAlarmBlinking(Context context, int deviceId, boolean isShow) {
        // The flag is committed before the widget broadcast, so the stored value is already
        // current when the notification goes out.
        L.d(TAG, "setIsShowAlarmBlinking(deviceId: " + deviceId + ", isShow: " + isShow + ")" );
        setBoolean(context, IS_SHOW_ALARM_BLINKING, isShow, deviceId);

        BroadcastUtils.notifyWidgetsAboutDeviceChanges(context, deviceId); // blinking
    }

    public static boolean isShowAlarmBlinking(Context context, int deviceId) {
        // False when never written. setDefaults writes false for new devices.
        boolean isShow = getBoolean(context, IS_SHOW_ALARM_BLINKING, deviceId);
        L.d(TAG, "isShowAlarmBlinking(deviceId: " + deviceId + ", isShow: " + isShow + ")" );
        return isShow;
    }

    /**
     * SIM expiration.
     */
    public static void setNotifyAboutSimExpiration(Context context, int deviceId, boolean isEnabled) {
        // New devices get false from setDefaults, and a missing key also reads as false.
        setBoolean(context, NOTIFY_ABOUT_SIM_EXPIRATION, isEnabled, deviceId);
    }

    public static boolean isNotifyAboutSimExpiration(Context context, int deviceId) {
        return getBoolean(context, NOTIFY_ABOUT_SIM_EXPIRATION, deviceId);
    }

    /**
     * PATTERN: <br>
     * yyyy.MM.dd
     *
     * @param expirationDate
     */
    public static void setSimExpirationDate(Context context, int deviceId, String expirationDate) {
        setString(context, SIM_EXPIRATION_DATE, expirationDate, deviceId);
    }

    public static String getSimExpirationDate(Context context, int deviceId) {
        return getString(context, SIM_EXPIRATION_DATE, deviceId);
    }

    public static Long getSimExpirationTimeInMillis(Context context, int deviceId) {
        L.d(TAG, "getSimExpirationTimeInMillis()");
        // The calendar starts at the current time, so with no stored date the result is the
        // current time in milliseconds, not null. A stored date gives its local midnight. Text
        // that fails to parse returns null, so callers must handle the boxed null.
        Calendar expirationCalendar = Calendar.getInstance();
        String expirationDateString = getSimExpirationDate(context, deviceId);
        if (expirationDateString != null) {
            try {
                expirationCalendar.setTime(SIM_EXPIRATION_DATE_FORMAT.parse(expirationDateString));
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        }
        return expirationCalendar.getTimeInMillis();
    }

    /**
     * Return default temperature in celsius degrees or TEMPERATURE_NOT_DETECTED(999) -
     * if no temperatures.
     * @param context
     * @param deviceId
     * @return temperature value in celsius degrees
     */
    public static int getDefaultTemperatureInCelsius(Context context, int deviceId) {
        int value;
        // Entries look like name#value. The entry chosen by getDefaultTemperatureIndex is split on
        // # and its second part is parsed as an integer. Example: entries T1#22 and T2#-5 with
        // default name t2 give index 1 and the result -5. An empty list gives 999.
        List<String> temperatures = getTemperaturesList(context, deviceId);
        if (!temperatures.isEmpty()) {
            int index = getDefaultTemperatureIndex(context, deviceId, temperatures);
            String[] temperatureNameSlpited = temperatures.get(index).split(TEMPERATURE_VALUE_SEPARATOR);
            String temperatureValueString = temperatureNameSlpited[1];
            value = Integer.valueOf(temperatureValueString);
        } else {
            value = TEMPERATURE_NOT_DETECTED;
        }

        return value;
    }

    private static int getDefaultTemperatureIndex(Context context, int deviceId, List<String> temperatures) {
        // Falls back to index 0, the first entry, when no default name is set or when no entry's
        // name part matches it ignoring case.
        String defaultTemperatureName = getDefaultTemperatureName(context, deviceId);
        int index = 0;

        if (!TextUtils.isEmpty(defaultTemperatureName)) {

            for (String tempName : temperatures) {
                String[] temperatureNameSlpited = tempName.split(TEMPERATURE_VALUE_SEPARATOR);
                if (temperatureNameSlpited[0].equalsIgnoreCase(defaultTemperatureName)) {
                    index = temperatures.indexOf(tempName);
                    break;
                }
            }
        }
        return index;
    }

    public static String getDefaultTemperatureName(Context context, int deviceId) {
        return getString(context, DEFAULT_TEMPERATURE_NAME, deviceId);
    }

    public static void setDefaultTemperatureName(Context context, int deviceId, String tempName) {
        setString(context, DEFAULT_TEMPERATURE_NAME, tempName, deviceId);
    }

    public static void setTemperaturesList(Context context, int deviceId, List<String> temperatures) {
        // A null list stores null, which SharedPreferences treats as removing the key. An empty
        // list stores an empty string. getTemperaturesList reads both back as an empty list.
        // Example: [T1#22, T2#-5] is stored as T1#22;T2#-5.
        String temperaturesAsString = null;

        if (temperatures != null) {
            temperaturesAsString= TextUtils.join(DeviceConfig.TEMPERATURES_SEPARATOR, temperatures.toArray());
        }

        setString(context, TEMPERATURE_SMS_TEXT, temperaturesAsString, deviceId);
        BroadcastUtils.notifyWidgetsAboutDeviceChanges(context, deviceId); // temperature
    }

    public static List<String> getTemperaturesList(Context context, int deviceId) {
        // Non-empty text is split on ; into a new modifiable list. Otherwise the shared immutable
        // empty list is returned, so callers must not add to the result.
        String temperaturesAsString = getString(context, TEMPERATURE_SMS_TEXT, deviceId);
        List<String> temperaturesList;
        if (!TextUtils.isEmpty(temperaturesAsString)) {
            String[] items = temperaturesAsString.split(TEMPERATURES_SEPARATOR);
            temperaturesList = new ArrayList<>();
            Collections.addAll(temperaturesList, items);
        } else {
            temperaturesList = Collections.emptyList();
        }
        return temperaturesList;
    }

    /**
     * Get controller ID by device ID and connection name
     * @param context
     * @param deviceId
     * @param connectionName
     * @return controller's ID or -1 if can't find such controller
     */
    public static int getControllerIdByConnectionName(Context context, int deviceId, CConnectionName connectionName) {
        // Searches only saved CONTROL controllers, in query order. Controllers with no connection
        // name are skipped, and the first one whose name equals the argument wins. Returns -1 if
        // none match.
        int resultControllerId = -1;
        List<Integer> controlersIds = getControllersIdsByDeviceIdAndType(context, deviceId, CType.CONTROL);

        for (Integer id : controlersIds) {
            CConnectionName controllerConnectionName = ControllerConfig.getConnectionName(context, deviceId, id);
            if (controllerConnectionName != null) {
                if (controllerConnectionName == connectionName) {
                    resultControllerId = id;
                    break;
                }
            }
        }

        if (resultControllerId == -1) {
            L.d(TAG, "Can't find controller by deviceId: " + deviceId + ", and connection name: " + connectionName.toString());
        }

        return resultControllerId;
    }

    public static boolean deleteControllerById(Context context, int deviceId, int controllerId) {
        boolean isDeletedSuccess = false;
        // The database row is removed first and unconditionally, so the result reflects only the
        // preferences file. It is true only when the controller file existed and File.delete
        // succeeded; false can still mean the row is gone.
        DB.instance(context).getControllersReDao().deleteById(controllerId);
        // The path strips "files" from the app's files directory and appends shared_prefs. For
        // device 2 and controller 5 it ends in shared_prefs/DEVICE_2_CONTROLLER_5.xml.
        // isExistController builds the same path, so both must change together.
        File sharedPrefFile =
                new File(context.getFilesDir().getPath().replace("files", "")
                        + "/shared_prefs/" + String.format("DEVICE_%d_CONTROLLER_%d",deviceId, controllerId) + ".xml");

        if (sharedPrefFile.exists()) {
            L.d(TAG, "Controller deleted, deviceId: " + deviceId + ", controllerId: " + controllerId);
            isDeletedSuccess = sharedPrefFile.delete();
        }

        return isDeletedSuccess;
    }

    /**
     * Get controller ID by device ID and controller type
     * @param context
     * @param deviceId
     * @param controllerType
     * @return controller's ID or -1 if can't find such controller
     */
    public static int getControllerIdByControllerType(Context context, int deviceId, CType controllerType) {
        // Searches all existing controllers, visible or not and saved or not, in query order. The
        // first with the requested type wins; -1 means not found.
        int resultControllerId = -1; // means not found
        List<Integer> controlersIds = getControllersIdsByDeviceId(context, deviceId, false);

        for (Integer id : controlersIds) {
            CType currentControllerType = ControllerConfig.getType(context, deviceId, id);

            if ( currentControllerType == controllerType) {
                resultControllerId = id;
                break;
            }
        }

        if (resultControllerId == -1) {
            L.e(TAG, "Can't find controller by deviceId: " + deviceId + ", and type: " + controllerType.toString());
        }

        return resultControllerId;
    }

    /**
     * If controller by deviceId and controllerId realy exists (file exists)
     * @param context
     * @param deviceId
     * @param controllerId
     * @return
     */
    private static boolean isExistController(Context context, int deviceId, int controllerId) {
        // Existence is decided by the controller's preferences file on disk, not by the database
        // row. Every controller filter in this class relies on this check.
        File sharedPrefFile =
                new File(context.getFilesDir().getPath().replace("files", "")
                        + "/shared_prefs/" + String.format("DEVICE_%d_CONTROLLER_%d", deviceId, controllerId) + ".xml");

        return sharedPrefFile.exists();
    }

    /*===============================================================================================
     * Preferencies SET and GET methods
     *===============================================================================================*/
    private static void setString(Context context, String keyName, String paramValue, int deviceId) {
        // Opens DEVICE_<id> in private mode and commits synchronously, so the value is on disk
        // when the method returns. The boolean result of commit is ignored. Passing null as the
        // value removes the key.
        SharedPreferences settings = context.getSharedPreferences(String.format(DEVICE_PREFS_FILE_NAME, deviceId), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(keyName, paramValue);
        editor.commit();
    }

    private static void setBoolean(Context context, String keyName, boolean paramValue, int deviceId) {
        SharedPreferences settings = context.getSharedPreferences(String.format(DEVICE_PREFS_FILE_NAME, deviceId), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(keyName, paramValue);
        editor.commit();
    }

    private static void setInt(Context context, String keyName, int paramValue, int deviceId) {
        SharedPreferences settings = context.getSharedPreferences(String.format(DEVICE_PREFS_FILE_NAME, deviceId), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(keyName, paramValue);
        editor.commit();
    }

    private static String getString(Context context, String keyName, int deviceId) {
        SharedPreferences settings = context.getSharedPreferences(String.format(DEVICE_PREFS_FILE_NAME, deviceId), Context.MODE_PRIVATE);

        // Null is returned for a missing key, and several callers treat null as unset.
        return settings.getString(keyName, null);
    }

    private static boolean getBoolean(@NotNull Context context, String keyName, int deviceId) {
        SharedPreferences settings = context.getSharedPreferences(String.format(DEVICE_PREFS_FILE_NAME, deviceId), Context.MODE_PRIVATE);
        // False for a missing key. The boolean flags of this class depend on that default.
        return settings.getBoolean(keyName, false);
    }

    private static int getInt(Context context, String keyName, int deviceId) {
        SharedPreferences settings = context.getSharedPreferences(String.format(DEVICE_PREFS_FILE_NAME, deviceId), Context.MODE_PRIVATE);
        // -1 for a missing key. The latest controller ID, partition number, expected statuses
        // count and E parameter all rely on this default.
        return settings.getInt(keyName, -1);
    }

    private static void createEmptyPreferenciesFile(Context context, int deviceId) {
        // The placeholder TEMP key stays in the file; nothing in this class removes it.
        SharedPreferences settings = context.getSharedPreferences(String.format(DEVICE_PREFS_FILE_NAME, deviceId), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("TEMP", "TEMP");
        editor.commit();
    }

    private static void setDefaults(Context context, int deviceId) {
        // Writes the device keys a new device needs. Two steps, alarm blinking and the
        // temperatures list, also send widget broadcasts for the device. Keys not written here
        // keep their getter defaults: last event date, SIM expiration date and default temperature
        // name read null, the expected statuses count reads -1, and the sync and SMS flags read
        // false.
        setIsSaved(context, deviceId, false);
        setName(context, deviceId, "");
        setLatestControllerId(context, deviceId, -1);
        setIconPath(context, deviceId, "drawable/gallery_house");
        // NOT_SELECTED is stored so getModel returns that constant instead of null.
        // initRefreshActionCfg rejects it until a real model is chosen.
        setModel(context, deviceId, DeviceModel.NOT_SELECTED);
        setPhoneNumber(context, deviceId, "");
        setWorkingMode(context, deviceId, DeviceWorkingMode.SECURITY);
        setPassword(context, deviceId, DeviceConfig.DEFAULT_PASSWORD);
        setTemperaturesList(context, deviceId, Collections.<String>emptyList());
        setNotifyAboutSimExpiration(context, deviceId, false);
        DeviceConfig.setIsShowAlarmBlinking(context, deviceId, false);
        clearPartitionsInfo(context, deviceId);
        DeviceConfig.setEParam(context, deviceId, 21); // default E parameter value
        setSendRefreshActionsPerOneSms(context, deviceId, false);
    }

    /**
     * Set device refresh actions.
     * @param context
     * @param deviceId
     * @param model
     */
    public static void initRefreshActionCfg(Context context, int deviceId, DeviceModel model) {
        // Resets the per-SMS flag and deletes the device's old refresh rows before recreating
        // them, so a repeated call replaces the rows rather than adding to them. Each model that
        // gets past the switch has GET_SECURITY_STATUS and GET_CONTROLERS_STATUS first and
        // GET_DEVICE_CONDITION last.
        setSendRefreshActionsPerOneSms(context, deviceId, false);
        DB.instance(context).deleteRefreshActioCfgByDeviceId(deviceId);

        DB.instance(context).getRefreshActionCfgDao().create(new RefreshActionCfg(deviceId, RefreshActionKeys.GET_SECURITY_STATUS, true));
        DB.instance(context).getRefreshActionCfgDao().create(new RefreshActionCfg(deviceId, RefreshActionKeys.GET_CONTROLERS_STATUS, true));
        // The default label shares the 340 branch, so any model without its own case also gets
        // GET_TEMERATURES. NOT_SELECTED throws after the two status rows were created and before
        // GET_DEVICE_CONDITION. A null model throws NullPointerException at the switch. Example:
        // GSMALARM_600 ends with four rows and GSMALARM_330 with three.
        switch (model) {
            case NOT_SELECTED:
                throw new IllegalArgumentException("Device model not defined");

            case GSMALARM_340:
            default:
                DB.instance(context).getRefreshActionCfgDao().create(new RefreshActionCfg(deviceId, RefreshActionKeys.GET_TEMERATURES, false));
                break;

            case GSMALARM_330:
                break;

            case GSMALARM_420:
                break;

            case GSMALARM_600:
                DB.instance(context).getRefreshActionCfgDao().create(new RefreshActionCfg(deviceId, RefreshActionKeys.GET_TRIGGERED_ZONES, false));
                break;
        }
        DB.instance(context).getRefreshActionCfgDao().create(new RefreshActionCfg(deviceId, RefreshActionKeys.GET_DEVICE_CONDITION, false));
    }

    public static void createSecurityController(Context context, int deviceId, String name, CType controllerType) {
        L.d(TAG, "createSecurityController(deviceId: " + deviceId + ", name: " + name + ")");

        // The controller is created through ControllerConfig and marked saved, so it counts in
        // getControllersCountByDeviceId. Its ID is not returned; callers find it later by type,
        // for example through getControllerIdByControllerType.
        int newControllerId = ControllerConfig.create(context, deviceId);
        ControllerConfig.setType(context, deviceId, newControllerId, controllerType);
        ControllerConfig.setName(context, deviceId, newControllerId, name);
        ControllerConfig.setIconPath(context, deviceId, newControllerId, "drawable/gallery_lock_three_locked");
        ControllerConfig.setIsSaved(context, deviceId, newControllerId, true);
        ControllerConfig.setLastEventType(context, deviceId, newControllerId, CLastEventType.UPDATE);
    }

    public static int createController(Context context, int deviceId, String name, CConnectionName connectionName,
                                        CWorkingMode workingMode, int impulseDuration) {

        L.d(TAG, "createController(deviceId: " + deviceId + ", name: " + name + ")");

        // The type is fixed to CONTROL, so getControllerIdByConnectionName can find this
        // controller once it is saved. The M06 working mode gets a different icon from every other
        // mode. Returns the ID produced by ControllerConfig.create.
        int newControllerId = ControllerConfig.create(context, deviceId);
        ControllerConfig.setType(context, deviceId, newControllerId, CType.CONTROL);
        ControllerConfig.setName(context, deviceId, newControllerId, name);
        ControllerConfig.setConnectionName(context, deviceId, newControllerId, connectionName);

        if (workingMode == CWorkingMode.M06) {
            ControllerConfig.setIconPath(context, deviceId, newControllerId, "drawable/gallery_bullhor");
        } else {
            ControllerConfig.setIconPath(context, deviceId, newControllerId, "drawable/gallery_button_power_off");
        }

        ControllerConfig.setIsSaved(context, deviceId, newControllerId, true);
        ControllerConfig.setLastEventType(context, deviceId, newControllerId, CLastEventType.UPDATE);
        ControllerConfig.setWorkingMode(context, deviceId, newControllerId, workingMode);
        ControllerConfig.setWorkingDuration(context, deviceId, newControllerId, impulseDuration);

        return newControllerId;
    }

    /*===============================================================================================
     * Last event date
     *===============================================================================================*/
    public static String getLastEventDate(Context context, int deviceId) {
        // Null until setLastEventDate is called, because setDefaults does not write this key.
        return getString(context, LAST_EVENT_DATE, deviceId);
    }

    public static void setLastEventDate(Context context, int deviceId, String lastEventDate) {
        setString(context, LAST_EVENT_DATE, lastEventDate, deviceId);
    }

    /*===============================================================================================
     * System mode ON/OFF requests
     *===============================================================================================*/
    public static void turnOnSecurityController(Context context, int deviceId, SecurityMode securityMode) {

        // Uses the same model-to-type mapping as getSecurityControllerId: 330 and 340 use
        // SECURITY_WITHOUT_CONTROLL, and any other model or null uses SECURITY.
        DeviceModel deviceModel = getModel(context, deviceId);
        CType securityControllerType
                = (deviceModel == DeviceModel.GSMALARM_330 || deviceModel == DeviceModel.GSMALARM_340)
                ? CType.SECURITY_WITHOUT_CONTROLL : CType.SECURITY;

        turnOnSecurityController(context, deviceId, securityControllerType, securityMode);
    }

    public static void turnOnSecurityController(Context context, int deviceId, CType securityControllerType,
                                                SecurityMode securityMode) {

        // Takes the first existing controller of the given type. When none exists, no status
        // changes and no toast appears, but both broadcasts at the end still run.
        int controllerId = getControllerIdByControllerType(context, deviceId, securityControllerType);

        if (controllerId != -1) {
            L.d(TAG, "Turn ON security controller");

            // FULL_ARM maps to ON, STAY_ARM to ON_STAY and SLEEP_ARM to ON_SLEEP. Any other mode
            // gets ON with the same toast as FULL_ARM.
            switch (securityMode) {
                case FULL_ARM:
                    ControllerConfig.setStatus(context, deviceId, controllerId, CStatus.ON);
                    showToastMessage(context, deviceId, R.string.toast_security_on);
                    break;

                case STAY_ARM:
                    ControllerConfig.setStatus(context, deviceId, controllerId, CStatus.ON_STAY);
                    showToastMessage(context, deviceId, R.string.toast_security_on_stay);
                    break;

                // Every mode then updates the last event date, stops the pending status request,
                // the dialog and RNCTask, and sends the two broadcasts at the end.
                case SLEEP_ARM:
                    ControllerConfig.setStatus(context, deviceId, controllerId, CStatus.ON_SLEEP);
                    showToastMessage(context, deviceId, R.string.toast_security_on_sleep);
                    break;

                default:
                    ControllerConfig.setStatus(context, deviceId, controllerId, CStatus.ON);
                    showToastMessage(context, deviceId, R.string.toast_security_on);
                    break;
            }
            ControllerConfig.updateControllerLastEventDate(context, deviceId, controllerId);
            ControllerActionsPerformer.interruptSecurityStatusRequest = true;
            SmsProcessingDialog.stopAndClose();
            RNCTask.stop();

        } else {
            L.e(TAG, "Can't find security controller on device: " + deviceId);
        }

        BroadcastUtils.notifyWidgetsAboutDeviceChanges(context, deviceId); // status changes
        BroadcastUtils.notifyControllerStatusChanged(context);
    }

    public static void turnOffSecurityController(Context context, int deviceId) {
        // Same model-to-type mapping as the turn-on overload and getSecurityControllerId.
        DeviceModel deviceModel = getModel(context, deviceId);
        CType securityControllerType =
                (deviceModel == DeviceModel.GSMALARM_330 || deviceModel == DeviceModel.GSMALARM_340)
                        ? CType.SECURITY_WITHOUT_CONTROLL : CType.SECURITY;

        turnOffSecurityController(context, deviceId, securityControllerType);
    }

    public static void turnOffSecurityController(Context context, int deviceId, CType securityControllerType) {
        // Besides setting the OFF status, this clears the alarm blinking flag.
        // setIsShowAlarmBlinking sends its own widget broadcast, so widgets are notified twice for
        // this device on this path. Unlike the turn-on path, the toast comes after the interrupt
        // flag and the stops.
        int controllerId = getControllerIdByControllerType(context, deviceId, securityControllerType);

        if (controllerId != -1) {
            L.d(TAG, "Turn OFF security controller");
            ControllerConfig.setStatus(context, deviceId, controllerId, CStatus.OFF);
            ControllerConfig.updateControllerLastEventDate(context, deviceId, controllerId);
            setIsShowAlarmBlinking(context, deviceId, false);
            ControllerActionsPerformer.interruptSecurityStatusRequest = true;
            SmsProcessingDialog.stopAndClose();
            RNCTask.stop();
            showToastMessage(context, deviceId, R.string.toast_security_off);
        } else {
            L.e(TAG, "Can't find security controller on device: " + deviceId);
        }

        BroadcastUtils.notifyWidgetsAboutDeviceChanges(context, deviceId); // status changes
        BroadcastUtils.notifyControllerStatusChanged(context);
    }

    private static void showToastMessage(Context context, int deviceId, int messageResId) {
        // The resource text is used as a format string with the device name as its one argument.
        // Toast.makeText needs a thread with a Looper, so the security on/off methods must run on
        // such a thread.
        String securityStatusMessage = String.format(context.getString(messageResId), getName(context, deviceId));
        Toast.makeText(context, securityStatusMessage, Toast.LENGTH_LONG).show();
    }

    public static void setIsSplited(Context context, int deviceId, boolean isDeviceSplited) {
        // False until set; clearPartitionsInfo writes false for new devices.
        setBoolean(context, KEY_IS_DEVICE_SPLITED, isDeviceSplited, deviceId);
    }

    public static boolean isSplited(Context context, int deviceId) {
        return getBoolean(context, KEY_IS_DEVICE_SPLITED, deviceId);
    }

    public static int getCurretnPartitionNumber(Context context, int deviceId) {
        // -1 means no partition chosen. That is both the missing-key default and the value
        // clearPartitionsInfo writes.
        return getInt(context, KEY_DEVICE_PARTION_NUMBER, deviceId);
    }

    public static void setCurrentPartitionNumber(Context context, int deviceId, int partNumber) {
        setInt(context, KEY_DEVICE_PARTION_NUMBER, partNumber, deviceId);
    }

    public static List<String> getPartitionsNames(Context context, int deviceId) {
        // Stored text is each name followed by #, for example A#B#. String.split drops the
        // trailing empty piece, which gives [A, B]. Empty or missing text yields the immutable
        // empty list.
        String infoAsString = getString(context, KEY_PARTITIONS_INFO, deviceId);
        List<String> partitionsInfoList;
        if (TextUtils.isEmpty(infoAsString)) {
            partitionsInfoList = Collections.emptyList();
        } else {
            partitionsInfoList = new ArrayList<>();
            Collections.addAll(partitionsInfoList, infoAsString.split(DEVICE_PARTITTIONS_NAMES_SEPARATOR));
        }

        return partitionsInfoList;
    }

    public static void setPartitionsNames(Context context, int deviceId, List<String> partitionsNames) {
        // Each name gets a trailing separator, so [A, B] becomes A#B# and an empty list becomes an
        // empty string. Names must not contain #, or they are split into several names on reading.
        String infoAsString = "";
        for (String partitionValue : partitionsNames) {
            L.d(TAG, "Device partition name: " + partitionValue);
            infoAsString += partitionValue + DeviceConfig.DEVICE_PARTITTIONS_NAMES_SEPARATOR;
        }
        setString(context, KEY_PARTITIONS_INFO, infoAsString, deviceId);
    }

    /**
     * Reset device partitions info.
     * @param context
     */
    public static void clearPartitionsInfo(Context context, int deviceId) {
        // Resets the three partition keys together: not split, partition -1 and an empty names
        // string, which getPartitionsNames reads as an empty list.
        setIsSplited(context, deviceId, false);
        setCurrentPartitionNumber(context, deviceId, -1);
        setPartitionsNames(context, deviceId, Collections.<String>emptyList());
    }

    public static void setControllerStatusesCountInResponseSMS(Context context, int deviceId, int expectedControllerStatues) {
        // Reads -1 until this is called, because setDefaults does not write this key.
        setInt(context, KEY_EXPECTED_STATUSES_COUNT, expectedControllerStatues, deviceId);
    }

    public static int getControllerStatusesCountInResponseSMS(Context context, int deviceId) {
        return getInt(context, KEY_EXPECTED_STATUSES_COUNT, deviceId);
    }

    /**
     * Special E parameter value.
     * @param context
     * @param deviceId
     * @param eParamValue
     */
    public static void setEParam(Context context, int deviceId, int eParamValue) {
        // setDefaults writes 21 for new devices. A file without the key reads -1.
        setInt(context, KEY_E_PARAM_VALUE, eParamValue, deviceId);
    }

    public static int getEParam(Context context, int deviceId) {
        return getInt(context, KEY_E_PARAM_VALUE, deviceId);
    }

    /**
     * False by default.
     * @param context
     * @param deviceId
     * @return
     */
    public static boolean isSendRefreshActionsPerOneSms(Context context, int deviceId) {
        // Missing key reads false. setDefaults and initRefreshActionCfg both write false.
        return getBoolean(context, KEY_HOW_REFRESH_ACTIONS, deviceId);
    }

    public static void setSendRefreshActionsPerOneSms(Context context, int deviceId, boolean isSendPerOneSms) {
        setBoolean(context, KEY_HOW_REFRESH_ACTIONS, isSendPerOneSms, deviceId);
    }


    /*===============================================================================================
     * DEVICE SYNCHRONIZATION AND COMPATIBILITY
     *===============================================================================================*/
    public static boolean hasDeviceConfigSyncFinished(Context context, int deviceId) {
        // False until setDeviceConfigSyncFinished(true), because setDefaults does not write this
        // key.
        return getBoolean(context, KEY_DEVICE_CONFIG_SYNC_FINISHED, deviceId);
    }

    public static void setDeviceConfigSyncFinished(Context context, int deviceId, boolean finished) {
        setBoolean(context, KEY_DEVICE_CONFIG_SYNC_FINISHED, finished, deviceId);
    }

    /*===============================================================================================
     * SMS FORWARD AND ACCEPT FROM HANDLING
     *===============================================================================================*/
    /**
     * If device receiving device status SMS's must be forwarded to some address.
     * @param context
     * @param deviceId
     * @return
     */
    public static boolean isSmsForward(Context context, int deviceId) {
        // False until set, because setDefaults does not write either SMS flag.
        return getBoolean(context, SMS_FORWARD_INDICATOR, deviceId);
    }

    /**
     * Check if user defined some accepts form address
     * @param context
     * @param deviceId
     * @return
     */
    public static boolean isAcceptSmsFrom(Context context, int deviceId) {
        return getBoolean(context, SMS_ACCEPT_SMS_FROM_INDICATOR, deviceId);
    }

    public static void setSmsForward(Context context, int deviceId, boolean isFoward) {
        setBoolean(context, SMS_FORWARD_INDICATOR, isFoward, deviceId);
    }

    public static void setAcceptSmsFrom(Context context, int deviceId, boolean isFoward) {
        setBoolean(context, SMS_ACCEPT_SMS_FROM_INDICATOR, isFoward, deviceId);
    }

    /**
     * Keys for the two SMS flags in the device file. A static final constant can be declared after
     * the methods that use it.
     */
    public static final String SMS_FORWARD_INDICATOR = "SMS_FORWARD_INDICATOR";
    public static final String SMS_ACCEPT_SMS_FROM_INDICATOR = "SMS_ACCEPT_SMS_FROM_INDICATOR";
}
