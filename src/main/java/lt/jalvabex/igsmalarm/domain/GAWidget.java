/*
 * ORMLite entity linking an app widget id to a device id in the GAWidget table, with a
 * database-generated row id. It is Serializable, so an instance can be passed whole through Java
 * serialization.
 */
package lt.jalvabex.igsmalarm.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "GAWidget")
public class GAWidget implements Serializable {

    public final static String WIDGET_ID = "widgetId";
    public final static String DEVICE_ID = "deviceId";
    private final static String ID = "id";

    @DatabaseField(columnName = ID, generatedId = true)
    private Integer id;

    @DatabaseField(columnName = DEVICE_ID, canBeNull = false)
    private int deviceId;

    @DatabaseField(columnName = WIDGET_ID, canBeNull = false)
    private int widgetId;

    public GAWidget() {}

    public GAWidget(int deviceId, int appWidgetId) {
        setDeviceId(deviceId);
        setWidgetId(appWidgetId);
    }

    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getDevice() {
        return this.deviceId;
    }

    /**
     * Package-private, like setWidgetId, so outside this package these values come only from the
     * two-argument constructor or from rows ORMLite loads.
     */
    void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getWidgetId() {
        return this.widgetId;
    }

    void setWidgetId(int widgetId) {
        this.widgetId = widgetId;
    }
}
