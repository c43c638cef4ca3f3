/*
 * Drives SmsResponseParser.updateData with device reply texts and checks what it stores through
 * DeviceConfig and ControllerConfig. That covers outputs and their modes from configuration
 * replies, split detection and the partition request it sends, security and output statuses, and
 * temperatures. It also checks how getSmsImportance and getSmsType classify incoming texts before
 * and after an arm reply. A last test checks when CWorkingMode.isResponseRequired skips a reply,
 * based on the stored EParam. Every test makes fresh devices through the helpers at the end, all
 * with one phone number, so lastSentSms can be matched against a fixed prefix; tests that need
 * outputs start from the configuration reply in configured().
 */
package lt.jalvabex.igsmalarm.utils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lt.jalvabex.igsmalarm.AppTestCase;
import lt.jalvabex.igsmalarm.db.DB;
import lt.jalvabex.igsmalarm.domain.enums.CAction;
import lt.jalvabex.igsmalarm.domain.enums.CConnectionName;
import lt.jalvabex.igsmalarm.domain.enums.CStatus;
import lt.jalvabex.igsmalarm.domain.enums.CWorkingMode;
import lt.jalvabex.igsmalarm.domain.enums.DeviceModel;
import lt.jalvabex.igsmalarm.domain.enums.DeviceWorkingMode;
import lt.jalvabex.igsmalarm.domain.enums.SmsForwardOption;
import lt.jalvabex.igsmalarm.domain.enums.SmsImportance;

import static lt.jalvabex.igsmalarm.AppTestSupport.addDevice;
import static lt.jalvabex.igsmalarm.AppTestSupport.context;
import static lt.jalvabex.igsmalarm.AppTestSupport.lastSentSms;
import static lt.jalvabex.igsmalarm.utils.SmsResponseParser.getSmsImportance;
import static lt.jalvabex.igsmalarm.utils.SmsResponseParser.getSmsType;
import static lt.jalvabex.igsmalarm.utils.SmsResponseParser.updateData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The reply formats the parser accepts and the rules it applies to them. */
public class SmsResponseParserTest extends AppTestCase {

    /**
     * Shared by every device made here, so each expected outgoing SMS starts with this number and
     * ": ".
     */
    private static final String PHONE = "+37060000001";

    @Test
    public void aConfigurationReplyCreatesOutputsAndCountsOnlyThoseThatReportAStatus() {
        int id = device(DeviceModel.GSMALARM_500);

        // Three outputs and the A and B lines arrive in one reply. Gate is created but is left out
        // of the visible list and of the status count, so the count is 2 (Boiler and Siren), not
        // 3.
        updateData(context(), id, "C01:M01T000 Boiler,\nC2:M02T010 Gate,\nC3:M06T005 Siren,\nA:E05,B:10P00T30");

        // Security comes first in both lists, although the reply names no such output.
        assertEquals(Arrays.asList("Security", "Boiler", "Siren"), names(id, true));
        assertEquals(Arrays.asList("Security", "Boiler", "Gate", "Siren"), names(id, false));
        int boiler = DeviceConfig.getControllerIdByConnectionName(context(), id, CConnectionName.C1);
        assertEquals(CWorkingMode.M01, ControllerConfig.getWorkingMode(context(), id, boiler));
        // T005 in Siren's line is read as a working duration of 5.
        assertEquals(5, ControllerConfig.getWorkingDuration(context(), id, DeviceConfig.getControllerIdByConnectionName(context(), id, CConnectionName.C3)));
        assertEquals(2, DeviceConfig.getControllerStatusesCountInResponseSMS(context(), id));
        // A:E05 stores 5 as the EParam. B:10P00T30 leaves the device unsplit, so sync finishes on
        // this one reply.
        assertEquals(5, DeviceConfig.getEParam(context(), id));
        assertFalse(DeviceConfig.isSplited(context(), id));
        assertTrue(DeviceConfig.hasDeviceConfigSyncFinished(context(), id));

        // On the 340 model a similar reply also adds a Local security row after Security, and only
        // one of Door and Light is counted as reporting a status.
        int local = device(DeviceModel.GSMALARM_340);
        updateData(context(), local, "C1:M00T000 Door,\nC2:M01T000 Light,\nA:E21,B:10P00T30");
        assertEquals(Arrays.asList("Security", "Local security", "Door", "Light"), names(local, false));
        assertEquals(1, DeviceConfig.getControllerStatusesCountInResponseSMS(context(), local));
    }

