/*
 * Checks the temperature features, from the action bar's temperature box to the chart screen.
 * Readings come from database rows created directly and from simulated SMS replies. The box's
 * drop-down picks the default sensor, opens the chart or requests a refresh, and the chart's menu
 * filters, saves, shares, restores and clears readings. Setup mounts emulated external storage,
 * adds one device and stores three old readings; openChart then receives a fresh reply, so each
 * chart starts with readings from 40 and 3 days ago plus the reply's. Where a result does not
 * appear after a single idle, waitFor polls for it. Reader helpers turn the chart dataset,
 * database, CSV files and list rows into strings for compact asserts.
 */
package lt.jalvabex.igsmalarm.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.achartengine.GraphicalView;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileReader;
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
import java.util.TreeMap;
import java.util.concurrent.Callable;

import au.com.bytecode.opencsv.CSVReader;
import lt.jalvabex.igsmalarm.AppTestCase;
import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.adapters.TemperaturesSpinnerAdapter;
import lt.jalvabex.igsmalarm.db.DB;
import lt.jalvabex.igsmalarm.domain.Temperature;
import lt.jalvabex.igsmalarm.domain.enums.DeviceModel;
import lt.jalvabex.igsmalarm.domain.enums.DeviceWorkingMode;
import lt.jalvabex.igsmalarm.utils.DeviceConfig;

