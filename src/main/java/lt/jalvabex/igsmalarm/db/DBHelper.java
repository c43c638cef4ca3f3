/*
 * Manages the app's SQLite database through ORMLite. On first open it creates ten tables. When the
 * stored schema version is lower than DATABASE_VERSION, it reads rows from most tables into
 * memory, drops every table, recreates them through onCreate, and inserts the saved rows again.
 * Each entity's RuntimeExceptionDao is built lazily by its getter and cached in a field. onUpgrade
 * uses those same getters to read and write while the schema changes. close clears every cached
 * DAO, so the next getter call builds a new one.
 */
package lt.jalvabex.igsmalarm.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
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
import lt.jalvabex.igsmalarm.domain.enums.DeviceModel;
import lt.jalvabex.igsmalarm.utils.DeviceConfig;
import lt.jalvabex.igsmalarm.utils.DevicesManager;
import lt.jalvabex.igsmalarm.utils.L;

public class DBHelper extends OrmLiteSqliteOpenHelper {

    private final static String TAG = DBHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "igsmalarmdb.db";

    /**
     * Passed to the open helper; when the version stored in the database file is lower, onUpgrade
     * runs with the stored value as oldVersion and this value as newVersion, so raising it
     * triggers the full backup, drop and restore cycle below.
     */
    public final static int DATABASE_VERSION = 102;

    /**
     * Kept only for onUpgrade, where DevicesManager and DeviceConfig need it to rebuild refresh
     * settings when none were saved.
     */
    private final Context context;

    /**
     * Each DAO field stays null until its getter is first called and is set back to null by close.
     */
    private RuntimeExceptionDao<Activities, Integer> activitiesReDao = null;

    private RuntimeExceptionDao<SmsCommand, Integer> smsActionReDao = null;

    private RuntimeExceptionDao<GsmAlarmDevice, Integer> devicesReDao = null;

    private RuntimeExceptionDao<Controller, Integer> controllersReDao = null;

    private RuntimeExceptionDao<GAWidget, Integer> widgetsReDao = null;

    private RuntimeExceptionDao<RefreshActionCfg, Integer> refreshActionCfgDao = null;

    /**
     * Unlike the other DAOs, this one is keyed by Long rather than Integer.
     */
    private RuntimeExceptionDao<Temperature, Long> temperaturesDao = null;

    private RuntimeExceptionDao<SmsForwardCfg, Integer> smsForwardCfgDao = null;

    private RuntimeExceptionDao<SelectedSmsForwards, Integer> selectedSmsForwardsDao = null;

    private RuntimeExceptionDao<AcceptSmsFromCfg, Integer> acceptSmsFromCfgDao = null;

