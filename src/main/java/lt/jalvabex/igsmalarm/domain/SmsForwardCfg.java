package lt.jalvabex.igsmalarm.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

/**
 * One phone that a device's SMS are forwarded to. Stored by ORMLite in table "SmsForwardCfg"; the
 * chosen forward options are SelectedSmsForwards rows pointing back at this one.
 */
@DatabaseTable(tableName = "SmsForwardCfg")
public class SmsForwardCfg {

    public final static String DEVICE_ID = "deviceId";
    private final static String ID = "id";
    private final static String PHONE = "phone";
    private final static String NAME = "name";

    /**
     * Must stay generated: SelectedSmsForwards creates its config through foreignAutoCreate, which
     * ORMLite allows only for a generated id.
     */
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
     * The inverse side of SelectedSmsForwards.smsForwardCfg. It is eager so the options are read
     * together with the config: onUpgrade reads the configs, drops every table and then writes the
     * options back from this collection. Typed Collection because the config screen puts plain
     * lists in it.
     */
    @ForeignCollectionField(eager = true, foreignFieldName = "smsForwardCfg")
    private Collection<SelectedSmsForwards> selectedSmsForwardOptions;

    /**
     * No-argument constructor for ORMLite.
     */
    public SmsForwardCfg() {}

    public SmsForwardCfg(int deviceId, String phone, String name) {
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

    public Collection<SelectedSmsForwards> getSelectedSmsForwardOptions() {
        return this.selectedSmsForwardOptions;
    }

    public void setSelectedSmsForwardOptions(Collection<SelectedSmsForwards> selectedSmsForwardOptions) {
        this.selectedSmsForwardOptions = selectedSmsForwardOptions;
    }
}
