/*
 * Stores each controller's settings as key/value pairs in a SharedPreferences file named from the
 * device id and controller id, so every accessor takes both ids and opens that file on each call.
 * create adds a Controller row through DB.instance, writes a placeholder entry, fills the defaults
 * and marks the id as the device's latest controller. The controller still counts as unsaved until
 * setIsSaved(true) is called. Typed getters return null, false or -1 for absent keys, and several
 * of them parse stored strings with Enum.valueOf. setStatus also notifies widgets when a security
 * controller on a 330 or 340 model changes.
 */
package lt.jalvabex.igsmalarm.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import lt.jalvabex.igsmalarm.db.DB;
import lt.jalvabex.igsmalarm.domain.Controller;
import lt.jalvabex.igsmalarm.domain.enums.CConnectionName;
import lt.jalvabex.igsmalarm.domain.enums.CLastEventType;
import lt.jalvabex.igsmalarm.domain.enums.CStatus;
import lt.jalvabex.igsmalarm.domain.enums.CType;
import lt.jalvabex.igsmalarm.domain.enums.CWorkingMode;
import lt.jalvabex.igsmalarm.domain.enums.DeviceModel;

/**
 * Controller settings, stored per controller in «DEVICE_[deviceId]_CONTROLLER_[controllerId]» preferences files.
 */
public class ControllerConfig {
	@SuppressWarnings("unused")
	private static final String TAG = ControllerConfig.class.getSimpleName();

	/**
	 * Public file-name pattern; with deviceId 2 and controllerId 5, String.format gives
	 * "DEVICE_2_CONTROLLER_5", and Android stores it as DEVICE_2_CONTROLLER_5.xml under
	 * shared_prefs.
	 */
	public static final String DEVICE_CONTROLLERS_PREFS_FILE_NAME = "DEVICE_%d_CONTROLLER_%d";

	private static final String IS_SAVED = "isSaved";
	private static final String CONTROLLER_NAME = "controllerName";
	private static final String CONTROLLER_ICON = "controllerIcon";
	private static final String CONTROLLER_CONNECTION_NAME = "controllerConnectionName";
    /**
     * Despite the key text, this entry holds a long epoch-millisecond instant, not a boolean;
     * setDurationFinishedAt writes it and isDurationFinished compares it with the clock.
     */
    private static final String IS_DURATION_FINISHED = "isDurationFinished";
	/**
	 * The key strings are what existing preference files contain, so a value written earlier is
	 * found again only while its string stays unchanged, whatever the constant is named.
	 */
	private static final String LAST_EVENT_TYPE = "lastEventTextId";
	private static final String LAST_EVENT_DATE = "lastEventDate";
	private static final String ACTION_STATUS = "ACTION_STATUS";
	private static final String WORKING_MODE = "WorkingMode";
    private static final String TYPE = "WorkingModeType";
	private static final String WORKING_DURATION = "WorkingDuration";
	private static final String INVERT = "INVERT";

	/**
	 * Display pattern: full month name, two-digit day followed by the literal "d.", then 24-hour
	 * hours and minutes, in the default locale.
	 */
	private static final String SDF_FORMAT_FOR_UI = "MMMM dd'd.' HH:mm";
	public static final SimpleDateFormat LAST_EVENT_DATE_FORMAT =
	        new SimpleDateFormat(SDF_FORMAT_FOR_UI, Locale.getDefault());
	
