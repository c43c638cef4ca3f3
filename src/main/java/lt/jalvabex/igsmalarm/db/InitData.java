/*
 * Seeds the local database with SMS command texts for each supported alarm model, and sets a
 * default app language when none is saved. The constructor does all the work. It first settles the
 * language setting, then checks a stored marker under DB_VERSION. When that marker is missing or
 * differs, it builds an in-memory list of SmsCommand rows through addActionSms and writes each row
 * through the DAO obtained from DB.instance.
 */
package lt.jalvabex.igsmalarm.db;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.domain.SmsCommand;
import lt.jalvabex.igsmalarm.domain.enums.CAction;
import lt.jalvabex.igsmalarm.domain.enums.CConnectionName;
import lt.jalvabex.igsmalarm.domain.enums.CType;
import lt.jalvabex.igsmalarm.domain.enums.DeviceModel;
import lt.jalvabex.igsmalarm.domain.enums.LocaleCode;
import lt.jalvabex.igsmalarm.utils.L;
import lt.jalvabex.igsmalarm.utils.SettingsUtils;

/**
 * Has no public methods, so constructing an instance is the only way to run the language default
 * and the seeding.
 */
public class InitData {

    private static final String TAG = InitData.class.getSimpleName();

    /**
     * Settings key for the seed marker. The value compared against it is written in initDB and
     * checked in isDbUpdated, so both must change together or seeding runs on every construction.
     */
    private static final String DB_VERSION = "DB_VERSION";
    /**
     * Per-instance buffer filled by addActionSms. Each new InitData starts with an empty list, so
     * nothing carries over between constructions.
     */
    private final List<SmsCommand> smsCommandsList = new ArrayList<>();

    /**
     * The language default is settled before seeding, but neither step reads the other's result.
     */
    public InitData(Context context) {
        L.d(TAG, "InitData()");
        saveDefaultLocaleCodeToSettings(context);
        initDB(context);
    }

