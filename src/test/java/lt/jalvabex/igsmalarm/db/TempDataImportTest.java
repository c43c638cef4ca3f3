/*
 * Tests of importing temperature readings from CSV files into a device's history. Each test writes
 * files to the cache directory, runs TempDataImport for a saved device, then reads every stored
 * reading back as sorted "name time degrees" strings. Successful and failed imports are reported
 * through a local broadcast carrying a boolean extra.
 */
package lt.jalvabex.igsmalarm.db;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lt.jalvabex.igsmalarm.AppTestCase;
import lt.jalvabex.igsmalarm.domain.Temperature;
import lt.jalvabex.igsmalarm.domain.enums.DeviceModel;
import lt.jalvabex.igsmalarm.domain.enums.DeviceWorkingMode;
import lt.jalvabex.igsmalarm.utils.BroadcastUtils;

import static lt.jalvabex.igsmalarm.AppTestSupport.addDevice;
import static lt.jalvabex.igsmalarm.AppTestSupport.context;
import static lt.jalvabex.igsmalarm.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;

public class TempDataImportTest extends AppTestCase {

    /**
     * The pattern uses the default locale read when the class loads.
     */
    private static final SimpleDateFormat SECONDS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    @Test
    public void aHeaderlessFileIsReadFromItsFirstRowShortNumbersAreNoTimesAndAnEmptyFileFails() throws Exception {
        int deviceId = addDevice("Home", "+37060000001", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        final List<Boolean> results = new ArrayList<>();
        // Collects each import's result in order; AppTestCase drops the broadcast manager instance
        // after the test.
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getBooleanExtra("KEY_IMPORT_SUCCESS", false));
            }
        }, new IntentFilter(BroadcastUtils.ACTION_CSV_IMPORT_FINISHED));

        new TempDataImport(context(), csv("a.csv", "Home,Kitchen,2024-05-01 10:00:00,21",
                "Home,Kitchen,999999999999,22", "Home,Kitchen,1714557600000,23"), deviceId);
        // A file with no rows must report failure.
        new TempDataImport(context(), csv("b.csv"), deviceId);
        // Delivers the queued broadcasts, so the results arrive as true and then false.
        idle();

        assertEquals(Arrays.asList(true, false), results);
        // The millisecond row is expected in the default time zone, formatted as the import stores
        // it.
        assertEquals(Arrays.asList("Kitchen 2024-05-01 10:00:00 21", "Kitchen " + SECONDS.format(new Date(1714557600000L)) + " 23"),
                readings(deviceId));
    }

    @Test
    public void aRowWithDegreesOrMillisecondsThatAreNoWholeNumberIsSkipped() throws Exception {
        int deviceId = addDevice("Home", "+37060000001", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);

        new TempDataImport(context(), csv("c.csv", "Home,Kitchen,2024-05-01 10:00:00,21.5",
                "Home,Kitchen,17145576000ms,23", "Home,Kitchen,2024-05-01 11:00:00,22"), deviceId);

        assertEquals(Arrays.asList("Kitchen 2024-05-01 11:00:00 22"), readings(deviceId));
    }

    private static File csv(String name, String... lines) throws IOException {
        File file = new File(context().getCacheDir(), name);
        try (FileWriter writer = new FileWriter(file)) {
            for (String line : lines) {
                writer.write(line + "\n");
            }
        }
        return file;
    }

    private static List<String> readings(int deviceId) {
        Calendar from = Calendar.getInstance();
        // Queries from the epoch up to now, so every imported reading is included.
        from.setTimeInMillis(0);
        List<String> readings = new ArrayList<>();
        for (Temperature t : DB.instance(context()).getTemperatures(deviceId, from, Calendar.getInstance())) {
            readings.add(t.getName() + " " + SECONDS.format(t.getTimeStamp()) + " " + t.getDegrees());
        }
        // Sorted so the assertions do not depend on the order the query returns.
        Collections.sort(readings);
        return readings;
    }
}