    @Test
    public void splitDevicesAreDetectedFromTheConfigurationOrTheSecondPartAndAskForPartitions() {
        // Each of these B values marks the device split, including the one with no P in it. Each
        // time, the parser sends the partition request to the device and leaves sync unfinished.
        for (String split : new String[]{"20P01T30", "20P41T30", "2001T30"}) {
            int id = device(DeviceModel.GSMALARM_500);
            updateData(context(), id, "C1:M01T000 Boiler,\nA:E21,B:" + split);
            assertTrue(split, DeviceConfig.isSplited(context(), id));
            assertEquals(PHONE + ": AAAAAAAA RPARAM", lastSentSms());
            assertFalse(DeviceConfig.hasDeviceConfigSyncFinished(context(), id));
        }

        // The 600 model does not finish sync on the configuration reply alone. The split state
        // comes in a second reply starting with S01, which here marks the device split and sends
        // the same request.
        int gsm600 = device(DeviceModel.GSMALARM_600);
        updateData(context(), gsm600, "C1:M01T000 Boiler,\nA:E21,B:10P00T30");
        assertFalse(DeviceConfig.hasDeviceConfigSyncFinished(context(), gsm600));
        updateData(context(), gsm600, "S01:30P02");
        assertTrue(DeviceConfig.isSplited(context(), gsm600));
        assertEquals(PHONE + ": AAAAAAAA RPARAM", lastSentSms());

        // In the partition names reply, the parser puts All zones ahead of the names and only now
        // marks sync finished.
        updateData(context(), gsm600, "R01:Garage,\nR02:House,");
        assertEquals(Arrays.asList("All zones", "Garage", "House"), DeviceConfig.getPartitionsNames(context(), gsm600));
        assertTrue(DeviceConfig.hasDeviceConfigSyncFinished(context(), gsm600));
    }

    @Test
    public void alarmWordsAreAnAlarmOnlyWhileArmedAndTheTypeFollowsTheFirstKindOfContent() {
        // Until an arm reply is seen, alarm words give only a RESPONSE and a fault gives a
        // WARNING.
        int id = configured(DeviceModel.GSMALARM_500);

        assertEquals(SmsImportance.RESPONSE, getSmsImportance(context(), "ALARM: Zone 2", id));
        assertEquals(SmsImportance.WARNING, getSmsImportance(context(), "FAULT: battery", id));
        // getSmsType does not follow importance: here the fault maps to ALARM forwarding while the
        // alarm text maps to ALL.
        assertEquals(SmsForwardOption.ALARM, getSmsType(context(), "FAULT: battery", id));
        assertEquals(SmsForwardOption.ALL, getSmsType(context(), "ALARM: Zone 2", id));

        // After this reply the device counts as armed. Alarm words, zone activation and even
        // faults become ALARM, while an unknown caller stays a WARNING.
        updateData(context(), id, "System armed");
        assertEquals(SmsImportance.ALARM, getSmsImportance(context(), "ALARM: Zone 2", id));
        assertEquals(SmsImportance.ALARM, getSmsImportance(context(), "Zone 3 activated", id));
        assertEquals(SmsImportance.ALARM, getSmsImportance(context(), "FAULT: battery", id));
        assertEquals(SmsImportance.WARNING, getSmsImportance(context(), "Unknown caller +37069999999", id));
        // The type follows the first kind of content. A security line first gives SECURITY_STATUS
        // even with an output line after it, an output line first gives CONTROLLERS_STATUS, and a
        // temperature alone gives TEMPERATURES.
        assertEquals(SmsForwardOption.SECURITY_STATUS, getSmsType(context(), "System disarmed\nBoiler: ON", id));
        assertEquals(SmsForwardOption.CONTROLLERS_STATUS, getSmsType(context(), "Boiler: ON\nRoom: T=21C", id));
        assertEquals(SmsForwardOption.TEMPERATURES, getSmsType(context(), "Room: T=21C", id));

        // On the 420 model a zone line is an alarm only for some zone numbers: while armed,
        // ZONE(01) is an ALARM and ZONE(10) stays a RESPONSE.
        int gsm420 = configured(DeviceModel.GSMALARM_420);
        updateData(context(), gsm420, "System armed");
        assertEquals(SmsImportance.ALARM, getSmsImportance(context(), "Kitchen:ZONE(01)", gsm420));
        assertEquals(SmsImportance.RESPONSE, getSmsImportance(context(), "Kitchen:ZONE(10)", gsm420));
    }

    @Test
    public void statusRepliesSetSecurityPerPartitionAndOutputsOnlyWhenTheLineCountFits() {
        // configured() gives two outputs that report a status, so an output status reply must have
        // two lines to be applied.
        int id = configured(DeviceModel.GSMALARM_500);
        int security = DeviceConfig.getSecurityControllerId(context(), id);
        // Split is set by hand here, so the status reply is read per partition: the line of the
        // current partition sets the single security row.
        DeviceConfig.setIsSplited(context(), id, true);

        // With partition 1 chosen, P1: ARMED STAY MODE gives ON_STAY. With partition 2 chosen, the
        // same text gives OFF from the P2 line.
        DeviceConfig.setCurrentPartitionNumber(context(), id, 1);
        updateData(context(), id, "P1: ARMED STAY MODE\nP2: DISARMED");
        assertEquals(CStatus.ON_STAY, ControllerConfig.getStatus(context(), id, security));
        DeviceConfig.setCurrentPartitionNumber(context(), id, 2);
        updateData(context(), id, "P1: ARMED STAY MODE\nP2: DISARMED");
        assertEquals(CStatus.OFF, ControllerConfig.getStatus(context(), id, security));

        int boiler = DeviceConfig.getControllerIdByConnectionName(context(), id, CConnectionName.C1);
        // One line against the two expected leaves Boiler at NA. The next reply has two lines, so
        // it is applied and Boiler's TAIP gives ON.
        updateData(context(), id, "Boiler: ON");
        assertEquals(CStatus.NA, ControllerConfig.getStatus(context(), id, boiler));
        updateData(context(), id, "Boiler: TAIP\nSiren: NE");
        assertEquals(CStatus.ON, ControllerConfig.getStatus(context(), id, boiler));
    }

