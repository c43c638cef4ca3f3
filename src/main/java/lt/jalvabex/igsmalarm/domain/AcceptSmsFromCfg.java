package lt.jalvabex.igsmalarm.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One phone that a device accepts SMS from. Stored by ORMLite in table "AcceptSmsFromCfg".
 */
@DatabaseTable(tableName = "AcceptSmsFromCfg")
public class AcceptSmsFromCfg {

    public final static String DEVICE_ID = "deviceId";
    private final static String ID = "id";
    private final static String PHONE = "phone";
    private final static String NAME = "name";

    @DatabaseField(columnName = ID, generatedId = true)
    private Integer id;

    @DatabaseField(columnName = DEVICE_ID, canBeNull = false)
    private int deviceId;

    /**
     * Rows are saved only with a phone; a row in the list may still hold "".
     */
    @DatabaseField(columnName = PHONE, canBeNull = false)
    private String phone;

    /**
     * The contact name, which may be missing from the picked contact.
     */
    @DatabaseField(columnName = NAME, canBeNull = true)
    private String name;

    /**
     * No-argument constructor for ORMLite.
     */
    public AcceptSmsFromCfg() {}

    public AcceptSmsFromCfg(int deviceId, String phone, String name) {
        this.deviceId = deviceId;
        this.phone = phone;
        this.name = name;
    }

    public Integer getId() {
        return this.id;
    }

    public int getDeviceId() {
        return this.deviceId;
    }

    public String getPhone() {
        return this.phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
