/*
 * Tests of the database layer against the command table seeded when the database is first opened.
 * They cover how seeding behaves when run again, how SMS templates are looked up by device model,
 * command type, output and action, and how an upgrade handles saved devices and controllers.
 * Devices and controllers are created through the app's own helpers, then read back through DB,
 * DeviceConfig and DevicesManager.
 */
package lt.jalvabex.igsmalarm.db;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import lt.jalvabex.igsmalarm.AppTestCase;
import lt.jalvabex.igsmalarm.domain.enums.CAction;
import lt.jalvabex.igsmalarm.domain.enums.CConnectionName;
import lt.jalvabex.igsmalarm.domain.enums.CType;
import lt.jalvabex.igsmalarm.domain.enums.CWorkingMode;
import lt.jalvabex.igsmalarm.domain.enums.DeviceModel;
import lt.jalvabex.igsmalarm.domain.enums.DeviceWorkingMode;
import lt.jalvabex.igsmalarm.utils.DeviceConfig;
import lt.jalvabex.igsmalarm.utils.DevicesManager;

import static lt.jalvabex.igsmalarm.AppTestSupport.addDevice;
import static lt.jalvabex.igsmalarm.AppTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class DataLayerTest extends AppTestCase {

    @Test
    public void theAppSeedsTheCommandTableOnce() {
        // The first DB.instance call opens and seeds the database, so this count holds the seeded
        // rows.
        long seeded = DB.instance(context()).getSmsActionReDao().countOf();

        // Running the seeding again must not add rows.
        new InitData(context());

        assertEquals(true, seeded > 0);
        assertEquals(seeded, DB.instance(context()).getSmsActionReDao().countOf());
    }

    @Test
    public void getSmsActionFindsTheSeededTemplateOfAModel() {
        DB db = DB.instance(context());

        // Templates start with a %s placeholder followed by the model's command code.
        assertEquals("%s 01*", db.getSmsAction(DeviceModel.GSMALARM_500, CType.SECURITY, null, CAction.ON).getSmsText());
        assertEquals("%s 55*", db.getSmsAction(DeviceModel.GSMALARM_420, CType.SECURITY, null, CAction.ON).getSmsText());
        assertEquals("%s 01* 99*", db.getSmsAction(DeviceModel.GSMALARM_340, CType.SECURITY_LOCAL, null, CAction.ON).getSmsText());
        // Null when the model has no such command: the 340 knows only the local security command.
        assertNull(db.getSmsAction(DeviceModel.GSMALARM_340, CType.SECURITY, null, CAction.ON));
    }

    @Test
    public void getSmsActionNarrowsControlCommandsByOutput() {
        DB db = DB.instance(context());

        assertEquals("%s 11*", db.getSmsAction(DeviceModel.GSMALARM_500, CType.CONTROL, CConnectionName.C1, CAction.ON).getSmsText());
        assertEquals("%s 22*", db.getSmsAction(DeviceModel.GSMALARM_500, CType.CONTROL, CConnectionName.C2, CAction.ON).getSmsText());
        // The 600's C6 switches like every other output: the doubled digit is ON.
        assertEquals("%s 66*", db.getSmsAction(DeviceModel.GSMALARM_600, CType.CONTROL, CConnectionName.C6, CAction.ON).getSmsText());
        // OFF is the output's digit followed by 0.
        assertEquals("%s 60*", db.getSmsAction(DeviceModel.GSMALARM_600, CType.CONTROL, CConnectionName.C6, CAction.OFF).getSmsText());
    }

    @Test
    public void anUpgradeKeepsDevicesAndControllersWithTheirIds() {
        int deleted = addDevice("Old", "+37060000001", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        int kept = addDevice("Kept", "+37060000002", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        DeviceConfig.createController(context(), deleted, "Gone", CConnectionName.C1, CWorkingMode.M01, 0);
        int controller = DeviceConfig.createController(context(), kept, "Boiler", CConnectionName.C2, CWorkingMode.M01, 0);
        // The device is deleted before the upgrade, so ids that are not contiguous must survive it
        // rather than be renumbered.
        DevicesManager.deleteDeviceById(context(), deleted);

        DB db = DB.instance(context());
        // onUpgrade is called directly on the open database with old version 101 and new version
        // 102.
        db.onUpgrade(db.getWritableDatabase(), db.getConnectionSource(), 101, 102);

        assertEquals(Collections.singletonList(kept), DevicesManager.getDevicesIds(context()));
        assertEquals(kept, (int) db.getDevicesByPhoneNumber("+37060000002").get(0).getId());
        assertEquals(Arrays.asList(controller), DeviceConfig.getControllersIdsByDeviceId(context(), kept, false));
        // The controller's stored device id must still point at the kept device.
        assertEquals(kept, db.getControllersReDao().queryForId(controller).getDeviceId());
    }
}