    @Test
    public void aStatusOfThreePartitionsSetsTheChosenOne() {
        int id = configured(DeviceModel.GSMALARM_500);
        DeviceConfig.setIsSplited(context(), id, true);
        DeviceConfig.setCurrentPartitionNumber(context(), id, 3);

        // The third line, ARMED, belongs to the chosen partition, so security becomes plain ON
        // rather than ON_STAY.
        updateData(context(), id, "P1: DISARMED\nP2: DISARMED\nP3: ARMED");

        assertEquals(CStatus.ON, ControllerConfig.getStatus(context(), id, DeviceConfig.getSecurityControllerId(context(), id)));
    }

    @Test
    public void anArmReplyDatesTheSecurityRowAsADisarmReplyDoes() {
        int id = configured(DeviceModel.GSMALARM_500);

        // Only the arm reply is sent, so any date found can only have come from it.
        updateData(context(), id, "System armed");

        assertNotNull(ControllerConfig.getLastEventDate(context(), id, DeviceConfig.getSecurityControllerId(context(), id)));
    }

    @Test
    public void temperatureRepliesMergeByNameAndMarkFailedSensors() {
        int id = configured(DeviceModel.GSMALARM_500);

        // Room is reported twice and is merged by name to its later value, 22, keeping its first
        // place in the list. Cellar's err is stored as 999.
        updateData(context(), id, "Room: T=21C\nOutside: T=-5C\nCellar: T=errC");
        updateData(context(), id, "Room: T=22C");

        assertEquals(Arrays.asList("Room#22", "Outside#-5", "Cellar#999"), DeviceConfig.getTemperaturesList(context(), id));
        // There are four rows although the list shows three names, so the table stores more rows
        // than the merged list shows.
        assertEquals(4, DB.instance(context()).getTemperaturesDao().countOf());
    }

    @Test
    public void onlyActionsStartingWithOnOrOffAreSkippedByAZeroEParamDigit() {
        int id = configured(DeviceModel.GSMALARM_500);
        int security = DeviceConfig.getSecurityControllerId(context(), id);

        // With EParam 5, the ON actions need no reply but OFF_PARTITION_1 and the status action
        // do. With 20, ON_PARTITION_1 needs one and OFF_PARTITION_1_AND_2 does not. This fits a
        // zero tens digit (05) skipping ON actions and a zero ones digit (20) skipping OFF
        // actions.
        DeviceConfig.setEParam(context(), id, 5);
        assertFalse(CWorkingMode.isResponseRequired(context(), id, security, CAction.ON));
        assertFalse(CWorkingMode.isResponseRequired(context(), id, security, CAction.ON_PARTITION_1));
        assertTrue(CWorkingMode.isResponseRequired(context(), id, security, CAction.OFF_PARTITION_1));
        assertTrue(CWorkingMode.isResponseRequired(context(), id, security, CAction.STATUS_LONG_CLICK));

        DeviceConfig.setEParam(context(), id, 20);
        assertTrue(CWorkingMode.isResponseRequired(context(), id, security, CAction.ON_PARTITION_1));
        assertFalse(CWorkingMode.isResponseRequired(context(), id, security, CAction.OFF_PARTITION_1_AND_2));
    }

    /**
     * Each call adds another device under the shared phone number and returns its id.
     */
    private static int device(DeviceModel model) {
        return addDevice("Summer house", PHONE, model, DeviceWorkingMode.SECURITY);
    }

    /**
     * Gives two outputs, Boiler on C1 and Siren on C2, with EParam 21 and no split; later tests
     * build on this state.
     */
    private static int configured(DeviceModel model) {
        int id = device(model);
        updateData(context(), id, "C1:M01T000 Boiler,\nC2:M06T005 Siren,\nA:E21,B:10P00T30");
        return id;
    }

    /**
     * Lists names in the order getControllersIdsByDeviceId returns the ids, with hidden outputs
     * included when visibleOnly is false.
     */
    private static List<String> names(int deviceId, boolean visibleOnly) {
        List<String> names = new ArrayList<>();
        for (int controllerId : DeviceConfig.getControllersIdsByDeviceId(context(), deviceId, visibleOnly)) {
            names.add(ControllerConfig.getName(context(), deviceId, controllerId));
        }
        return names;
    }
}
