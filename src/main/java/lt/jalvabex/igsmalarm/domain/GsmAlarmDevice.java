package lt.jalvabex.igsmalarm.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Stored by ORMLite in table "GsmAlarmDevice". Only the id and the phone number live in the
 * database; every other device setting is kept in the DEVICE_<id> preferences file.
 */
@DatabaseTable(tableName = "GsmAlarmDevice")
public class GsmAlarmDevice {

    public final static String ID = "id";
    public final static String PHONE_NUMBER = "phoneNumber";

    /**
     * Generated on insert. The new row's id names the device's preferences file.
     */
    @DatabaseField(columnName = ID, generatedId = true)
    private Integer id;

    /**
     * Nullable: the row is created before any number is entered, and the number is written when
     * the device config is saved.
     */
    @DatabaseField(columnName = PHONE_NUMBER, canBeNull = true)
    private String phoneNumber;

    public GsmAlarmDevice() {}

    public Integer getId() {
        return this.id;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