import static lt.jalvabex.igsmalarm.AppTestSupport.addDevice;
import static lt.jalvabex.igsmalarm.AppTestSupport.context;
import static lt.jalvabex.igsmalarm.AppTestSupport.follow;
import static lt.jalvabex.igsmalarm.AppTestSupport.idle;
import static lt.jalvabex.igsmalarm.AppTestSupport.lastSentSms;
import static lt.jalvabex.igsmalarm.AppTestSupport.receiveSms;
import static lt.jalvabex.igsmalarm.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TemperatureJobsTest extends AppTestCase {

    /**
     * Received SMS must come from this number to be matched to the device.
     */
    private static final String PHONE = "+37060000001";
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * SECONDS matches the CSV "Date Time" column and storedReadings. DAYS builds the dates in the
     * export file name.
     */
    private static final SimpleDateFormat SECONDS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private static final SimpleDateFormat DAYS = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());

    private int deviceId;
    /**
     * Emulated external storage root. Exports are written here and the file chooser lists it, so
     * tests that check the file count rely on it starting empty.
     */
    private File storage;

    @Before
    public void homeDeviceWithAnOldReading() {
        // External storage must report MEDIA_MOUNTED before any export, or the app would see no
        // writable storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storage = Environment.getExternalStorageDirectory();
        deviceId = addDevice("Home", PHONE, DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        // Kitchen 19 from 40 days ago lies outside the chart's default 30-day window and shows
        // only after filtering. Kitchen 20 and Outside -2 from 3 days ago set the baseline for the
        // arrows.
        reading(deviceId, "Kitchen", 19, 40);
        reading(deviceId, "Kitchen", 20, 3);
        reading(deviceId, "Outside", -2, 3);
    }

    @Test
    public void theActionBarShowsTheDefaultSensorAndItsSpinnerSetsTheDefaultAndRefreshes() {
        // The reply arrives before the app starts, so the box already shows Kitchen's latest
        // reading, 21.
        receiveSms(PHONE, "Kitchen: T=21C, Outside: T=-5C");
        ControllersActivity_ screen = startApp().get();
        View box = temperatureBox(screen);

        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals("21", shownTemperature(box));
        ListView rows = openTemperatures(box);
        // The four rows are the two sensors, the graph row and the last-update row.
        assertEquals(4, rows.getChildCount());
        // The arrows compare each sensor with its previous reading: Kitchen went from 20 to 21, so
        // up; Outside went from -2 to -5, so down.
        assertSensorRow(rows.getChildAt(0), "Kitchen: ", "21", R.drawable.arrow_up);
        assertSensorRow(rows.getChildAt(1), "Outside: ", "-5", R.drawable.arrow_down);
        assertEquals(context().getString(R.string.graph_temperatures_gramp_title), ((TextView) rows.getChildAt(2)).getText().toString());
        assertEquals(R.id.tempRefreshItemLastUpdateDate, rows.getChildAt(3).getId());

        // Row 1 stores Outside as the device's default sensor, and the box switches to -5.
        choose(box, 1);
        assertEquals("Outside", DeviceConfig.getDefaultTemperatureName(context(), deviceId));
        assertEquals("-5", shownTemperature(box));

        // Row 3, the last-update row, sends the refresh request SMS to the device.
        choose(box, 3);
        assertEquals(PHONE + ": AAAAAAAA 98*", lastSentSms());
    }

    @Test
    public void theGraphRowChartsEachSensorOverTheLast30DaysAndTheFilterReloadsIt() {
        TempChartActivity_ chart = openChart();

        // Only the last 30 days are charted: Kitchen 20 (3 days ago) then 21 (now). Kitchen 19 is
        // left out.
        assertEquals(Arrays.asList("Kitchen=[20, 21]", "Outside=[-2, -5]"), lines(chart));

        shadowOf(chart).clickMenuItem(R.id.action_filter);
        PeriodActivity_ period = follow(chart, PeriodActivity_.class).get();
        // Dates 40 to 39 days ago are set on PeriodActivity's pickers and confirmed with OK. The
        // result is then handed back by hand, because the test runner does not pass results
        // between activities itself.
        Calendar old = daysAgo(40);
        period.datePickerFrom.updateDate(old.get(Calendar.YEAR), old.get(Calendar.MONTH), old.get(Calendar.DAY_OF_MONTH));
        old = daysAgo(39);
        period.datePickerTo.updateDate(old.get(Calendar.YEAR), old.get(Calendar.MONTH), old.get(Calendar.DAY_OF_MONTH));
        click(period.getWindow().getDecorView(), context().getString(R.string.ok));
        returnResult(period, chart);

        // Only Kitchen 19 falls in that range; Outside keeps an empty line.
        assertEquals(Arrays.asList("Kitchen=[19]", "Outside=[]"), lines(chart));

        shadowOf(chart).clickMenuItem(R.id.action_refresh);
        idle();
        assertEquals(PHONE + ": AAAAAAAA 98*", lastSentSms());
    }

    @Test
    public void saveWritesThePeriodAsCsvAndShareDataSendsThatFile() throws Exception {
        TempChartActivity_ chart = openChart();

        shadowOf(chart).clickMenuItem(R.id.action_save);
        // Save reports its outcome through a toast, so the test polls until one appears.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        File csv = onlyFile(storage, "Temp_");
        Calendar from = daysAgo(30);
        // The end date drops its "yyyy." prefix (5 characters) when the start lies in the current
        // year, leaving "MM.dd"; otherwise the full date is kept.
        String to = DAYS.format(new Date()).substring(from.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR) ? 5 : 0);
        assertEquals("Temp_" + DAYS.format(from.getTime()) + "-" + to + ".csv", csv.getName());
        assertEquals(context().getString(R.string.export_temp_export_success) + csv.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        List<String[]> rows = readCsv(csv);
        assertEquals(Arrays.asList("Device Name", "Temperature Name", "Date Time", "Degrees"), Arrays.asList(rows.get(0)));
        // The data rows must equal the database readings from 30 days ago onward, compared as
        // sorted "sensor datetime degrees" strings, so the CSV dates use the SECONDS format.
        assertEquals(storedReadings(deviceId, daysAgo(30).getTimeInMillis()), csvReadings(rows.subList(1, rows.size())));

        // Deleting the saved file shows that share writes the CSV again; the final assert reads it
        // back with the same row count.
        csv.delete();
        shadowOf(chart).clickMenuItem(R.id.action_share_data);
        waitFor(() -> shadowOf(chart).peekNextStartedActivity() != null);

        Intent send = sharedIntent(chart);
        assertEquals("text/plain", send.getType());
        assertEquals(Uri.fromFile(csv), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(rows.size(), readCsv(csv).size());
    }

    @Test
    public void shareImageSendsTheChartAsAJpeg() {
        TempChartActivity_ chart = openChart();

        // Unlike save, share image has started its chooser by the time the menu click returns, so
        // no waitFor is needed.
        shadowOf(chart).clickMenuItem(R.id.action_share_image);

        Intent send = sharedIntent(chart);
        File image = onlyFile(storage, "TempGraph_");
        assertTrue(image.getName().endsWith(".jpg") && image.length() > 0);
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.fromFile(image), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aPeriodWithNoReadingsExportsNothing() {
        TempChartActivity_ chart = openChart();
        // A result in the shape PeriodActivity returns, for a window 20 to 10 days ago that holds
        // no reading. It is delivered as the answer to the filter's request intent.
        Intent noReadings = new Intent()
                .putExtra(TempChartActivity.KEY_PERIOD_FROM, daysAgo(20).getTimeInMillis())
                .putExtra(TempChartActivity.KEY_PERIOD_TO, daysAgo(10).getTimeInMillis());
        shadowOf(chart).clickMenuItem(R.id.action_filter);
        shadowOf(chart).receiveResult(shadowOf(chart).getNextStartedActivity(), android.app.Activity.RESULT_OK, noReadings);
        idle();

        shadowOf(chart).clickMenuItem(R.id.action_save);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(context().getString(R.string.export_temp_export_failed), ShadowToast.getTextOfLatestToast());
        // A failed export must leave no file behind at all.
        assertEquals(0, storage.list().length);
    }

    @Test
    public void anExportWhoseFolderCannotBeMadeSaysItFailed() throws Exception {
        TempChartActivity_ chart = openChart();
        // A plain file named card is made the parent of the storage directory. No folder can be
        // created under a file, so the export has to fail.
        File file = new File(context().getCacheDir(), "card");
        file.createNewFile();
        ShadowEnvironment.setExternalStorageDirectory(new File(file, "sd").toPath());

        shadowOf(chart).clickMenuItem(R.id.action_save);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(context().getString(R.string.export_temp_export_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreAppendsACsvFileChosenInTheFileChooser() throws Exception {
        TempChartActivity_ chart = openChart();
        List<String> before = storedReadings(deviceId, 0);
        // The restore file mixes a formatted datetime, an unparseable "yesterday" and raw epoch
        // milliseconds. The expected readings include the first and third but not the second, so a
        // row whose date cannot be read is skipped.
        String at = SECONDS.format(daysAgo(2).getTime());
        long millis = daysAgo(1).getTimeInMillis();
        csv(new File(storage, "backup.csv"),
                "\"Device Name\",\"Temperature Name\",\"Date Time\",\"Degrees\"",
                "\"Home\",\"Kitchen\",\"" + at + "\",\"22\"",
                "\"Home\",\"Outside\",\"yesterday\",\"7\"",
                "\"Home\",\"Outside\",\"" + millis + "\",\"-1\"");
        // notes.txt must not be listed; the chooser shows only ".." and the CSV file.
        csv(new File(storage, "notes.txt"), "Home,Kitchen,2020-01-01 00:00:00,5");

        shadowOf(chart).clickMenuItem(R.id.action_restore);
        assertEquals(Arrays.asList("..", "backup.csv"), rowTexts(fileChooserList()));
        chooseFile("backup.csv");
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context().getString(R.string.temp_chart_data_load_question), shadowOf(question).getMessage().toString());
        // The positive answer keeps the existing readings and adds the file's rows; the negative
        // answer in a later test replaces them.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> lines(chart).get(0).contains("22"));

        List<String> expected = new ArrayList<>(before);
        expected.add("Kitchen " + at + " 22");
        expected.add("Outside " + SECONDS.format(new Date(millis)) + " -1");
        Collections.sort(expected);
        assertEquals(expected, storedReadings(deviceId, 0));
        // Points are in time order: Kitchen 20 (3 days ago), 22 (2 days ago), 21 (now); Outside -2
        // (3 days ago), -1 (1 day ago), -5 (now).
        assertEquals(Arrays.asList("Kitchen=[20, 22, 21]", "Outside=[-2, -1, -5]"), lines(chart));
    }

    @Test
    public void clearAsksFirstThenDeletesOnlyThisDevicesReadings() {
        // The second device's reading must survive this device's clear.
        int otherId = addDevice("Garage", "+37060000002", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        reading(otherId, "Garage", 4, 1);
        TempChartActivity_ chart = openChart();

        shadowOf(chart).clickMenuItem(R.id.action_clear);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context().getString(R.string.temp_chart_clear_data_question), shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative answer keeps all five readings: three from setup and two from openChart's
        // reply.
        assertEquals(5, storedReadings(deviceId, 0).size());

        shadowOf(chart).clickMenuItem(R.id.action_clear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(Collections.emptyList(), storedReadings(deviceId, 0));
        assertEquals(1, storedReadings(otherId, 0).size());
        // After clearing, each sensor still has a line, but with no points.
        assertEquals(Arrays.asList("Kitchen=[]", "Outside=[]"), lines(chart));
    }

    @Test
    public void anExportedFileRestoredOverTheReadingsGivesTheSameReadings() throws Exception {
        TempChartActivity_ chart = openChart();
        shadowOf(chart).clickMenuItem(R.id.action_save);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The snapshot matches the exported period, so it excludes Kitchen 19 from 40 days ago.
        List<String> exported = storedReadings(deviceId, daysAgo(30).getTimeInMillis());
        receiveSms(PHONE, "Kitchen: T=30C, Outside: T=-9C");
        // A reply that arrives while the chart is open is plotted at once.
        assertEquals(Arrays.asList("Kitchen=[20, 21, 30]", "Outside=[-2, -5, -9]"), lines(chart));

        shadowOf(chart).clickMenuItem(R.id.action_restore);
        chooseFile(onlyFile(storage, "Temp_").getName());
        // The negative answer replaces all stored readings with the file's. That drops the 30/-9
        // reply and also Kitchen 19, which the export did not contain, so the result equals the
        // snapshot.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !lines(chart).toString().contains("30"));

        assertEquals(exported, storedReadings(deviceId, 0));
    }

    @Test
    public void aPeriodEndingInTheAfternoonLeavesOutTheNextDaysReadings() {
        // The period ends at 15:00 ten days ago. Kitchen 25 at 20:00 that same day must still
        // show, while Kitchen 30 at 09:00 the next day must not, so the end bound covers the whole
        // end day and nothing after it.
        Calendar end = daysAgo(10);
        end.set(Calendar.HOUR_OF_DAY, 15);
        Calendar evening = (Calendar) end.clone();
        evening.set(Calendar.HOUR_OF_DAY, 20);
        Calendar nextMorning = (Calendar) end.clone();
        nextMorning.add(Calendar.DAY_OF_MONTH, 1);
        nextMorning.set(Calendar.HOUR_OF_DAY, 9);
        DB.instance(context()).getTemperaturesDao().create(new Temperature(deviceId, evening.getTime(), "Kitchen", 25));
        DB.instance(context()).getTemperaturesDao().create(new Temperature(deviceId, nextMorning.getTime(), "Kitchen", 30));
        TempChartActivity_ chart = openChart();

        shadowOf(chart).clickMenuItem(R.id.action_filter);
        shadowOf(chart).receiveResult(shadowOf(chart).getNextStartedActivity(), android.app.Activity.RESULT_OK, new Intent()
                .putExtra(TempChartActivity.KEY_PERIOD_FROM, daysAgo(11).getTimeInMillis())
                .putExtra(TempChartActivity.KEY_PERIOD_TO, end.getTimeInMillis()));
        idle();

        assertEquals(Arrays.asList("Kitchen=[25]", "Outside=[]"), lines(chart));
    }

    @Test
    public void aSensorThatFirstRepliesWhileTheChartIsOpenGetsItsLine() {
        TempChartActivity_ chart = openChart();

        // Attic has no earlier reading and must get a new line without the chart being reopened.
        receiveSms(PHONE, "Kitchen: T=22C, Outside: T=-4C, Attic: T=15C");

        assertTrue(lines(chart).toString(), lines(chart).contains("Attic=[15]"));
    }

    @Test
    public void newTemperaturesGiveTheSpinnerTheirRowCount() {
        // Entries use the "name#degrees" form. Three sensors plus the graph and last-update rows
        // give 5, and the graph row comes right after the sensors, at index 3.
        TemperaturesSpinnerAdapter adapter = new TemperaturesSpinnerAdapter(context(), deviceId, Arrays.asList("Kitchen#20"));

        adapter.setTemperatures(Arrays.asList("Kitchen#20", "Outside#-2", "Attic#15"));

        assertEquals(5, adapter.getCount());
        assertEquals(TemperaturesSpinnerAdapter.TEMP_ROW_TYPE_GRAPH, adapter.getItemViewType(3));
    }

    private static void reading(int deviceId, String name, int degrees, int daysAgo) {
        // The reading is stamped days before now, truncated to whole seconds by daysAgo.
        DB.instance(context()).getTemperaturesDao().create(new Temperature(deviceId, daysAgo(daysAgo).getTime(), name, degrees));
    }

    private static Calendar daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        // days * DAY is a long product, so it cannot overflow. Truncating to whole seconds lets a
        // timestamp survive the SECONDS format, which has no milliseconds, for example in the
        // export and restore round trip. A negative days gives a future time.
        calendar.setTimeInMillis((System.currentTimeMillis() - days * DAY) / 1000 * 1000);
        return calendar;
    }

    private static View temperatureBox(ControllersActivity_ screen) {
        return screen.getSupportActionBar().getCustomView().findViewById(R.id.actionBarTemperaturesFrameLayout);
    }

    private static String shownTemperature(View box) {
        return ((TextView) box.findViewById(R.id.actionBarDeviceTemperatureTextView)).getText().toString();
    }

    private static ListView openTemperatures(View box) {
        // Clicking the box opens the spinner's drop-down as a popup window, whose content view is
        // the row list.
        box.performClick();
        idle();
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Picks a row of the temperature drop-down. The drop-down's own item click goes through
     * ShadowAbsSpinner.setSelection(int), which calls onItemSelected once more than Android does.
     */
    private static void choose(View box, int position) {
        openTemperatures(box);
        ((Spinner) box.findViewById(R.id.actionBarTemperaturesSpinner)).setSelection(position, false);
        idle();
    }

    private static void assertSensorRow(View row, String name, String value, int arrowResId) {
        assertEquals(name, ((TextView) row.findViewById(R.id.actionBarSpinnerTempNameTextView)).getText().toString());
        assertEquals(value, ((TextView) row.findViewById(R.id.actionBarSpinnerTempValueTextView)).getText().toString());
        ImageView arrow = (ImageView) row.findViewById(R.id.actionBarSpinnerTempArrow);
        // getCreatedFromResId tells which drawable resource the arrow was loaded from.
        assertEquals(arrowResId, shadowOf(arrow.getDrawable()).getCreatedFromResId());
    }

    /** The chart screen as the user opens it: a temperature reply, then the graph row. */
    private TempChartActivity_ openChart() {
        receiveSms(PHONE, "Kitchen: T=21C, Outside: T=-5C");
        ControllersActivity_ screen = startApp().get();
        // Row 2 is the graph row, which starts the chart screen.
        choose(temperatureBox(screen), 2);
        TempChartActivity_ chart = follow(screen, TempChartActivity_.class).get();
        assertEquals(deviceId, chart.deviceId);
        return chart;
    }

    /** Each plotted line as "sensor=[degrees...]" in time order. */
    private static List<String> lines(TempChartActivity_ chart) {
        // The chart is the layout's first child. Its dataset field is private and is read by
        // reflection.
        GraphicalView view = (GraphicalView) chart.tempChartLayout.getChildAt(0);
        XYMultipleSeriesDataset dataset = ReflectionHelpers.getField(view, "dataset");
        List<String> lines = new ArrayList<>();
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            TimeSeries series = dataset.getSeriesAt(s);
            // Keying the points by their x value, the time, sorts them by time, so the values
            // print oldest first; y is truncated to int.
            TreeMap<Double, Integer> points = new TreeMap<>();
            for (int i = 0; i < series.getItemCount(); i++) {
                points.put(series.getX(i), (int) series.getY(i));
            }
            lines.add(series.getTitle() + "=" + points.values());
        }
        return lines;
    }

    private static void returnResult(android.app.Activity from, TempChartActivity_ to) {
        assertTrue(from.isFinishing());
        // The finishing activity's result code and intent are passed to the chart as the answer to
        // the request intent that started it.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    private static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Throws IndexOutOfBoundsException if no view shows the text; if several do, the first one
        // found is clicked.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static Intent sharedIntent(TempChartActivity_ chart) {
        // Sharing goes through a chooser that wraps the actual send intent.
        Intent chooser = shadowOf(chart).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private static ListView fileChooserList() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The file chooser's first content child is a container, and its second child is the file
        // list, so the test depends on that layout order.
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        return (ListView) content.getChildAt(1);
    }

    private static void chooseFile(String name) {
        ListView files = fileChooserList();
        // The position comes from the row texts and no row view is passed. A missing name gives
        // -1.
        int position = rowTexts(files).indexOf(name);
        files.performItemClick(null, position, position);
        idle();
    }

    private static List<String> rowTexts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return texts;
    }

    private static File onlyFile(File folder, String prefix) {
        File[] files = folder.listFiles((dir, name) -> name.startsWith(prefix));
        assertNotNull(files);
        // Exactly one matching file is expected, which also proves that nothing else with that
        // prefix was written.
        assertEquals(1, files.length);
        return files[0];
    }

    private static File csv(File file, String... lines) throws IOException {
        // FileWriter overwrites any existing file. Each line ends with "\n".
        try (FileWriter writer = new FileWriter(file)) {
            for (String line : lines) {
                writer.write(line + "\n");
            }
        }
        return file;
    }

    private static List<String[]> readCsv(File file) throws IOException {
        try (CSVReader reader = new CSVReader(new FileReader(file))) {
            return reader.readAll();
        }
    }

    /** The device's readings from the given time on, as "sensor yyyy-MM-dd HH:mm:ss degrees", sorted. */
    private static List<String> storedReadings(int deviceId, long from) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(from);
        // The end one day ahead takes in every reading up to now, including those just received.
        Calendar end = daysAgo(-1);
        List<String> readings = new ArrayList<>();
        for (Temperature t : DB.instance(context()).getTemperatures(deviceId, start, end)) {
            readings.add(t.getName() + " " + SECONDS.format(t.getTimeStamp()) + " " + t.getDegrees());
        }
        Collections.sort(readings);
        return readings;
    }

    private static List<String> csvReadings(List<String[]> rows) {
        List<String> readings = new ArrayList<>();
        for (String[] row : rows) {
            // Every exported row must name the "Home" device. The rest of the row is formatted
            // like storedReadings so the two lists can be compared.
            assertEquals("Home", row[0]);
            readings.add(row[1] + " " + row[2] + " " + row[3]);
        }
        Collections.sort(readings);
        return readings;
    }

    private static void waitFor(Callable<Boolean> done) {
        // Polls for up to 5 seconds, sleeping 10 ms and running queued main-looper work between
        // checks. It does not fail on timeout itself; the assert that follows does. An exception
        // thrown by the condition is rethrown as an AssertionError.
        long end = System.currentTimeMillis() + 5000;
        try {
            while (!done.call() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
                idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
