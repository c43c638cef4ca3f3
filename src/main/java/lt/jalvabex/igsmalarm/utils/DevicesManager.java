/*
 * Tracks alarm devices by combining rows from DB.instance's devices DAO with per-device preference
 * files named DEVICE_[id]. A device counts only when its file exists and DeviceConfig reports it
 * as saved. getDevicesIds also deletes any device whose file exists but is unsaved, so listing ids
 * changes stored data. Deletion clears the row and the records tied to the device, removes each
 * controller through DeviceConfig, then deletes the XML file. A separate DEVICES file holds the
 * latest device id.
 */
package lt.jalvabex.igsmalarm.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lt.jalvabex.igsmalarm.db.DB;
import lt.jalvabex.igsmalarm.domain.GsmAlarmDevice;
import lt.jalvabex.igsmalarm.domain.enums.DeviceModel;

/**
 *
 * <h2>Devices configuration manager</h2>
 *
 * Each device configuration is stored in its own preferences file, named like "DEVICE_[id]".
 *
 */
public class DevicesManager {
	@SuppressWarnings("unused")
	private static final String TAG = DevicesManager.class.getSimpleName();

	/** `DEVICES` preferences file name */
	private static final String DEVICES_PREFS_FILE_NAME = "DEVICES";

	private static final String LATEST_DEVICE_NUMBER = "latestDeviceNumber";

	private DevicesManager() {
		L.e(TAG, "No instances allowed to create outside this class");
	}

	public static int getDevicesCount(Context context) {
		int count = 0;
		// Counts only rows that have both a file and the saved flag; unlike getDevicesIds, it
		// deletes nothing.
		for (GsmAlarmDevice device : getAllDevices(context)) {
			if (DevicesManager.isExistDevice(context, device.getId()) && DeviceConfig.isSaved(context, device.getId())) {
				count++;
			}
		}
		return count;
	}

	public static List<Integer> getDevicesIds(final Context context) {
		List<Integer> ret = new ArrayList<>();
		final List<GsmAlarmDevice> allDevices = getAllDevices(context);
		for (GsmAlarmDevice device : allDevices) {
			// Rows with no DEVICE_[id] file are skipped and left alone; only rows with a file but
			// no saved flag are deleted below.
			if (DevicesManager.isExistDevice(context, device.getId())) {
				if (DeviceConfig.isSaved(context, device.getId())) {
					ret.add(device.getId());
				} else {
					L.d(TAG, "Found not saved device id: " + device.getId());
					DevicesManager.deleteDeviceById(context, device.getId());
				}
			}
		}
		L.d(TAG, "getDevicesIds(): " + ret.toString());
		return ret;
	}

	/** Nustato paskutinio išsaugoto įrenginio indentifikatorių */
	public static void setLatestDeviceId(Context c, int devicesId) {
		setInt(c, LATEST_DEVICE_NUMBER, devicesId);
	}

	/**
	 * Panaikina įrenginį, jo struktūros failą. Priklausomybėje esantys valdikliai pašalinami iš duomenų bazės.
	 * @param deviceId įrenginio indentifikatorius
	 */
	public static boolean deleteDeviceById(final Context context, final int deviceId) {
        // Removes the device row and every record keyed by this device id before the controllers
        // are removed one by one through DeviceConfig.
        DB.instance(context).getDevicesReDao().deleteById(deviceId);
        DB.instance(context).deleteRefreshActioCfgByDeviceId(deviceId);
        DB.instance(context).deleteActivitiesByDeviceId(deviceId);
        DB.instance(context).deleteControllersByDeviceId(deviceId);
        DB.instance(context).deleteTemperaturesByDeviceId(deviceId);

        // Delete all controllers that belongs to this device.
        for (int controllerId : DeviceConfig.getControllersIdsByDeviceId(context, deviceId, false)) {
            DeviceConfig.deleteControllerById(context, deviceId, controllerId);
        }

		// The path comes from getFilesDir with "files" stripped and shared_prefs appended:
		// "/data/user/0/app/files" gives "/data/user/0/app//shared_prefs/DEVICE_7.xml". The method
		// returns true when no file was present or the delete succeeded.
		File sharedPrefFile = new File(context.getFilesDir().getPath().replace("files", "") + "/shared_prefs/" + String.format("DEVICE_%d", deviceId) + ".xml");
		boolean deleted = true;
		if (sharedPrefFile.exists()) {
			L.d(TAG, "Device deleted with ID: " + deviceId);
            deleted = sharedPrefFile.delete();
		}
		return deleted;

	}

	public static boolean hasDeviceTemperatureIndicator(Context context, int deviceId) {
		boolean hasIndicator = true;
		final DeviceModel deviceModel = DeviceConfig.getModel(context, deviceId);
		// GSMALARM_420 is the only model reported as having no temperature indicator; every other
		// model gives true.
		switch (deviceModel) {
			case GSMALARM_420:
				hasIndicator = false;
				break;
			default:
				hasIndicator = true;
				break;
		}
		return hasIndicator;
	}

	public static boolean isExistDevice(Context context, int deviceId) {
		// A device exists when its DEVICE_[id].xml file exists, whether or not a DB row remains;
		// the path is built the same way as in deleteDeviceById.
		File sharedPrefFile = new File(context.getFilesDir().getPath().replace("files", "") + "/shared_prefs/" + String.format("DEVICE_%d", deviceId) + ".xml");
		return sharedPrefFile.exists();
	}

	// Save parameter to 'DEVICES.xml' file
	private static void setInt(Context c, String keyName, int paramValue) {
		// Uses the shared DEVICES file, not a per-device one, and commits synchronously.
		SharedPreferences settings = c.getSharedPreferences(DevicesManager.DEVICES_PREFS_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(keyName, paramValue);
		editor.commit();
	}

	private static List<GsmAlarmDevice> getAllDevices(final Context context) {
		return DB.instance(context).getDevicesReDao().queryForAll();
	}

}
