/*
 * ORMLite entity recording one SmsForwardOption selected for an SmsForwardCfg: a foreign key to
 * that config plus the option's name.
 */
package lt.jalvabex.igsmalarm.domain;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import lt.jalvabex.igsmalarm.domain.enums.SmsForwardOption;

/**
 * The table name string is spelled differently from the class name; stored data and queries use
 * this exact string.
 */
@DatabaseTable(tableName = "SelectedSmsFowards")
public class SelectedSmsForwards {

    public final static String ID = "id";
    public final static String SMS_FORWARD_CFG_ID = "smsForwardCfgId";
    /**
     * Evaluates to "smsForwardCfg_id", the column holding the referenced SmsForwardCfg's id.
     */
    public final static String SMS_FORWARD_CFG_ID_FIELD_NAME = "smsForwardCfg_" + ID;
    public final static String SELECTED_SMS_FORWARD_OPTION = "selectedSmsForwardOption";

    @DatabaseField(columnName = ID, generatedId = true)
    private Integer id;

    /**
     * foreignAutoRefresh loads the referenced SmsForwardCfg whenever this row is read.
     * foreignAutoCreate makes ORMLite insert that config first if it has no id yet when this row
     * is created.
     */
    @DatabaseField(columnName = SMS_FORWARD_CFG_ID_FIELD_NAME, canBeNull = false, foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
    private SmsForwardCfg smsForwardCfg;

    /**
     * ENUM_STRING stores the constant's name, so renaming SmsForwardOption constants breaks
     * existing rows.
     */
    @DatabaseField(columnName = SELECTED_SMS_FORWARD_OPTION, canBeNull = false, dataType = DataType.ENUM_STRING)
    private SmsForwardOption smsForwardOption;

    public SelectedSmsForwards() {
    }

    public SelectedSmsForwards(SmsForwardCfg smsForwardCfg, SmsForwardOption smsForwardOption) {
        this.smsForwardCfg = smsForwardCfg;
        this.smsForwardOption = smsForwardOption;
    }

    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public SmsForwardOption getSmsForwardOption() {
        return this.smsForwardOption;
    }

    public void setSmsForwardOption(SmsForwardOption smsForwardOption) {
        this.smsForwardOption = smsForwardOption;
    }
}