    public DBHelper(Context context) {
        // A null cursor factory makes the platform use its default cursor.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            L.d(TAG, "onCreate");
            // SQLException is rethrown unchecked because the overridden method cannot declare it;
            // the error then propagates out of the database open.
            TableUtils.createTable(connectionSource, Activities.class);
            TableUtils.createTable(connectionSource, SmsCommand.class);
            TableUtils.createTable(connectionSource, GsmAlarmDevice.class);
            TableUtils.createTable(connectionSource, Controller.class);
            TableUtils.createTable(connectionSource, GAWidget.class);
            TableUtils.createTable(connectionSource, RefreshActionCfg.class);
            TableUtils.createTable(connectionSource, Temperature.class);
            TableUtils.createTable(connectionSource, SelectedSmsForwards.class);
            TableUtils.createTable(connectionSource, SmsForwardCfg.class);
            TableUtils.createTable(connectionSource, AcceptSmsFromCfg.class);
        } catch (SQLException e) {
            Log.e(DBHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            L.d(TAG, "onUpgrade");

            L.d(TAG, "Create DB tables backups");
            // These three tables are read with no existence check, so they must already exist in
            // every older schema; a failed read throws an unchecked exception from the DAO, which
            // the SQLException handler below does not catch.
            List<GsmAlarmDevice> devicesBackUp = getDevicesReDao().queryForAll();
            List<Controller> controllersBackUp = getControllersReDao().queryForAll();
            List<GAWidget> widgetsBackUp = getWidgetsReDao().queryForAll();

            //1st backup and alter needed changes
            if (oldVersion < 94) {
                // Schemas older than 94 lack the headerText column, so it is added before the
                // Activities rows are read below. For example, oldVersion 93 runs this ALTER,
                // while oldVersion 94 or later skips it.
                getActivitiesReDao().executeRaw("ALTER TABLE `"
                        + Activities.class.getSimpleName()
                        + "` " + "ADD COLUMN headerText  TEXT(255);");
            }

            List<Activities> activitiesBackUp = getActivitiesReDao().queryForAll();

            // These tables may be absent in older schemas, so each backup list starts empty and is
            // filled only when isTableExists reports the table.
            List<RefreshActionCfg> actionCfgsBackUp = new ArrayList<>();
            List<SmsForwardCfg> smsForwardCfgBackUp = new ArrayList<>();

            if (getSmsForwardCfgDao().isTableExists()) {
                smsForwardCfgBackUp = getSmsForwardCfgDao().queryForAll();
            }

            List<SelectedSmsForwards> selectedSmsForwardOptionsBackUp = new ArrayList<>();
            if (getSelectedSmsForwardOptionDao().isTableExists()) {
                selectedSmsForwardOptionsBackUp = getSelectedSmsForwardOptionDao().queryForAll();
            }

            List<AcceptSmsFromCfg> acceptSmsFromCfgBackUp = new ArrayList<>();
            if (getAcceptSmsFromCfgDao().isTableExists()) {
                acceptSmsFromCfgBackUp = getAcceptSmsFromCfgDao().queryForAll();
            }

            if (getRefreshActionCfgDao().isTableExists()) {
                actionCfgsBackUp = getRefreshActionCfgDao().queryForAll();
            }

            List<Temperature> temperatureBackUp = new ArrayList<>();
            if (getTemperaturesDao().isTableExists()) {
                temperatureBackUp = getTemperaturesDao().queryForAll();
            }

            L.d(TAG, "Drop old DB tables");
            // The true flag ignores errors, so a table missing from the old schema does not stop
            // the drop sequence.
            TableUtils.dropTable(connectionSource, Activities.class, true);
            TableUtils.dropTable(connectionSource, SmsCommand.class, true);
            TableUtils.dropTable(connectionSource, GsmAlarmDevice.class, true);
            TableUtils.dropTable(connectionSource, Controller.class, true);
            TableUtils.dropTable(connectionSource, GAWidget.class, true);
            TableUtils.dropTable(connectionSource, RefreshActionCfg.class, true);
            TableUtils.dropTable(connectionSource, Temperature.class, true);
            TableUtils.dropTable(connectionSource, SelectedSmsForwards.class, true);
            TableUtils.dropTable(connectionSource, SmsForwardCfg.class, true);
            TableUtils.dropTable(connectionSource, AcceptSmsFromCfg.class, true);

            L.d(TAG, "Create empty DB");
            // Recreates all ten tables empty. A RuntimeException thrown here is not caught by the
            // SQLException handler of this method.
            onCreate(db, connectionSource);

            L.d(TAG, "Restore DB tables, but not all");

            // SmsCommand is dropped and recreated but was not read into a backup list, so its
            // table is left empty after the upgrade.
            L.d(TAG, "Restore DB table: GsmAlarmDevice");
            for (GsmAlarmDevice device : devicesBackUp) {
                int oldDeviceId = device.getId();
                //the row gets a new autoincrement id on insert, so put the old id back
                getDevicesReDao().createIfNotExists(device);
                getDevicesReDao().updateId(device, oldDeviceId);
            }
            // Clearing each backup list once it is restored lets those rows be garbage collected
            // during the rest of the restore.
            devicesBackUp = null;

            L.d(TAG, "Restore DB table: Controller");
            for (Controller controller : controllersBackUp) {
                int oldControllerId = controller.getId();
                //the row gets a new autoincrement id on insert, so put the old id back
                getControllersReDao().createIfNotExists(controller);
                getControllersReDao().updateId(controller, oldControllerId);
            }
            controllersBackUp = null;

            L.d(TAG, "Restore DB table: GAWidget");
            // Unlike devices and controllers, no updateId call follows, so each widget keeps
            // whatever id the insert leaves it with.
            for (GAWidget widget : widgetsBackUp) {
                getWidgetsReDao().createIfNotExists(widget);
            }
            widgetsBackUp = null;

            L.d(TAG, "Restore DB table: RefreshActionCfg");
            // An empty list means the old table was absent or had no rows. In that case default
            // refresh settings are built for each device id DevicesManager returns; for example,
            // two ids lead to two initRefreshActionCfg calls.
            if (actionCfgsBackUp.isEmpty()) {
                List<Integer> devices = DevicesManager.getDevicesIds(context);
                DeviceModel model;
                for (int deviceId : devices) {
                    model = DeviceConfig.getModel(context, deviceId);
                    DeviceConfig.initRefreshActionCfg(context, deviceId, model);
                }
                devices = null;
            } else {
                for (RefreshActionCfg actionCfg : actionCfgsBackUp) {
                    // The field is used directly; it is not null here because
                    // getRefreshActionCfgDao was already called by the existence check above.
                    refreshActionCfgDao.createIfNotExists(actionCfg);
                }
            }
            actionCfgsBackUp = null;

            L.d(TAG, "Restore DB table: Temperatures");
            for (Temperature temperatue : temperatureBackUp) {
                getTemperaturesDao().createIfNotExists(temperatue);
            }
            temperatureBackUp = null;

            L.d(TAG, "Restore DB table: Activities");
            // Activities are restored after devices, controllers, widgets, refresh settings and
            // temperatures; the list was read after the headerText column was ensured.
            for (Activities activity : activitiesBackUp) {
                getActivitiesReDao().createIfNotExists(activity);
            }
            activitiesBackUp = null;

            L.d(TAG, "Restore DB table: SmsForwardCfg");
            // Selected forward options are inserted by walking each restored config's own
            // collection, so each option is written just after its parent config.
            // createIfNotExists skips a row whose id is already present.
            for (SmsForwardCfg smsForwardCfg : smsForwardCfgBackUp) {
                getSmsForwardCfgDao().createIfNotExists(smsForwardCfg);
                L.d(TAG, "Restore DB table: SelectedSmsForwards");
                for (SelectedSmsForwards selectedSmsForwards : smsForwardCfg.getSelectedSmsForwardOptions()) {
                    getSelectedSmsForwardOptionDao().createIfNotExists(selectedSmsForwards);
                }
            }
            smsForwardCfgBackUp = null;

            L.d(TAG, "Restore DB table: AcceptSmsFromCfg");
            for (AcceptSmsFromCfg acceptSmsFromCfg : acceptSmsFromCfgBackUp) {
                getAcceptSmsFromCfgDao().createIfNotExists(acceptSmsFromCfg);
            }
            acceptSmsFromCfgBackUp = null;

        } catch (SQLException e) {
            // Only checked SQLException from TableUtils or the raw ALTER reaches here; it is
            // logged and rethrown unchecked, which aborts the upgrade.
            L.e(DBHelper.class.getName(), "Can't drop databases");
            throw new RuntimeException(e);
        }
    }