    /**
     * Builds the full command table, then persists it. Each row is keyed by model, CType,
     * connection name and action, and a model gets no row for an action it lacks. For example,
     * GSMALARM_330 has no SECURITY ON row, and only GSMALARM_600 has outputs C6 to C8.
     */
    private void initDB(Context context) {

        // The whole body is skipped when the marker already matches, so after one complete seed,
        // later constructions only touch settings.
        if (isDbUpdated(context)) {

            // GSMALARM_340 uses CType.SECURITY_LOCAL rather than SECURITY for arming and
            // disarming, while its STATUS row exists under both types.
            addActionSms(DeviceModel.GSMALARM_220, CType.SECURITY, null, CAction.ON, "01* 77*");
            addActionSms(DeviceModel.GSMALARM_340, CType.SECURITY_LOCAL, null, CAction.ON, "01* 99*");
            addActionSms(DeviceModel.GSMALARM_420, CType.SECURITY, null, CAction.ON, "55*");
            addActionSms(DeviceModel.GSMALARM_500, CType.SECURITY, null, CAction.ON, "01*");
            addActionSms(DeviceModel.GSMALARM_600, CType.SECURITY, null, CAction.ON, "01*");

            // Partition rows exist only for GSMALARM_220, GSMALARM_500 and GSMALARM_600, with the
            // same text for all three models.
            addActionSms(DeviceModel.GSMALARM_220, CType.SECURITY, null, CAction.ON_PARTITION_1, "83* 77*");
            addActionSms(DeviceModel.GSMALARM_500, CType.SECURITY, null, CAction.ON_PARTITION_1, "83* 77*");
            addActionSms(DeviceModel.GSMALARM_600, CType.SECURITY, null, CAction.ON_PARTITION_1, "83* 77*");

            addActionSms(DeviceModel.GSMALARM_220, CType.SECURITY, null, CAction.ON_PARTITION_2, "93* 77*");
            addActionSms(DeviceModel.GSMALARM_500, CType.SECURITY, null, CAction.ON_PARTITION_2, "93* 77*");
            addActionSms(DeviceModel.GSMALARM_600, CType.SECURITY, null, CAction.ON_PARTITION_2, "93* 77*");

            addActionSms(DeviceModel.GSMALARM_220, CType.SECURITY, null, CAction.ON_PARTITION_1_AND_2, "83* 93* 77*");
            addActionSms(DeviceModel.GSMALARM_500, CType.SECURITY, null, CAction.ON_PARTITION_1_AND_2, "83* 93* 77*");
            addActionSms(DeviceModel.GSMALARM_600, CType.SECURITY, null, CAction.ON_PARTITION_1_AND_2, "83* 93* 77*");

            // ON_STAY and ON_STAY_PARTITION_1 store identical text, as do ON_SLEEP and
            // ON_SLEEP_PARTITION_1, so either action of each pair maps to the same message.
            addActionSms(DeviceModel.GSMALARM_220, CType.SECURITY, null, CAction.ON_STAY, "81* 77*");
            addActionSms(DeviceModel.GSMALARM_500, CType.SECURITY, null, CAction.ON_STAY, "81* 77*");
            addActionSms(DeviceModel.GSMALARM_600, CType.SECURITY, null, CAction.ON_STAY, "81* 77*");

            addActionSms(DeviceModel.GSMALARM_220, CType.SECURITY, null, CAction.ON_STAY_PARTITION_1, "81* 77*");
            addActionSms(DeviceModel.GSMALARM_500, CType.SECURITY, null, CAction.ON_STAY_PARTITION_1, "81* 77*");
            addActionSms(DeviceModel.GSMALARM_600, CType.SECURITY, null, CAction.ON_STAY_PARTITION_1, "81* 77*");

            addActionSms(DeviceModel.GSMALARM_220, CType.SECURITY, null, CAction.ON_STAY_PARTITION_2, "91* 77*");
            addActionSms(DeviceModel.GSMALARM_500, CType.SECURITY, null, CAction.ON_STAY_PARTITION_2, "91* 77*");
            addActionSms(DeviceModel.GSMALARM_600, CType.SECURITY, null, CAction.ON_STAY_PARTITION_2, "91* 77*");

            addActionSms(DeviceModel.GSMALARM_220, CType.SECURITY, null, CAction.ON_STAY_PARTITION_1_AND_2, "81* 91* 77*");
            addActionSms(DeviceModel.GSMALARM_500, CType.SECURITY, null, CAction.ON_STAY_PARTITION_1_AND_2, "81* 91* 77*");
            addActionSms(DeviceModel.GSMALARM_600, CType.SECURITY, null, CAction.ON_STAY_PARTITION_1_AND_2, "81* 91* 77*");

            addActionSms(DeviceModel.GSMALARM_220, CType.SECURITY, null, CAction.ON_SLEEP, "82* 77*");
            addActionSms(DeviceModel.GSMALARM_500, CType.SECURITY, null, CAction.ON_SLEEP, "82* 77*");
            addActionSms(DeviceModel.GSMALARM_600, CType.SECURITY, null, CAction.ON_SLEEP, "82* 77*");

            addActionSms(DeviceModel.GSMALARM_220, CType.SECURITY, null, CAction.ON_SLEEP_PARTITION_1, "82* 77*");
            addActionSms(DeviceModel.GSMALARM_500, CType.SECURITY, null, CAction.ON_SLEEP_PARTITION_1, "82* 77*");
            addActionSms(DeviceModel.GSMALARM_600, CType.SECURITY, null, CAction.ON_SLEEP_PARTITION_1, "82* 77*");

            addActionSms(DeviceModel.GSMALARM_220, CType.SECURITY, null, CAction.ON_SLEEP_PARTITION_2, "92* 77*");
            addActionSms(DeviceModel.GSMALARM_500, CType.SECURITY, null, CAction.ON_SLEEP_PARTITION_2, "92* 77*");
            addActionSms(DeviceModel.GSMALARM_600, CType.SECURITY, null, CAction.ON_SLEEP_PARTITION_2, "92* 77*");

            addActionSms(DeviceModel.GSMALARM_220, CType.SECURITY, null, CAction.ON_SLEEP_PARTITION_1_AND_2, "82* 92* 77*");
            addActionSms(DeviceModel.GSMALARM_500, CType.SECURITY, null, CAction.ON_SLEEP_PARTITION_1_AND_2, "82* 92* 77*");
            addActionSms(DeviceModel.GSMALARM_600, CType.SECURITY, null, CAction.ON_SLEEP_PARTITION_1_AND_2, "82* 92* 77*");

            // OFF stores one text per model, except GSMALARM_340, which appends 99* under
            // SECURITY_LOCAL, the same pattern as its ON row ("01* 99*" / "00* 99*").
            addActionSms(DeviceModel.GSMALARM_220, CType.SECURITY, null, CAction.OFF, "00*");
            addActionSms(DeviceModel.GSMALARM_340, CType.SECURITY_LOCAL, null, CAction.OFF, "00* 99*");
            addActionSms(DeviceModel.GSMALARM_420, CType.SECURITY, null, CAction.OFF, "00*");
            addActionSms(DeviceModel.GSMALARM_500, CType.SECURITY, null, CAction.OFF, "00*");
            addActionSms(DeviceModel.GSMALARM_600, CType.SECURITY, null, CAction.OFF, "00*");

            addActionSms(DeviceModel.GSMALARM_220, CType.SECURITY, null, CAction.OFF_PARTITION_1, "80*");
            addActionSms(DeviceModel.GSMALARM_500, CType.SECURITY, null, CAction.OFF_PARTITION_1, "80*");
            addActionSms(DeviceModel.GSMALARM_600, CType.SECURITY, null, CAction.OFF_PARTITION_1, "80*");

            addActionSms(DeviceModel.GSMALARM_220, CType.SECURITY, null, CAction.OFF_PARTITION_2, "90*");
            addActionSms(DeviceModel.GSMALARM_500, CType.SECURITY, null, CAction.OFF_PARTITION_2, "90*");
            addActionSms(DeviceModel.GSMALARM_600, CType.SECURITY, null, CAction.OFF_PARTITION_2, "90*");

            // Combined partition texts join the single-partition codes with a space:
            // OFF_PARTITION_1 "80*" and OFF_PARTITION_2 "90*" give "80* 90*".
            addActionSms(DeviceModel.GSMALARM_220, CType.SECURITY, null, CAction.OFF_PARTITION_1_AND_2, "80* 90*");
            addActionSms(DeviceModel.GSMALARM_500, CType.SECURITY, null, CAction.OFF_PARTITION_1_AND_2, "80* 90*");
            addActionSms(DeviceModel.GSMALARM_600, CType.SECURITY, null, CAction.OFF_PARTITION_1_AND_2, "80* 90*");

            // Only GSMALARM_220's SECURITY STATUS text carries an extra 90* after 99*.
            addActionSms(DeviceModel.GSMALARM_220, CType.SECURITY, null, CAction.STATUS, "99* 90*");
            addActionSms(DeviceModel.GSMALARM_330, CType.SECURITY, null, CAction.STATUS, "99*");
            addActionSms(DeviceModel.GSMALARM_340, CType.SECURITY, null, CAction.STATUS, "99*");
            addActionSms(DeviceModel.GSMALARM_340, CType.SECURITY_LOCAL, null, CAction.STATUS, "99*");
            addActionSms(DeviceModel.GSMALARM_420, CType.SECURITY, null, CAction.STATUS, "99*");
            addActionSms(DeviceModel.GSMALARM_500, CType.SECURITY, null, CAction.STATUS, "99*");
            addActionSms(DeviceModel.GSMALARM_600, CType.SECURITY, null, CAction.STATUS, "99*");

            // ONLY_ACTIVATED_ZONES exists for GSMALARM_600 alone.
            addActionSms(DeviceModel.GSMALARM_600, CType.SECURITY, null, CAction.ONLY_ACTIVATED_ZONES, "97*");

            // CONTROL STATUS uses 77* for every model except GSMALARM_420, which gets 99*, the
            // same text as its SECURITY STATUS row.
            addActionSms(DeviceModel.GSMALARM_220, CType.CONTROL, null, CAction.STATUS, "77*");
            addActionSms(DeviceModel.GSMALARM_330, CType.CONTROL, null, CAction.STATUS, "77*");
            addActionSms(DeviceModel.GSMALARM_340, CType.CONTROL, null, CAction.STATUS, "77*");
            addActionSms(DeviceModel.GSMALARM_420, CType.CONTROL, null, CAction.STATUS, "99*");
            addActionSms(DeviceModel.GSMALARM_500, CType.CONTROL, null, CAction.STATUS, "77*");
            addActionSms(DeviceModel.GSMALARM_600, CType.CONTROL, null, CAction.STATUS, "77*");

            // Rows with a null CType, such as temperature, device condition, config and partition
            // queries, are not tied to any type. Connection name stays null in every row except
            // the CONTROL output rows C1 to C8.
            addActionSms(DeviceModel.GSMALARM_220, null, null, CAction.TEMPERATURE, "98*");
            addActionSms(DeviceModel.GSMALARM_340, null, null, CAction.TEMPERATURE, "98*");
            addActionSms(DeviceModel.GSMALARM_500, null, null, CAction.TEMPERATURE, "98*");
            addActionSms(DeviceModel.GSMALARM_600, null, null, CAction.TEMPERATURE, "98*");

            addActionSms(DeviceModel.GSMALARM_220, null, null, CAction.DEVICE_CONDITION, "88* 90*");
            addActionSms(DeviceModel.GSMALARM_330, null, null, CAction.DEVICE_CONDITION, "88*");
            addActionSms(DeviceModel.GSMALARM_340, null, null, CAction.DEVICE_CONDITION, "88*");
            addActionSms(DeviceModel.GSMALARM_420, null, null, CAction.DEVICE_CONDITION, "88*");
            addActionSms(DeviceModel.GSMALARM_500, null, null, CAction.DEVICE_CONDITION, "88*");
            addActionSms(DeviceModel.GSMALARM_600, null, null, CAction.DEVICE_CONDITION, "88*");

            // Short and long status clicks combine several codes into one stored message per
            // model. For example, GSMALARM_340's short click is "77* 99*", while GSMALARM_330's is
            // just "77*".
            addActionSms(DeviceModel.GSMALARM_220, CType.STATUS, null, CAction.STATUS_SHORT_CLICK, "77* 99* 90*");
            addActionSms(DeviceModel.GSMALARM_330, CType.STATUS, null, CAction.STATUS_SHORT_CLICK, "77*");
            addActionSms(DeviceModel.GSMALARM_340, CType.STATUS, null, CAction.STATUS_SHORT_CLICK, "77* 99*");
            addActionSms(DeviceModel.GSMALARM_420, CType.STATUS, null, CAction.STATUS_SHORT_CLICK, "99*");
            addActionSms(DeviceModel.GSMALARM_500, CType.STATUS, null, CAction.STATUS_SHORT_CLICK, "77* 99*");
            addActionSms(DeviceModel.GSMALARM_600, CType.STATUS, null, CAction.STATUS_SHORT_CLICK, "77* 99*");

            addActionSms(DeviceModel.GSMALARM_220, CType.STATUS, null, CAction.STATUS_LONG_CLICK, "88* 99*");
            addActionSms(DeviceModel.GSMALARM_330, CType.STATUS, null, CAction.STATUS_LONG_CLICK, "88*");
            addActionSms(DeviceModel.GSMALARM_340, CType.STATUS, null, CAction.STATUS_LONG_CLICK, "88* 99*");
            addActionSms(DeviceModel.GSMALARM_420, CType.STATUS, null, CAction.STATUS_LONG_CLICK, "88*");
            addActionSms(DeviceModel.GSMALARM_500, CType.STATUS, null, CAction.STATUS_LONG_CLICK, "88* 99*");
            addActionSms(DeviceModel.GSMALARM_600, CType.STATUS, null, CAction.STATUS_LONG_CLICK, "88* 99*");

            // Output on/off rows: C1 and C2 cover all six models, C3 leaves out GSMALARM_330, C4
            // also leaves out GSMALARM_420, and C5 covers only GSMALARM_220 and GSMALARM_600.
            addActionSms(DeviceModel.GSMALARM_220, CType.CONTROL, CConnectionName.C1, CAction.ON, "11*");
            addActionSms(DeviceModel.GSMALARM_330, CType.CONTROL, CConnectionName.C1, CAction.ON, "11*");
            addActionSms(DeviceModel.GSMALARM_340, CType.CONTROL, CConnectionName.C1, CAction.ON, "11*");
            addActionSms(DeviceModel.GSMALARM_420, CType.CONTROL, CConnectionName.C1, CAction.ON, "11*");
            addActionSms(DeviceModel.GSMALARM_500, CType.CONTROL, CConnectionName.C1, CAction.ON, "11*");
            addActionSms(DeviceModel.GSMALARM_600, CType.CONTROL, CConnectionName.C1, CAction.ON, "11*");

            addActionSms(DeviceModel.GSMALARM_220, CType.CONTROL, CConnectionName.C1, CAction.OFF, "10*");
            addActionSms(DeviceModel.GSMALARM_330, CType.CONTROL, CConnectionName.C1, CAction.OFF, "10*");
            addActionSms(DeviceModel.GSMALARM_340, CType.CONTROL, CConnectionName.C1, CAction.OFF, "10*");
            addActionSms(DeviceModel.GSMALARM_420, CType.CONTROL, CConnectionName.C1, CAction.OFF, "10*");
            addActionSms(DeviceModel.GSMALARM_500, CType.CONTROL, CConnectionName.C1, CAction.OFF, "10*");
            addActionSms(DeviceModel.GSMALARM_600, CType.CONTROL, CConnectionName.C1, CAction.OFF, "10*");

            addActionSms(DeviceModel.GSMALARM_220, CType.CONTROL, CConnectionName.C2, CAction.ON, "22*");
            addActionSms(DeviceModel.GSMALARM_330, CType.CONTROL, CConnectionName.C2, CAction.ON, "22*");
            addActionSms(DeviceModel.GSMALARM_340, CType.CONTROL, CConnectionName.C2, CAction.ON, "22*");
            addActionSms(DeviceModel.GSMALARM_420, CType.CONTROL, CConnectionName.C2, CAction.ON, "22*");
            addActionSms(DeviceModel.GSMALARM_500, CType.CONTROL, CConnectionName.C2, CAction.ON, "22*");
            addActionSms(DeviceModel.GSMALARM_600, CType.CONTROL, CConnectionName.C2, CAction.ON, "22*");

            addActionSms(DeviceModel.GSMALARM_220, CType.CONTROL, CConnectionName.C2, CAction.OFF, "20*");
            addActionSms(DeviceModel.GSMALARM_330, CType.CONTROL, CConnectionName.C2, CAction.OFF, "20*");
            addActionSms(DeviceModel.GSMALARM_340, CType.CONTROL, CConnectionName.C2, CAction.OFF, "20*");
            addActionSms(DeviceModel.GSMALARM_420, CType.CONTROL, CConnectionName.C2, CAction.OFF, "20*");
            addActionSms(DeviceModel.GSMALARM_500, CType.CONTROL, CConnectionName.C2, CAction.OFF, "20*");
            addActionSms(DeviceModel.GSMALARM_600, CType.CONTROL, CConnectionName.C2, CAction.OFF, "20*");

            addActionSms(DeviceModel.GSMALARM_220, CType.CONTROL, CConnectionName.C3, CAction.ON, "33*");
            addActionSms(DeviceModel.GSMALARM_340, CType.CONTROL, CConnectionName.C3, CAction.ON, "33*");
            addActionSms(DeviceModel.GSMALARM_420, CType.CONTROL, CConnectionName.C3, CAction.ON, "33*");
            addActionSms(DeviceModel.GSMALARM_500, CType.CONTROL, CConnectionName.C3, CAction.ON, "33*");
            addActionSms(DeviceModel.GSMALARM_600, CType.CONTROL, CConnectionName.C3, CAction.ON, "33*");

            addActionSms(DeviceModel.GSMALARM_220, CType.CONTROL, CConnectionName.C3, CAction.OFF, "30*");
            addActionSms(DeviceModel.GSMALARM_340, CType.CONTROL, CConnectionName.C3, CAction.OFF, "30*");
            addActionSms(DeviceModel.GSMALARM_420, CType.CONTROL, CConnectionName.C3, CAction.OFF, "30*");
            addActionSms(DeviceModel.GSMALARM_500, CType.CONTROL, CConnectionName.C3, CAction.OFF, "30*");
            addActionSms(DeviceModel.GSMALARM_600, CType.CONTROL, CConnectionName.C3, CAction.OFF, "30*");

            addActionSms(DeviceModel.GSMALARM_220, CType.CONTROL, CConnectionName.C4, CAction.ON, "44*");
            addActionSms(DeviceModel.GSMALARM_340, CType.CONTROL, CConnectionName.C4, CAction.ON, "44*");
            addActionSms(DeviceModel.GSMALARM_500, CType.CONTROL, CConnectionName.C4, CAction.ON, "44*");
            addActionSms(DeviceModel.GSMALARM_600, CType.CONTROL, CConnectionName.C4, CAction.ON, "44*");

            addActionSms(DeviceModel.GSMALARM_220, CType.CONTROL, CConnectionName.C4, CAction.OFF, "40*");
            addActionSms(DeviceModel.GSMALARM_340, CType.CONTROL, CConnectionName.C4, CAction.OFF, "40*");
            addActionSms(DeviceModel.GSMALARM_500, CType.CONTROL, CConnectionName.C4, CAction.OFF, "40*");
            addActionSms(DeviceModel.GSMALARM_600, CType.CONTROL, CConnectionName.C4, CAction.OFF, "40*");

            addActionSms(DeviceModel.GSMALARM_220, CType.CONTROL, CConnectionName.C5, CAction.ON, "55*");
            addActionSms(DeviceModel.GSMALARM_600, CType.CONTROL, CConnectionName.C5, CAction.ON, "55*");

            addActionSms(DeviceModel.GSMALARM_220, CType.CONTROL, CConnectionName.C5, CAction.OFF, "50*");
            addActionSms(DeviceModel.GSMALARM_600, CType.CONTROL, CConnectionName.C5, CAction.OFF, "50*");

            addActionSms(DeviceModel.GSMALARM_600, CType.CONTROL, CConnectionName.C6, CAction.ON, "66*");
            addActionSms(DeviceModel.GSMALARM_600, CType.CONTROL, CConnectionName.C6, CAction.OFF, "60*");

            addActionSms(DeviceModel.GSMALARM_600, CType.CONTROL, CConnectionName.C7, CAction.ON, "17*");
            addActionSms(DeviceModel.GSMALARM_600, CType.CONTROL, CConnectionName.C7, CAction.OFF, "07*");

            addActionSms(DeviceModel.GSMALARM_600, CType.CONTROL, CConnectionName.C8, CAction.ON, "18*");
            addActionSms(DeviceModel.GSMALARM_600, CType.CONTROL, CConnectionName.C8, CAction.OFF, "08*");

            // Only GSMALARM_420 has a MICROPHONE OFF row, and its ON text joins two parts.
            addActionSms(DeviceModel.GSMALARM_220, CType.MICROPHONE, null, CAction.ON, "SK");
            addActionSms(DeviceModel.GSMALARM_420, CType.MICROPHONE, null, CAction.ON, "SK 66*");
            addActionSms(DeviceModel.GSMALARM_500, CType.MICROPHONE, null, CAction.ON, "SK");
            addActionSms(DeviceModel.GSMALARM_420, CType.MICROPHONE, null, CAction.OFF, "60");

            // Every model gets the same CPARAM config request; only GSMALARM_600 also has a
            // second-part request, SPARAM.
            addActionSms(DeviceModel.GSMALARM_220, null, null, CAction.GET_DEVICE_CONFIG, "CPARAM");
            addActionSms(DeviceModel.GSMALARM_330, null, null, CAction.GET_DEVICE_CONFIG, "CPARAM");
            addActionSms(DeviceModel.GSMALARM_340, null, null, CAction.GET_DEVICE_CONFIG, "CPARAM");
            addActionSms(DeviceModel.GSMALARM_420, null, null, CAction.GET_DEVICE_CONFIG, "CPARAM");
            addActionSms(DeviceModel.GSMALARM_500, null, null, CAction.GET_DEVICE_CONFIG, "CPARAM");
            addActionSms(DeviceModel.GSMALARM_600, null, null, CAction.GET_DEVICE_CONFIG, "CPARAM");
            addActionSms(DeviceModel.GSMALARM_600, null, null, CAction.GET_DEVICE_CONFIG_SECOND_PART, "SPARAM");

            // The partition query exists only for the three models that have partition arming rows
            // above.
            addActionSms(DeviceModel.GSMALARM_220, null, null, CAction.GET_PARTIOTIONS, "RPARAM");
            addActionSms(DeviceModel.GSMALARM_500, null, null, CAction.GET_PARTIOTIONS, "RPARAM");
            addActionSms(DeviceModel.GSMALARM_600, null, null, CAction.GET_PARTIOTIONS, "RPARAM");

            // Rows go to the DAO one at a time in the order they were added, with
            // DB.instance(context) looked up on each pass. Whether a row that is already present
            // is skipped on a re-seed depends on that DAO's createIfNotExists.
            for (SmsCommand smsAction : smsCommandsList) {
                DB.instance(context).getSmsActionReDao().createIfNotExists(smsAction);
            }

            // The version is stored after the rows are inserted, so a seeding cut short runs again.
            SettingsUtils.setInt(context, DB_VERSION, 102);
        }
    }

