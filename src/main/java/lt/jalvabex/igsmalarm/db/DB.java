/*
 * Adds typed lookup and delete helpers on top of the DAO getters that DB inherits from DBHelper,
 * for the devices, SMS commands, widgets, configuration rows, activities and temperature readings
 * of an alarm device. Each method builds an OrmLite query or delete on one table, filtered mostly
 * by device id, and runs it through the matching DAO. A single shared instance is reached through
 * the static instance method. Most methods catch SQLException, print it and return a fallback, and
 * the fallback differs by method: an empty list, null, the current time or NOT_DETECTED, so
 * callers must check each one.
 */
package lt.jalvabex.igsmalarm.db;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lt.jalvabex.igsmalarm.domain.AcceptSmsFromCfg;
import lt.jalvabex.igsmalarm.domain.Activities;
import lt.jalvabex.igsmalarm.domain.Controller;
import lt.jalvabex.igsmalarm.domain.GAWidget;
import lt.jalvabex.igsmalarm.domain.GsmAlarmDevice;
import lt.jalvabex.igsmalarm.domain.RefreshActionCfg;
import lt.jalvabex.igsmalarm.domain.SelectedSmsForwards;
import lt.jalvabex.igsmalarm.domain.SmsCommand;
import lt.jalvabex.igsmalarm.domain.SmsForwardCfg;
import lt.jalvabex.igsmalarm.domain.Temperature;
import lt.jalvabex.igsmalarm.domain.enums.CAction;
import lt.jalvabex.igsmalarm.domain.enums.CConnectionName;
import lt.jalvabex.igsmalarm.domain.enums.CType;
import lt.jalvabex.igsmalarm.domain.enums.DeviceModel;
import lt.jalvabex.igsmalarm.domain.enums.TempDiffStatus;
import lt.jalvabex.igsmalarm.utils.L;

public class DB extends DBHelper {
	private static final String TAG = DB.class.getSimpleName();
	/**
	 * Holds the one shared DB for the life of the process once instance has created it.
	 */
	private static DB dbInstance;

	public DB(Context context) {
		super(context);
	}

	/**
	 * Builds the DB on the first call only; later calls return the same object and ignore the
	 * context they are given.
	 */
	public static DB instance(Context context) {
		if(dbInstance == null)
			dbInstance = new DB(context);
		return dbInstance;
	}

	/**
	 * Returns every device whose phoneNumber column equals the argument; on SQLException it
	 * returns an immutable empty list instead of null.
	 */
	public List<GsmAlarmDevice> getDevicesByPhoneNumber(String phoneNumber) {
		List<GsmAlarmDevice> devicesList = null;
		try {
			QueryBuilder<GsmAlarmDevice, Integer> qDev = getDevicesReDao().queryBuilder();
			qDev.where().eq("phoneNumber", phoneNumber);
			PreparedQuery<GsmAlarmDevice> devQuery = qDev.prepare();
			devicesList = getDevicesReDao().query(devQuery);
		} catch (SQLException e) {
			e.printStackTrace();
			devicesList = Collections.<GsmAlarmDevice>emptyList();
		}
		
		return devicesList;
	}