    /**
     * Each getter builds its DAO once through the helper's getRuntimeExceptionDao. That DAO wraps
     * SQLException in RuntimeException, so callers need no checked-exception handling. Later calls
     * return the cached instance until close resets it.
     */
    public RuntimeExceptionDao<Activities, Integer> getActivitiesReDao() {
        if (activitiesReDao == null) {
            activitiesReDao = getRuntimeExceptionDao(Activities.class);
        }
        return activitiesReDao;
    }

    public RuntimeExceptionDao<SmsCommand, Integer> getSmsActionReDao() {
        if (smsActionReDao == null) {
            smsActionReDao = getRuntimeExceptionDao(SmsCommand.class);
        }
        return smsActionReDao;
    }

    public RuntimeExceptionDao<GsmAlarmDevice, Integer> getDevicesReDao() {
        if (devicesReDao == null) {
            devicesReDao = getRuntimeExceptionDao(GsmAlarmDevice.class);
        }
        return devicesReDao;
    }

    public RuntimeExceptionDao<Controller, Integer> getControllersReDao() {
        if (controllersReDao == null) {
            controllersReDao = getRuntimeExceptionDao(Controller.class);
        }
        return controllersReDao;
    }

    public RuntimeExceptionDao<GAWidget, Integer> getWidgetsReDao() {
        if (widgetsReDao == null) {
            widgetsReDao = getRuntimeExceptionDao(GAWidget.class);
        }
        return widgetsReDao;
    }

    public RuntimeExceptionDao<RefreshActionCfg, Integer> getRefreshActionCfgDao() {
        if (refreshActionCfgDao == null) {
            refreshActionCfgDao = getRuntimeExceptionDao(RefreshActionCfg.class);
        }
        return refreshActionCfgDao;
    }

    /**
     * Temperature rows are looked up by a Long id.
     */
    public RuntimeExceptionDao<Temperature, Long> getTemperaturesDao() {
        if (temperaturesDao == null) {
            temperaturesDao = getRuntimeExceptionDao(Temperature.class);
        }
        return temperaturesDao;
    }

    public RuntimeExceptionDao<SelectedSmsForwards, Integer> getSelectedSmsForwardOptionDao() {
        if (selectedSmsForwardsDao == null) {
            selectedSmsForwardsDao = getRuntimeExceptionDao(SelectedSmsForwards.class);
        }
        return selectedSmsForwardsDao;
    }

    public RuntimeExceptionDao<SmsForwardCfg, Integer> getSmsForwardCfgDao() {
        if (smsForwardCfgDao == null) {
            smsForwardCfgDao = getRuntimeExceptionDao(SmsForwardCfg.class);
        }
        return smsForwardCfgDao;
    }

    public RuntimeExceptionDao<AcceptSmsFromCfg, Integer> getAcceptSmsFromCfgDao() {
        if (acceptSmsFromCfgDao == null) {
            acceptSmsFromCfgDao = getRuntimeExceptionDao(AcceptSmsFromCfg.class);
        }
        return acceptSmsFromCfgDao;
    }

    @Override
    public void close() {
        // The connection is closed first, then every cached DAO is dropped, so a getter called
        // after close builds a new DAO rather than returning one tied to the closed connection.
        super.close();
        activitiesReDao = null;
        smsActionReDao = null;
        devicesReDao = null;
        controllersReDao = null;
        widgetsReDao = null;
        refreshActionCfgDao = null;
        temperaturesDao = null;
        selectedSmsForwardsDao = null;
        smsForwardCfgDao = null;
        acceptSmsFromCfgDao = null;
    }

}