	/**
	 * Storage pattern with minute precision; year-month-day order makes stored strings sort
	 * chronologically as plain text.
	 */
	public static final SimpleDateFormat LAST_EVENT_DATE_FORMAT_FOR_STORE =
	        new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());



    /**
     * The private constructor keeps the class static-only; if it is ever reached, it just logs an
     * error.
     */
    private ControllerConfig() {
        L.e(TAG, "No instances allowed to create outside this class");
    }

    /** Sukuria prefereces failą arba sukures failą ir parašo reikščmes į jį. */
    public static int create(Context c, int deviceId) {
		// The Controller row must exist first, because its id names the preferences file and
		// setDefaults later loads that row again in setIsVisible.
		int controllerId = DB.instance(c).getControllersReDao().createIfNotExists(new Controller(deviceId)).getId();
		// The file is created and populated before the id is handed to DeviceConfig, so the latest
		// controller id always refers to a fully defaulted file.
		ControllerConfig.createEmptyPreferenciesFile(c, deviceId, controllerId);
		ControllerConfig.setDefaults(c, deviceId, controllerId);
		DeviceConfig.setLatestControllerId(c, deviceId, controllerId);
		L.d(TAG, "Created new controller, deviceId: " + deviceId + ", new controllerId: " + controllerId + ", but not saved.");
		return controllerId;
	}

	public static String getLastEventDate(Context context, int deviceId, int controllerId) {
		return getString(context, LAST_EVENT_DATE, deviceId, controllerId);
	}

	private static void setLastEventDate(Context c, int deviceId, int controllerId, String lastEventDate) {
        setString(c, LAST_EVENT_DATE, lastEventDate, deviceId, controllerId);
	}

	/***
	 * Valdiklio būsena
	 */
	public static CStatus getStatus(Context c, int deviceId, int controllerId) {
		// NA is returned when controllerId is -1, the marker for an unknown controller, and no
		// preference is read in that case.
		CStatus status = CStatus.NA;
		if (controllerId == -1) {
			L.e(TAG, "Can't get controller status, because controller ID not detected!");
		} else {
			// Requires ACTION_STATUS to hold an exact CStatus constant name; setDefaults writes NA
			// at creation so the key is present.
			status = CStatus.valueOf( getString(c, ACTION_STATUS, deviceId, controllerId) );
			// Inversion happens only on read and the stored value stays as written: with INVERT
			// true, a stored ON reads back as OFF.
			if (ControllerConfig.isInverted(c, deviceId, controllerId)) {
				status = getInvertedStatus(status);
			}
		}
		return status;
	}

	/**
	 * Swaps only ON and OFF; every other value, such as ON_STAY, ON_SLEEP or NA, passes through
	 * unchanged.
	 */
	private static CStatus getInvertedStatus(final CStatus status) {
		CStatus ret = status;
        if (status == CStatus.ON) {
            ret = CStatus.OFF;
        } else if (status == CStatus.OFF) {
            ret = CStatus.ON;
        }
		return ret;
	}

	public static void setStatus(Context c, int deviceId, int controllerId, CStatus switchStatus) {
		L.d(TAG, "Update deviceId: " + deviceId + " controller: " + controllerId + " status to: " + switchStatus.toString());
 		// Stored as the enum name so getStatus can parse it back with valueOf; this is the raw,
 		// uninverted value.
 		setString(c, ACTION_STATUS, switchStatus.toString(), deviceId, controllerId);

		// notify security widgets if new status from 'security' controller:
		final String controllerName = getName(c, deviceId, controllerId);
		// The widget broadcast fires only when both checks hold: the model is GSMALARM_330 or
		// GSMALARM_340, and the name equals "SECURITY" or "APSAUGA" ignoring case.
		final DeviceModel deviceModel = DeviceConfig.getModel(c, deviceId);
		boolean isSecurityDevice = deviceModel == DeviceModel.GSMALARM_330 || deviceModel == DeviceModel.GSMALARM_340;
		// The name must be non-null here, because equalsIgnoreCase is called on it; setDefaults
		// therefore writes the name before the status.
		final boolean isSecurityController = controllerName.equalsIgnoreCase("SECURITY") || controllerName.equalsIgnoreCase("APSAUGA");
		if (isSecurityDevice && isSecurityController) {
			BroadcastUtils.notifyWidgetsAboutDeviceChanges(c, deviceId);
		}
	}
	
	public static CLastEventType getLastEventType(Context c, int deviceId, int controllerId) {
		// Same valueOf precondition as getStatus; setDefaults stores UPDATE, so a freshly created
		// controller parses.
		return CLastEventType.valueOf( getString(c, LAST_EVENT_TYPE, deviceId, controllerId) );
	}
	
	public static void setLastEventType(Context c, int deviceId, int controllerId, CLastEventType lastEventType) {
		setString(c, LAST_EVENT_TYPE, lastEventType.toString() , deviceId, controllerId);
	}

	public static CConnectionName getConnectionName(Context c, int deviceId, int controllerId) {
		CConnectionName ret = null;
		// An absent or empty value falls back to C1 with an error log; any other value must be a
		// CConnectionName constant name.
		String retString = getString(c, CONTROLLER_CONNECTION_NAME, deviceId, controllerId);
        if (TextUtils.isEmpty(retString)) {
            L.e(TAG, "Error getting connection name");
            ret = CConnectionName.C1;
        } else {
            ret = CConnectionName.valueOf( getString( c, CONTROLLER_CONNECTION_NAME, deviceId, controllerId ) );
        }
		return ret;
	}

	public static void setConnectionName(Context c, int deviceId, int controllerId, CConnectionName connectionName) {
		// For a null argument, putString(key, null) removes the key, so a later getConnectionName
		// returns C1.
		String set = null;
		if (connectionName != null) {
			set = connectionName.toString();
		}
		setString(c, CONTROLLER_CONNECTION_NAME, set, deviceId, controllerId);
	}
	
	public static String getIconPath(Context c, int deviceId, int controllerId) {
		return getString(c, CONTROLLER_ICON, deviceId, controllerId);
	}

	/**
	 * Returns the stored path lowercased, with "_locked" turned into "_unlocked" unless the
	 * (possibly inverted) status is ON, ON_STAY or ON_SLEEP, and the reverse when it is. For
	 * example, "drawable/Alarm_Locked" with status OFF gives "drawable/alarm_unlocked". Running it
	 * again gives the same result, and a null stored path throws.
	 */
	public static String getSecurityControllerIconPath(Context context, int deviceId, int controllerId) {
		String iconPath = getIconPath(context, deviceId, controllerId);
		if (getStatus(context, deviceId, controllerId) != CStatus.ON
				&& getStatus(context, deviceId, controllerId) != CStatus.ON_STAY
				&& getStatus(context, deviceId, controllerId) != CStatus.ON_SLEEP) {
			iconPath = iconPath.toLowerCase(Locale.getDefault()).replace("_locked", "_unlocked");
		} else {
			iconPath = iconPath.toLowerCase(Locale.getDefault()).replace("_unlocked", "_locked");
		}
		return iconPath;
	}
	
	public static void setIconPath(Context c, int deviceId, int controllerId, String iconPath) {
		setString(c, CONTROLLER_ICON, iconPath, deviceId, controllerId);
	}

		
	public static CType getType(Context c, int deviceId, int controllerId) {
		// valueOf needs a CType name; setDefaults stores CONTROL.
		String retString = getString(c, TYPE, deviceId, controllerId);
		return CType.valueOf(retString);
	}
	
	public static void setType(Context c, int deviceId, int controllerId, CType controllerType) {
		setString(c, TYPE, controllerType.toString(), deviceId, controllerId);
	}

	public static CWorkingMode getWorkingMode(Context c, int deviceId, int controllerId) {
		String retString = getString(c, WORKING_MODE, deviceId, controllerId);
		// Unlike the other enum getters, a missing value falls back to M00 instead of reaching
		// valueOf.
		return retString == null ? CWorkingMode.M00 : CWorkingMode.valueOf(retString);
	}
	
	public static void setWorkingMode(Context c, int deviceId, int controllerId, CWorkingMode controllerWorkingMode) {
		setString(c, WORKING_MODE, controllerWorkingMode.toString(), deviceId, controllerId);
	}
	
	public static int getWorkingDuration(Context c, int deviceId, int controllerId) {
		// Returns -1 when never written; setDefaults writes 0.
		return getInt(c, WORKING_DURATION, deviceId, controllerId);
	}
	
	public static void setWorkingDuration(Context c, int deviceId, int controllerId, int controllerWorkingDuration) {
		setInt(c, WORKING_DURATION, controllerWorkingDuration, deviceId, controllerId);
	}

    public static void setDurationFinishedAt(Context c, int deviceId, int controllerId, long milliseconds) {
        setLong(c, IS_DURATION_FINISHED, milliseconds, deviceId, controllerId);
    }

    public static boolean isDurationFinished(Context c, int deviceId, int controllerId) {
        // Strict comparison: with a stored 1000, the result is false at 1000 ms and true at 1001
        // ms. Both the default 0 and the -1 for a missing key count as already finished.
        return System.currentTimeMillis() > getLong(c, IS_DURATION_FINISHED, deviceId, controllerId);
    }

	public static String getName(Context c, int deviceId, int controllerId) {
		// Returns null if the name was never written; setDefaults writes "", so a created
		// controller returns an empty string.
		return getString(c, CONTROLLER_NAME, deviceId, controllerId);
	}
	
	public static void setName(Context c, int deviceId, int controllerId, String controllerName) {
		setString(c, CONTROLLER_NAME, controllerName, deviceId, controllerId);
	}
	
	/** Ar valdiklis sukurtas UI vartotojo, jis išsaugotas */
	public static boolean isSaved(Context c, int deviceId, int controllerId) {
		// Returns false until setIsSaved(true), because setDefaults does not write this key.
		return getBoolean(c, IS_SAVED, deviceId, controllerId);
	}
	
	public static void setIsSaved(Context c, int deviceId, int controllerId, boolean isSaved) {
		L.d(TAG, "setIsSaved(deviceId: " + deviceId + ", controllerId: " + controllerId + ", isSaved: " + isSaved + ")");
		setBoolean(c, IS_SAVED, isSaved, deviceId, controllerId);
	}

	/**
	 * Atnaujina valdiklio paskutinio įvykio datą.
	 * @param deviceId prietaiso ID
	 * @param controllerId valdiklio ID
	 */
	public static void updateControllerLastEventDate(Context c, int deviceId, int controllerId) {
		// Uses the current local time in the storage pattern; getLastEventDate returns that string
		// as stored, not in the display format.
		String date = LAST_EVENT_DATE_FORMAT_FOR_STORE.format( Calendar.getInstance().getTime() );
		setLastEventDate(c, deviceId, controllerId, date);
	}


	public static boolean isInverted(Context context, int deviceId, int controllerId) {
		return getBoolean(context, INVERT, deviceId, controllerId);
	}

	public static void setInverted(Context context, int deviceId, int controllerId, boolean invert) {
		ControllerConfig.setBoolean(context, INVERT, invert, deviceId, controllerId);
	}

	
	/**
	 * Each writer opens the file by its formatted name and uses commit, which writes to disk
	 * synchronously before returning.
	 */
	private static void setString(Context c, String keyName, String paramValue, int deviceId, int controllerId) {
		SharedPreferences settings = c.getSharedPreferences(
                String.format(DEVICE_CONTROLLERS_PREFS_FILE_NAME, deviceId, controllerId), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(keyName, paramValue);
		editor.commit();
	}
	
	private static void setBoolean(Context c, String keyName, boolean paramValue, int deviceId, int controllerId) {
		SharedPreferences settings = c.getSharedPreferences(
                String.format(DEVICE_CONTROLLERS_PREFS_FILE_NAME, deviceId, controllerId), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(keyName, paramValue);
		editor.commit();
	}
	
	private static void setInt(Context c, String keyName, int paramValue, int deviceId, int controllerId) {
		SharedPreferences settings = c.getSharedPreferences(
                String.format(DEVICE_CONTROLLERS_PREFS_FILE_NAME, deviceId, controllerId), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(keyName, paramValue);
		editor.commit();
	}

    private static void setLong(Context c, String keyName, long paramValue, int deviceId, int controllerId) {
        SharedPreferences settings = c.getSharedPreferences(
                String.format(DEVICE_CONTROLLERS_PREFS_FILE_NAME, deviceId, controllerId), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(keyName, paramValue);
        editor.commit();
    }
	
	private static String getString(Context c, String keyName, int deviceId, int controllerId) {
        SharedPreferences prefs = c.getSharedPreferences(
                String.format(DEVICE_CONTROLLERS_PREFS_FILE_NAME, deviceId, controllerId), Context.MODE_PRIVATE);
        // Absent keys give null; callers either test for it or pass it to valueOf.
        return prefs.getString(keyName, null);
	}
	
	private static boolean getBoolean(Context c, String keyName, int deviceId, int controllerId) {
        SharedPreferences settings = c.getSharedPreferences(
                    String.format(DEVICE_CONTROLLERS_PREFS_FILE_NAME, deviceId, controllerId), Context.MODE_PRIVATE);
		return settings.getBoolean(keyName, false);
	}
	
	private static int getInt(Context c, String keyName, int deviceId, int controllerId) {
        SharedPreferences prefs = c.getSharedPreferences(
                    String.format(DEVICE_CONTROLLERS_PREFS_FILE_NAME, deviceId, controllerId), Context.MODE_PRIVATE);
        // -1 marks an absent key; getLong uses the same marker.
        return prefs.getInt(keyName, -1);
	}

    private static long getLong(Context c, String keyName, int deviceId, int controllerId) {
        SharedPreferences prefs = c.getSharedPreferences(
                String.format(DEVICE_CONTROLLERS_PREFS_FILE_NAME, deviceId, controllerId), Context.MODE_PRIVATE);
        return prefs.getLong(keyName, -1);
    }

	
	/**
	 * Writes a "TEMP" entry so the XML file exists on disk as soon as the controller is created,
	 * before any real setting is stored.
	 */
	private static void createEmptyPreferenciesFile(Context c, int deviceId, int controllerId) {
		SharedPreferences settings = c.getSharedPreferences(
                String.format(DEVICE_CONTROLLERS_PREFS_FILE_NAME, deviceId, controllerId), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("TEMP", "TEMP");
		editor.commit();
	}
	
	/**
	 * Order matters: setName runs before setStatus, which reads the name; setIsVisible needs the
	 * row inserted in create; setLastEventDate(null) leaves no date key.
	 */
	private static void setDefaults(Context context, int deviceId, int controllerId) {
		ControllerConfig.setName(context, deviceId, controllerId, "");
		ControllerConfig.setType(context, deviceId, controllerId, CType.CONTROL);
		ControllerConfig.setIconPath(context, deviceId, controllerId, "drawable/gallery_button_power_off");
		ControllerConfig.setLastEventType(context, deviceId, controllerId, CLastEventType.UPDATE);
		ControllerConfig.setConnectionName(context, deviceId, controllerId, getFreeConnectionName(context, deviceId));
		ControllerConfig.setLastEventDate(context, deviceId, controllerId, null);
		ControllerConfig.setStatus(context, deviceId, controllerId, CStatus.NA);
		ControllerConfig.setWorkingMode(context, deviceId, controllerId, CWorkingMode.M00);
		ControllerConfig.setWorkingDuration(context, deviceId, controllerId, 0);
		ControllerConfig.setDurationFinishedAt(context, deviceId, controllerId, 0);
		ControllerConfig.setIsVisible(context, controllerId, false);
	}
	
	/**
	 * Picks the first CConnectionName in declaration order that DeviceConfig reports as unused
	 * (-1); when all are taken it returns C1, so two controllers can then share C1.
	 */
	private static CConnectionName getFreeConnectionName(Context context, int deviceId) {
		for (CConnectionName cName : CConnectionName.values()) {
			if (DeviceConfig.getControllerIdByConnectionName(context, deviceId, cName) == -1) {
				return cName;
			}
		}
		return CConnectionName.C1;
	}

	/**
	 * Loads the Controller row by id, sets its visible flag and writes the whole row back; the row
	 * must already exist, which create ensures before setDefaults calls this.
	 */
	public static void setIsVisible(Context context, int controllerId, boolean isVisible) {
		Controller controller = DB.instance(context).getControllersReDao().queryForId(controllerId);
		controller.setVisible(isVisible);
		DB.instance(context).getControllersReDao().update(controller);
	}

}
