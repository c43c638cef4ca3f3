package lt.jalvabex.igsmalarm.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * One sensor reading. Stored by ORMLite in table "temperature", the lower-case name the chart's
 * raw SQL uses. Degrees are whole numbers; 999 marks a sensor error.
 */
@DatabaseTable(tableName = "temperature")
public class Temperature {

    public final static String DEVICE_ID = "deviceId";
    public final static String NAME = "name";
    public final static String TIME_STAMP = "timeStamp";
    private final static String ID = "id";
    private final static String DEGREES = "degrees";

    /**
     * Long, unlike the Integer keys of the other tables.
     */
    @DatabaseField(columnName = ID, generatedId = true)
    private Long id;

    @DatabaseField(columnName = DEVICE_ID, canBeNull = false)
    private int deviceId;

    @DatabaseField(columnName = TIME_STAMP, canBeNull = false)
    private Date timeStamp;

    /**
     * The sensor name as the device reports it.
     */
    @DatabaseField(columnName = NAME, canBeNull = false)
    private String name;

    @DatabaseField(columnName = DEGREES, canBeNull = false)
    private int degrees;

    /**
     * No-argument constructor for ORMLite; the SMS parser fills the fields through the setters.
     */
    public Temperature() {}

    public Temperature(int deviceId, Date timeStamp, String name, int degrees) {
        this.deviceId = deviceId;
        this.timeStamp = timeStamp;
        this.name = name;
        this.degrees = degrees;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public Date getTimeStamp() {
        return this.timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDegrees() {
        return this.degrees;
    }

    public void setDegrees(int degrees) {
        this.degrees = degrees;
    }

    /**
     * Used for logging imported rows.
     */
    @Override
    public String toString() {
        return "Temperature(deviceId: " + deviceId + ", timeStamp: " + timeStamp + ", name: " + name
                + ", degrees: " + degrees + ")";
    }
}
