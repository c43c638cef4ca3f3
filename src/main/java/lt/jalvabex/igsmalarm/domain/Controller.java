package lt.jalvabex.igsmalarm.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Stored by ORMLite in table "Controller". The row links a controller id to its device and keeps
 * its visibility; name, type, status and the rest live in the DEVICE_<d>_CONTROLLER_<c>
 * preferences file.
 */
@DatabaseTable(tableName = "Controller")
public class Controller {

    public final static String DEVICE_ID = "deviceId";
    private final static String ID = "id";
    private final static String VISIBLE = "visible";

    @DatabaseField(columnName = ID, generatedId = true)
    private Integer id;

    /**
     * A plain device id, not an ORMLite foreign object.
     */
    @DatabaseField(columnName = DEVICE_ID, canBeNull = false)
    private int deviceId;

    /**
     * Starts false. New controllers are set invisible right after creation anyway.
     */
    @DatabaseField(columnName = VISIBLE, canBeNull = false)
    private boolean visible;

    /**
     * No-argument constructor for ORMLite.
     */
    public Controller() {}

    public Controller(int deviceId) {
        this.deviceId = deviceId;
    }

    public Integer getId() {
        return this.id;
    }

    public int getDeviceId() {
        return this.deviceId;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