	/**
	 * Always filters on model and adds each other filter only when its argument is non-null;
	 * connectionName is applied only when cType is CONTROL. For example, cType CONTROL, cName X
	 * and act null give model = M AND controllerType = CONTROL AND connectionName = X, while cType
	 * STATUS with the same cName drops the connectionName test.
	 */
	public SmsCommand getSmsAction(DeviceModel model, CType cType, CConnectionName cName, CAction act) {
		List<SmsCommand> smsCmdList = new ArrayList<SmsCommand>();
		try {
			QueryBuilder<SmsCommand, Integer> qSmsCmd = getSmsActionReDao().queryBuilder();
			Where<SmsCommand, Integer> where = qSmsCmd.where();
			where.eq("model", model);
			if(cType != null) where.and().eq("controllerType", cType);
			if(cName != null && cType == CType.CONTROL) where.and().eq("connectionName", cName);
			if(act != null) where.and().eq("switchAction", act);
			smsCmdList = getSmsActionReDao().query(qSmsCmd.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// Picks the first matching command; the query sets no order, so with several matches which
		// row comes first is not fixed here. Returns null when nothing matches or when the query
		// failed, since the list then stays empty.
		return smsCmdList.size() == 0 ? null : smsCmdList.get(0);
	}

	/**
	 * Returns the count that the DAO create call returns; this call declares no checked
	 * SQLException, so nothing here catches a failure.
	 */
	public int addWidget(int deviceId, int newWidgetId) {
		L.d(TAG, "addWidget(deviceId: "+deviceId+", newWidgetId: "+newWidgetId+")");
		return getWidgetsReDao().create(new GAWidget(deviceId, newWidgetId));
	}

	/**
	 * Never returns null: an empty result or an SQLException yields a new ArrayList.
	 */
	public List<GAWidget> getWidgets(int deviceId) {
		List<GAWidget> widgetsList = null;
		try {
			QueryBuilder<GAWidget, Integer> qWidget = getWidgetsReDao().queryBuilder();
			qWidget.where().eq("deviceId", deviceId);
			PreparedQuery<GAWidget> widgetsQuery = qWidget.prepare();
			widgetsList = getWidgetsReDao().query(widgetsQuery);
			if(widgetsList.size() == 0) {
				return new ArrayList<GAWidget>();
			} else {
				return widgetsList;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<GAWidget>();
		}
	}

	/**
	 * Matches on widgetId, the widget's own id, not on deviceId; the matching rows are loaded
	 * first and then deleted as a collection.
	 */
	public void deleteWidget(int widgetId) {
		try {
			QueryBuilder<GAWidget, Integer> qWidget = getWidgetsReDao().queryBuilder();
			qWidget.where().eq("widgetId", widgetId);
			PreparedQuery<GAWidget> widgetsQuery = qWidget.prepare();
			Collection<GAWidget> widgetsList = getWidgetsReDao().query(widgetsQuery);
			getWidgetsReDao().delete(widgetsList);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null, not an empty list, if the query throws SQLException.
	 */
	public List<RefreshActionCfg> getRefreshActionCfg(int deviceId) {
		List<RefreshActionCfg> refreshActionCfgList = null;
		try {
			QueryBuilder<RefreshActionCfg, Integer> qRefreshActionCfg = getRefreshActionCfgDao().queryBuilder();
			qRefreshActionCfg.where().eq("deviceId", deviceId);
			PreparedQuery<RefreshActionCfg> refreshActionCfgQuery = qRefreshActionCfg.prepare();
			refreshActionCfgList = getRefreshActionCfgDao().query(refreshActionCfgQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return refreshActionCfgList;
	}

	/**
	 * Returns null if the query throws SQLException.
	 */
	public List<SmsForwardCfg> getSmsForwardCfg(int deviceId) {
		List<SmsForwardCfg> smsForwardCfgList = null;
		try {
			QueryBuilder<SmsForwardCfg, Integer> qSmsForwardCfg = getSmsForwardCfgDao().queryBuilder();
			qSmsForwardCfg.where().eq("deviceId", deviceId);
			PreparedQuery<SmsForwardCfg> smsForwardCfgQuery = qSmsForwardCfg.prepare();
			smsForwardCfgList = getSmsForwardCfgDao().query(smsForwardCfgQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return smsForwardCfgList;
	}

	/**
	 * Returns null if the query throws SQLException.
	 */
	public List<AcceptSmsFromCfg> getAcceptSmsFromCfg(int deviceId) {
		List<AcceptSmsFromCfg> acceptSmsFromCfgList = null;
		try {
			QueryBuilder<AcceptSmsFromCfg, Integer> qAcceptSmsFromCfg = getAcceptSmsFromCfgDao().queryBuilder();
			qAcceptSmsFromCfg.where().eq("deviceId", deviceId);
			PreparedQuery<AcceptSmsFromCfg> acceptSmsFromCfgQuery = qAcceptSmsFromCfg.prepare();
			acceptSmsFromCfgList = getAcceptSmsFromCfgDao().query(acceptSmsFromCfgQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return acceptSmsFromCfgList;
	}

	/**
	 * Activities rows are matched on the column name device_id, unlike the deviceId spelling used
	 * for the other tables; getActivities uses the same name.
	 */
	public void deleteActivitiesByDeviceId(int deviceId) {
		try {
			DeleteBuilder<Activities, Integer> db = getActivitiesReDao().deleteBuilder();
			db.where().eq("device_id", deviceId);
			getActivitiesReDao().delete(db.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the rows through getRefreshActionCfg and deletes them as a collection instead of with
	 * a DeleteBuilder.
	 */
	public void deleteRefreshActioCfgByDeviceId(int deviceId) {
		List<RefreshActionCfg> list = getRefreshActionCfg(deviceId);
		getRefreshActionCfgDao().delete(list);
	}

	public void deleteControllersByDeviceId(int deviceId) {
		try {
			DeleteBuilder<Controller, Integer> db = getControllersReDao().deleteBuilder();
			db.where().eq("deviceId", deviceId);
			getControllersReDao().delete(db.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void deleteTemperaturesByDeviceId(int deviceId) {
		try {
			DeleteBuilder<Temperature, Long> db = getTemperaturesDao().deleteBuilder();
			db.where().eq("deviceId", deviceId);
			getTemperaturesDao().delete(db.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Converts both Calendars to Dates for the timeStamp range; SQL BETWEEN includes both ends, so
	 * readings stamped exactly at from or to are returned. On SQLException it returns an immutable
	 * empty list.
	 */
	public List<Temperature> getTemperatures(int deviceId, Calendar from, Calendar to) {
		List<Temperature> temperaturesList = null;
		try {
			QueryBuilder<Temperature, Long> qTemperature = getTemperaturesDao().queryBuilder();
			qTemperature.where().eq("deviceId", deviceId).and().between("timeStamp", from.getTime(), to.getTime());
			PreparedQuery<Temperature> temperatureQuery = qTemperature.prepare();
			temperaturesList = getTemperaturesDao().query(temperatureQuery);
		} catch (SQLException e) {
			e.printStackTrace();
			temperaturesList = Collections.<Temperature>emptyList();
		}
		return temperaturesList;
	}

	/**
	 * Same range query as getTemperatures, narrowed to readings whose name equals tempName.
	 */
	public List<Temperature> getTemperaturesByName(int deviceId, String tempName, Calendar from, Calendar to) {
		List<Temperature> temperaturesList = null;
		try {
			QueryBuilder<Temperature, Long> qTemperature = getTemperaturesDao().queryBuilder();
			qTemperature.where().eq("deviceId", deviceId).and().eq("name", tempName).and().between("timeStamp", from.getTime(), to.getTime());
			PreparedQuery<Temperature> temperatureQuery = qTemperature.prepare();
			temperaturesList = getTemperaturesDao().query(temperatureQuery);
		} catch (SQLException e) {
			e.printStackTrace();
			temperaturesList = Collections.<Temperature>emptyList();
		}
		return temperaturesList;
	}

	/**
	 * Sorts descending by timeStamp and takes two rows, so index 0 is the newest reading and index
	 * 1 the one before it. Fewer than two readings gives NOT_DETECTED. For example, newest 21 and
	 * previous 20 give GROW_UP, 20 then 21 gives GROW_DOWN, and equal values give NO_DIFF.
	 */
	public TempDiffStatus getLastTwoTemperaturesDiff(int deviceId, String tempName) {
		TempDiffStatus returnStatus = TempDiffStatus.NOT_DETECTED;
		try {
			QueryBuilder<Temperature, Long> qTemperature = getTemperaturesDao().queryBuilder();
			qTemperature.where().eq("deviceId", deviceId).and().eq("name", tempName);
			qTemperature.orderBy("timeStamp", false);
			qTemperature.limit(2L);
			PreparedQuery<Temperature> temperatureQuery = qTemperature.prepare();
			List<Temperature> temperaturesList = getTemperaturesDao().query(temperatureQuery);
			if(temperaturesList.size() < 2)
				returnStatus = TempDiffStatus.NOT_DETECTED;
			else if(temperaturesList.get(0).getDegrees() == temperaturesList.get(1).getDegrees())
				returnStatus = TempDiffStatus.NO_DIFF;
			else if(temperaturesList.get(0).getDegrees() > temperaturesList.get(1).getDegrees())
				returnStatus = TempDiffStatus.GROW_UP;
			else 
				returnStatus = TempDiffStatus.GROW_DOWN;
		} catch (SQLException e) {
			e.printStackTrace();
			returnStatus = TempDiffStatus.NOT_DETECTED;
		}
		return returnStatus;
	}

	/**
	 * Returns the newest timeStamp in epoch milliseconds by sorting descending and taking the
	 * first row; with no readings or on SQLException it returns the current time.
	 */
	public long getTemperaturesHighestDate(int deviceId) {
		try {
			QueryBuilder<Temperature, Long> qTemperature = getTemperaturesDao().queryBuilder();
			qTemperature.where().eq("deviceId", deviceId);
			qTemperature.orderBy("timeStamp", false);
			PreparedQuery<Temperature> temperatureQuery = qTemperature.prepare();
			Temperature temperature = getTemperaturesDao().queryForFirst(temperatureQuery);
			if(temperature != null)
				return temperature.getTimeStamp().getTime();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return new Date().getTime();
	}
	
	/**
	 * Sorts ascending to get the oldest reading; with no rows or on error it falls back to the
	 * current time.
	 */
	public long getTemperaturesLowestDate(int deviceId) {
		try {
			QueryBuilder<Temperature, Long> qTemperature = getTemperaturesDao().queryBuilder();
			qTemperature.where().eq("deviceId", deviceId);
			qTemperature.orderBy("timeStamp", true);
			PreparedQuery<Temperature> temperatureQuery = qTemperature.prepare();
			Temperature temperature = getTemperaturesDao().queryForFirst(temperatureQuery);
			if(temperature != null)
				return temperature.getTimeStamp().getTime();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return new Date().getTime();
	}

	/**
	 * Finds devices that share the phone number but have a different id, which lets a caller see
	 * whether the number is used by another device. Returns an immutable empty list on
	 * SQLException.
	 */
	public List<GsmAlarmDevice> getOtherDevicesByNumber(int deviceId, String number) {
		List<GsmAlarmDevice> devicesList = null;
		try {
			QueryBuilder<GsmAlarmDevice, Integer> qDev = getDevicesReDao().queryBuilder();
			qDev.where().eq("phoneNumber", number).and().ne("id", deviceId);
			PreparedQuery<GsmAlarmDevice> devQuery = qDev.prepare();
			devicesList = getDevicesReDao().query(devQuery);
		} catch (SQLException e) {
			e.printStackTrace();
			devicesList = Collections.<GsmAlarmDevice>emptyList();
		}
		return devicesList;
	}

	/**
	 * Returns null on SQLException.
	 */
	public List<Activities> getActivities(int deviceId) {
		List<Activities> activitiesList = null;
		try {
			QueryBuilder<Activities, Integer> qAct = getActivitiesReDao().queryBuilder();
			qAct.where().eq("device_id", deviceId);
			PreparedQuery<Activities> activitiesQuery = qAct.prepare();
			activitiesList = getActivitiesReDao().query(activitiesQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return activitiesList;
	}

	/**
	 * Removes every SmsForwardCfg row of the device in one prepared delete; SelectedSmsForwards
	 * rows are removed separately by deleteSelectedSmsForwardsById.
	 */
	public void deleteSmsForwardCfgByDeviceId(int deviceId) {
		try {
			DeleteBuilder<SmsForwardCfg, Integer> db = getSmsForwardCfgDao().deleteBuilder();
			db.where().eq("deviceId", deviceId);
			getSmsForwardCfgDao().delete(db.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}	
	}

	/**
	 * Takes an SmsForwardCfg id, not a device id, and removes the SelectedSmsForwards rows linked
	 * to it through the smsForwardCfg_id column.
	 */
	public void deleteSelectedSmsForwardsById(int smsForwardCfgId) {
		try {
			DeleteBuilder<SelectedSmsForwards, Integer> db = getSelectedSmsForwardOptionDao().deleteBuilder();
			db.where().eq("smsForwardCfg_id", smsForwardCfgId);
			getSelectedSmsForwardOptionDao().delete(db.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes every AcceptSmsFromCfg row of the device; failures are only printed, so the caller
	 * cannot tell whether anything was deleted.
	 */
	public void deleteAcceptSmsFromCfgByDeviceId(int deviceId) {
		try {
			DeleteBuilder<AcceptSmsFromCfg, Integer> db = getAcceptSmsFromCfgDao().deleteBuilder();
			db.where().eq("deviceId", deviceId);
			getAcceptSmsFromCfgDao().delete(db.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
