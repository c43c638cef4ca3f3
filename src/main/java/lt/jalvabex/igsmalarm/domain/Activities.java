/*
 * ORMLite entity for one row of the Activities table: an SMS event tied to a device, with its
 * direction (ActivityType), message text, importance and an optional header. Every constructor
 * stamps the creation time from System.currentTimeMillis(). The id is left for the database to
 * generate on insert, so a new object has a null id until it is saved.
 */
package lt.jalvabex.igsmalarm.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import lt.jalvabex.igsmalarm.domain.enums.ActivityType;
import lt.jalvabex.igsmalarm.domain.enums.SmsImportance;

@DatabaseTable(tableName = "Activities")
public class Activities {

    /**
     * Public, so code outside the class can build queries on these column names; the other column
     * names stay private.
     */
    public final static String DEVICE_ID = "device_id";
    private final static String ID = "id";
    private final static String ACTION = "action";
    private static final String TEXT = "text";
    private static final String TYPE = "type";
    private static final String TIME_STAMP = "timeStamp";
    public static final String HEADER_TEXT = "headerText";

    @DatabaseField(columnName = ID, generatedId = true)
    private Integer id;

    @DatabaseField(columnName = DEVICE_ID, canBeNull = false)
    private Integer deviceId;

    @DatabaseField(columnName = ACTION, canBeNull = false)
    private ActivityType action;

    /**
     * Stored in the column named "text", although the accessors call it smsText; queries must use
     * the column name.
     */
    @DatabaseField(columnName = TEXT, canBeNull = false)
    private String text;

    @DatabaseField(columnName = TYPE, canBeNull = false)
    private SmsImportance type;

    /**
     * Final, so it has no setter and keeps the moment the object was constructed; the no-arg
     * constructor, which ORMLite uses to build objects for rows it reads, sets it as well.
     */
    @DatabaseField(columnName = TIME_STAMP, canBeNull = false)
    private final Long timeStamp;

    /**
     * The only nullable column; the four-argument constructor leaves it null.
     */
    @DatabaseField(columnName = HEADER_TEXT, canBeNull = true)
    private String headerText;

    public Activities() {
        timeStamp = System.currentTimeMillis();
    }

    public Activities(int deviceId, ActivityType action, String smsText, SmsImportance type) {
        this.deviceId = deviceId;
        this.action = action;
        this.text = smsText;
        this.type = type;
        timeStamp = System.currentTimeMillis();
    }

    public Activities(int deviceId, ActivityType action, String smsText, SmsImportance type,
                      String headerText) {
        this.deviceId = deviceId;
        this.action = action;
        this.text = smsText;
        this.type = type;
        timeStamp = System.currentTimeMillis();
        this.headerText = headerText;
    }

    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getDeviceId() {
        return this.deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public ActivityType getAction() {
        return this.action;
    }

    public void setAction(ActivityType action) {
        this.action = action;
    }

    public String getSmsText() {
        return this.text;
    }

    public void setSmsText(String smsText) {
        this.text = smsText;
    }

    public SmsImportance getType() {
        return this.type;
    }

    public void setType(SmsImportance type) {
        this.type = type;
    }

    public Long getTimeStamp() {
        return timeStamp;
    }

    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }
}
