/*
 * ORMLite entity in the SmsCommands table that maps a device model, an optional controller type,
 * an optional connection name and an action to the SMS text carrying that command. Every enum
 * column uses ENUM_STRING, so rows hold constant names and renaming a constant breaks existing
 * rows. The copy constructor copies every field except the id.
 */
package lt.jalvabex.igsmalarm.domain;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import lt.jalvabex.igsmalarm.domain.enums.CAction;
import lt.jalvabex.igsmalarm.domain.enums.CConnectionName;
import lt.jalvabex.igsmalarm.domain.enums.CType;
import lt.jalvabex.igsmalarm.domain.enums.DeviceModel;

@DatabaseTable(tableName = "SmsCommands")
public class SmsCommand {

    /**
     * Public column names that queries elsewhere can filter on; the id and smsText column names
     * stay private.
     */
    public final static String CONTROLLER_TYPE = "controllerType";
    public final static String SWITCH_ACTION = "switchAction";
    public final static String MODEL = "model";
    public final static String CONNECTION_NAME = "connectionName";
    private final static String ID = "id";
    private final static String SMS_TEXT = "smsText";

    @DatabaseField(columnName = ID, generatedId = true)
    private Integer id;

    @DatabaseField(columnName = MODEL, canBeNull = false, dataType = DataType.ENUM_STRING)
    private DeviceModel model;

    /**
     * Nullable, as is connectionName; both constructors pass a null value through unchanged.
     */
    @DatabaseField(columnName = CONTROLLER_TYPE, canBeNull = true, dataType = DataType.ENUM_STRING)
    private CType controllerType;

    @DatabaseField(columnName = CONNECTION_NAME, canBeNull = true, dataType = DataType.ENUM_STRING)
    private CConnectionName connectionName;

    @DatabaseField(columnName = SWITCH_ACTION, canBeNull = false, dataType = DataType.ENUM_STRING)
    private CAction switchAction;

    @DatabaseField(columnName = SMS_TEXT, canBeNull = false)
    private String smsText;

    public SmsCommand() {}

    public SmsCommand(DeviceModel model, CType controllerType, CConnectionName connectionName, CAction switchAction, String smsText) {
        setModel(model);
        setControllerType(controllerType);
        setConnectionName(connectionName);
        setSwitchAction(switchAction);
        setSmsText(smsText);
    }

    /**
     * Leaves id null, so creating the copy through ORMLite inserts a new row with its own
     * generated id instead of overwriting the source row.
     */
    public SmsCommand(SmsCommand smsCommand) {
        setModel(smsCommand.getModel());
        setControllerType(smsCommand.getControllerType());
        setConnectionName(smsCommand.getConnectionName());
        setSwitchAction(smsCommand.getSwitchAction());
        setSmsText(smsCommand.getSmsText());
    }

    public CAction getSwitchAction() {
        return this.switchAction;
    }

    /**
     * Package-private, like the model, controller type and connection setters, so outside this
     * package those fields are set only through the constructors; setSmsText and setId stay
     * public.
     */
    void setSwitchAction(CAction switchAction) {
        this.switchAction = switchAction;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public DeviceModel getModel() {
        return model;
    }

    void setModel(DeviceModel model) {
        this.model = model;
    }

    public CType getControllerType() {
        return controllerType;
    }

    void setControllerType(CType controllerType) {
        this.controllerType = controllerType;
    }

    public CConnectionName getConnectionName() {
        return connectionName;
    }

    void setConnectionName(CConnectionName connectionName) {
        this.connectionName = connectionName;
    }

    public String getSmsText() {
        return smsText;
    }

    public void setSmsText(String smsText) {
        this.smsText = smsText;
    }
}
