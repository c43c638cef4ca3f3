/*
 * ORMLite entity storing, per device, whether one refresh action is checked. Each row pairs a
 * device id with one RefreshActionKeys value and a boolean flag; the database generates the row
 * id.
 */
package lt.jalvabex.igsmalarm.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import lt.jalvabex.igsmalarm.domain.enums.RefreshActionKeys;

@DatabaseTable(tableName = "RefreshActionCfg")
public class RefreshActionCfg {

    public final static String DEVICE_ID = "deviceId";
    public final static String ACTION_RES_ID_KEY = "actionResIdKey";
    public final static String IS_CHECKED = "isChecked";
    /**
     * Unlike the other entities here, the id column is named "_id"; queries must use this exact
     * string.
     */
    public final static String ID = "_id";

    @DatabaseField(columnName = ID, generatedId = true)
    private Integer id;

    @DatabaseField(columnName = DEVICE_ID, canBeNull = false)
    private int deviceId;

    /**
     * The enum is stored with ORMLite's default enum handling, by constant name, so renaming a
     * RefreshActionKeys constant stops existing rows from mapping back.
     */
    @DatabaseField(columnName = ACTION_RES_ID_KEY, canBeNull = false)
    private RefreshActionKeys actionResIdKey;

    @DatabaseField(columnName = IS_CHECKED, canBeNull = false)
    private boolean isChecked;

    public RefreshActionCfg() {}

    public RefreshActionCfg(int deviceId, RefreshActionKeys actionResIdKey, boolean isChecked) {
        this.deviceId = deviceId;
        this.actionResIdKey = actionResIdKey;
        this.isChecked = isChecked;
    }

    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getDeviceId() {
        return this.deviceId;
    }

    /**
     * Takes an Integer but the field is an int, so passing null throws NullPointerException on
     * unboxing.
     */
    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }

    public RefreshActionKeys getActionResIdKey() {
        return this.actionResIdKey;
    }

    public void setActionResIdKey(RefreshActionKeys actionResIdKey) {
        this.actionResIdKey = actionResIdKey;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