    /**
     * True means seeding must run. A missing key gives true, a stored 101 gives true, and a stored
     * 102 gives false. The || short-circuits, so getInt is reached only when the key exists.
     */
    private boolean isDbUpdated(Context context) {
        return !SettingsUtils.isExist(context, DB_VERSION) ||
                SettingsUtils.getInt(context, DB_VERSION) != 102;
    }

    /**
     * Stores each text as "%s " plus the code, so "01* 77*" becomes "%s 01* 77*", with a format
     * placeholder and a space in front. A null text stays null instead of becoming "%s null",
     * though every call in this class passes a non-null text.
     */
    private void addActionSms(DeviceModel model, CType cType, CConnectionName connectionName,
                              CAction smsActionName, String smsText) {
        smsCommandsList.add(new SmsCommand(model, cType, connectionName, smsActionName, smsText != null ? "%s " + smsText : null));
    }

    /**
     * Writes a language only when none is saved under KEY_LANGUAGE, so a saved choice is never
     * overwritten here.
     */
    private void saveDefaultLocaleCodeToSettings(Context context) {
        if (!SettingsUtils.isExist(context, context.getResources().getString(R.string.KEY_LANGUAGE))) {
            // The default language is compared ignoring case: "lt" or "LT" gives LocaleCode.LT,
            // and anything else, such as "de" or "en", gives LocaleCode.EN.
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("lt"))
                SettingsUtils.setLanguage(context, LocaleCode.LT.toString());
            else
                SettingsUtils.setLanguage(context, LocaleCode.EN.toString());
        }
    }
}
