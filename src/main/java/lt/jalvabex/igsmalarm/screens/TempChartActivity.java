/*
 * Draws a temperature chart for one device over a date window, and lets the user change the
 * window, request new readings by SMS, export, import, clear and share the data. After the views
 * are bound, initData reads the sensor names, sets the window to the last 30 days (clipped to the
 * earliest stored reading) and draws the chart through loadChart. Three local broadcast receivers
 * are registered in onResume and removed in onPause. They redraw after new readings, share a
 * finished CSV export, and close the progress dialog and redraw after a CSV import. The fields
 * dateFrom and dateTo are shared by the chart, the period picker and the export file names, so
 * initFilterDates must run before any of those.
 */
package lt.jalvabex.igsmalarm.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.RelativeLayout;
import android.widget.Toast;

import ar.com.daidalos.afiledialog.FileChooserDialog;

import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.dao.GenericRawResults;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.chart.AverageTemperatureChart;
import lt.jalvabex.igsmalarm.chart.IDemoChart;
import lt.jalvabex.igsmalarm.db.DB;
import lt.jalvabex.igsmalarm.db.TempDataImport;
import lt.jalvabex.igsmalarm.dialogs.MessageDialog;
import lt.jalvabex.igsmalarm.domain.enums.MessageSeverity;
import lt.jalvabex.igsmalarm.tasks.ExportTemperaturesCSVTask;
import lt.jalvabex.igsmalarm.utils.BitmapUtils;
import lt.jalvabex.igsmalarm.utils.DeviceConfig;
import lt.jalvabex.igsmalarm.utils.L;
import lt.jalvabex.igsmalarm.utils.MediaUtils;
import lt.jalvabex.igsmalarm.utils.SmsRequestUtils;

import org.achartengine.GraphicalView;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@OptionsMenu(R.menu.temp_char_menu)
@EActivity(R.layout.activity_temp_chart)
public class TempChartActivity extends GsmAlarmActivity {

    private static final String TAG = TempChartActivity.class.getName();

    /**
     * The request code matched by onResultPickPeriod; the two keys below carry the window in
     * milliseconds both to the period picker and back from it.
     */
    public static final int REQUEST_PERIOD = 9001;
    public static final String KEY_PERIOD_FROM = "KEY_PERIOD_FROM";
    public static final String KEY_PERIOD_TO = "KEY_PERIOD_TO";

    /**
     * Extra keys read by the share and import receivers from their broadcast intents.
     */
    public static final String KEY_PATH_WITH_FILE_NAME = "KEY_PATH_WITH_FILE_NAME";
    public static final String KEY_IMPORT_SUCCESS = "KEY_IMPORT_SUCCESS";
    /**
     * Static, so it holds only the most recently shown dialog, and closeProgressDialog dismisses
     * that one.
     */
    private static ProgressDialog progressDialog;
    private GraphicalView graphicalView;
    /**
     * The filter window. dateTo keeps the instant the user chose and is rounded to the end of its
     * day only when charting.
     */
    private Calendar dateFrom, dateTo;

    /**
     * Sensor names are read when the activity starts, and again when new readings or a CSV import
     * arrive, so sensors that first appear then get their own series.
     */
    private List<String> temperaturesNames = null;

    /**
     * DeviceConfig id.
     */
    @Extra("DEVICE_ID")
    public int deviceId;

    @ViewById(R.id.tempChartRelativeLayout)
    public RelativeLayout tempChartLayout;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @AfterViews
    public void initData() {
        // The names are read only when still null, so a repeated call keeps a list that a receiver
        // has already refreshed.
        if (temperaturesNames == null) {
            temperaturesNames = collectTempNamesFromDB(this, deviceId);
        }
        // The dates are set before loadChart because the chart reads dateFrom and dateTo directly.
        initFilterDates();
        initActionBar();
        loadChart();
    }

    private void initFilterDates() {
        dateTo = Calendar.getInstance();

        dateFrom = Calendar.getInstance();
        // The start is clipped to the earliest stored reading. If that reading is 10 days old,
        // dateFrom becomes its time instead of 30 days back.
        dateFrom.add(Calendar.DAY_OF_MONTH, -30);
        if (dateFrom.getTimeInMillis() < getDb().getTemperaturesLowestDate(deviceId)) {
            dateFrom.setTimeInMillis(getDb().getTemperaturesLowestDate(deviceId));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        L.d(TAG, "onResume()");

        // Because registration lasts only while resumed, broadcasts sent while the activity is
        // paused are missed, and nothing here redraws the chart for them on return.
        lbmRegister(this, temperaturesUpdatedReceiver, "lt.jalvabex.igsmalarm.ACTIVITIES_UPDATED");
        lbmRegister(this, csvFileReadyToShareReceiver, "lt.jalvabex.igsmalarm.ACTION_CSV_FILE_READY_TO_SHARE");
        lbmRegister(this, csvFileImportFinishedReceiver, "lt.jalvabex.igsmalarm.ACTION_CSV_IMPORT_FINISHED");

    }

    @Override
    protected void onPause() {
        super.onPause();
        L.d(TAG, "onPause()");

        lbmUnregister(this, temperaturesUpdatedReceiver);
        lbmUnregister(this, csvFileReadyToShareReceiver);
        lbmUnregister(this, csvFileImportFinishedReceiver);

    }

    private final BroadcastReceiver temperaturesUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            L.d(TAG, "temperaturesUpdatedReceiver");
            temperaturesNames = collectTempNamesFromDB(TempChartActivity.this, deviceId);
            loadChart();

        }
    };

    private final BroadcastReceiver csvFileReadyToShareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            L.d(TAG, "csvFileReadyToShareReceiver");
            String pathWithFileName = intent.getStringExtra(KEY_PATH_WITH_FILE_NAME);
            // A missing or empty path is ignored, and no share chooser opens.
            if (!TextUtils.isEmpty(pathWithFileName)) {

                shareCsvFile(new File(pathWithFileName));
            }

        }
    };

    private final BroadcastReceiver csvFileImportFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            L.d(TAG, "csvFileImportFinishedReceiver");
            // The dialog is dismissed before either outcome is handled, so a failed import does
            // not leave it spinning.
            closeProgressDialog();

            // A missing extra counts as a failure and shows the warning dialog.
            boolean importSuccess = intent.getBooleanExtra(KEY_IMPORT_SUCCESS, false);
            if(!importSuccess) {
                new MessageDialog().showMessageDialog(context, MessageSeverity.WARNING, getString(R.string.dialog_siren_on_titile),getString(R.string.temp_chart_message_error_occured_importing));
            } else {
                // Refresh min date range
                initFilterDates();
                // The names are read again because the imported file may add sensors. Note that
                // initFilterDates also resets the window to the default 30 days, so a period the
                // user picked earlier is dropped.
                temperaturesNames = collectTempNamesFromDB(TempChartActivity.this, deviceId);
                loadChart();
            }
        }
    };

    @UiThread
    public void showProgressDialog(int messageResId) {
        String message = getString(messageResId);
        // The dialog is indeterminate and cancelable, with no title and no cancel listener.
        progressDialog = ProgressDialog.show(this, null, message, true, true, null);
    }

    @UiThread
    public void closeProgressDialog() {
        // Null until the first show, so closing before any dialog appeared does nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @UiThread
    public void loadChart() {
        showProgressDialog(R.string.chart_loading);
        // A one-element array; only index 0 is used below.
        IDemoChart[] charts = new IDemoChart[] { new AverageTemperatureChart() };
        Calendar tempDateTo =Calendar.getInstance();
        // The end bound is moved to the end of the selected day so readings taken later on that
        // day are inside the range. dateTo itself is left unchanged.
        tempDateTo.setTimeInMillis(roundUntilDays(dateTo.getTimeInMillis()));
        // The name list is passed so that each sensor name can get its own series; an empty list
        // from a failed query leaves the chart without series.
        graphicalView = charts[0].execute(this, deviceId, dateFrom, tempDateTo, temperaturesNames);
        graphicalView.setBackgroundColor(getResources().getColor(android.R.color.white));

        // The old views are removed first so that the layout only ever holds one chart.
        tempChartLayout.removeAllViews();
        tempChartLayout.addView(graphicalView);
        closeProgressDialog();
    }

    @OptionsItem(R.id.action_filter)
    public void onClickMenuFilter() {
        startPeriodActivityForResult();
    }

    @OptionsItem(R.id.action_refresh)
    public void onClickMenuRefreshTemperatures() {
        // This only sends the SMS request. New readings reach the chart later through the
        // ACTIVITIES_UPDATED broadcast and temperaturesUpdatedReceiver.
        SmsRequestUtils.requestTemperatures(this, deviceId);
        showSmsProcessingDialog();
        MediaUtils.playClickSound(this);
    }

    @OnActivityResult(REQUEST_PERIOD)
    public void onResultPickPeriod(int resultCode, Intent data) {
        // Any result other than cancel is accepted. A missing extra yields -1, which sets the
        // calendar to one millisecond before the epoch.
        if (resultCode != RESULT_CANCELED) {
            long dateFrom = data.getLongExtra(KEY_PERIOD_FROM, -1);
            long dateTo = data.getLongExtra(KEY_PERIOD_TO, -1);
            this.dateFrom.setTimeInMillis(dateFrom);
            this.dateTo.setTimeInMillis(dateTo);
            loadChart();
        }
    }
    /**
     * The last second (23:59:59) of the day that millis falls in.
     */
    private long roundUntilDays(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // Milliseconds are set to zero, so the bound stops at 23:59:59.000 in the default time
        // zone. For example, 14:20:05.123 becomes 23:59:59.000 on the same day.
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        return calendar.getTimeInMillis();
    }

    private void startPeriodActivityForResult() {
        Intent periodIntent = new Intent(this, PeriodActivity_.class);
        // The same "DEVICE_ID" key as the @Extra above; the current window is sent so the picker
        // opens with it.
        periodIntent.putExtra("DEVICE_ID", deviceId);
        periodIntent.putExtra(KEY_PERIOD_FROM, dateFrom.getTimeInMillis());
        periodIntent.putExtra(KEY_PERIOD_TO, dateTo.getTimeInMillis());
        startActivityForResult(periodIntent, REQUEST_PERIOD);
    }

    @OptionsItem(R.id.action_save)
    public void onClickMenuBackup() {
        // The export goes to the external storage root, with a file name built from the current
        // window.
        File exportDir = Environment.getExternalStorageDirectory();
        String fileName = createFileNameWithDatePeriod("Temp_", ".csv");
        new ExportTemperaturesCSVTask(this, deviceId, exportDir, fileName, dateFrom, dateTo).execute();
    }

    private String createFileNameWithDatePeriod(String fileNamePrefix, String fileNameSuffix) {
        // The end date drops its year when both dates fall in the same year, giving names shaped
        // like Temp_yyyy.MM.dd-MM.dd.csv.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
        String tempDateFrom = dateFormat.format(dateFrom.getTime());
        String tempDateTo = dateFormat.format(dateTo.getTime());
        if (dateFrom.get(Calendar.YEAR) == dateTo.get(Calendar.YEAR)){
            // Cutting at index 5 removes the four-digit year and its dot from the "yyyy.MM.dd"
            // text.
            tempDateTo = tempDateTo.substring(5, tempDateTo.length());
        }
        String fileName = fileNamePrefix + tempDateFrom + "-" + tempDateTo + fileNameSuffix;
        return fileName;
    }

    @OptionsItem(R.id.action_restore)
    public void onClickMenuRestoreData() {
        FileChooserDialog dialog = new FileChooserDialog(this);
        dialog.addListener(onCsvFileSelectedListener);
        // The filter is a regular expression matched against file names.
        dialog.setFilter(".*csv"); // Only .csv files and folders
        dialog.setShowOnlySelectable(true);
        dialog.setTitle("Select file to import");
        dialog.show();


    }

    @OptionsItem(R.id.action_share_data)
    public void onClickMenuShareData() {
        File exportDir = Environment.getExternalStorageDirectory();
        String fileName = createFileNameWithDatePeriod("Temp_", ".csv");
        // The extra true argument marks this export for sharing. The file is then sent on when
        // csvFileReadyToShareReceiver gets its broadcast with the path.
        new ExportTemperaturesCSVTask(this, deviceId, exportDir, fileName,true, dateFrom, dateTo).execute();

    }

    @OptionsItem(R.id.action_share_image)
    public void onClickMenuShareImage() {
        // The chart currently drawn is saved as a JPEG, and the returned path is shared directly.
        String pathToImage = saveImageToExternalStorage();
        shareImage(new File(pathToImage));
    }

    private FileChooserDialog.OnFileSelectedListener onCsvFileSelectedListener = new FileChooserDialog.OnFileSelectedListener() {
        public void onFileSelected(Dialog source, File folder, String name) {

        }

        public void onFileSelected(Dialog source, final File file) {
            source.hide();
            // This query covers every stored temperature, not just this device's readings. So the
            // append or override question appears whenever any device has data, and clearing here
            // removes only this device's rows.
            if (getDb().getTemperaturesDao().queryForAll().isEmpty()) {
                clearChartData();
                importCsvFileAndShowDialog(file);
            } else {
                showOverrideDataDialog(file);
            }
        }

        private void importCsvFileAndShowDialog(File file) {
            // The dialog stays up until csvFileImportFinishedReceiver closes it after the
            // background import reports back.
            showProgressDialog(R.string.chart_importing);
            importTempCsvFile(file);
        }

        private void showOverrideDataDialog(final File file) {

            AlertDialog.Builder builder = new AlertDialog.Builder(TempChartActivity.this);
            builder.setMessage(R.string.temp_chart_data_load_question)
                    .setPositiveButton(R.string.temp_chart_append, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Append keeps the existing rows and adds the file's readings to them.
                            importCsvFileAndShowDialog(file);
                        }
                    })
                    .setNegativeButton(R.string.temp_chart_ovveride, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Override deletes this device's readings on the UI thread before the
                            // background import starts, so the deletion is finished first.
                            clearChartData();
                            importCsvFileAndShowDialog(file);
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    };

    @OptionsItem(R.id.action_clear)
    public void onClickMenuClearChart() {
        showClearDataDialog();
    }

    private void showClearDataDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.temp_chart_clear_data_question)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // After deleting, the chart is redrawn with the same window and the same
                        // name list, so it shows no readings.
                        clearChartData();
                        loadChart();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void clearChartData() {
        DB db = getDb();
        // Only rows for this deviceId are deleted; other devices keep their readings.
        db.deleteTemperaturesByDeviceId(deviceId);
    }

    private void shareImage(File pathToImage) {
        // A file URI is attached as the stream, and the text ends with the bare file name cut from
        // that URI.
        Uri uriToImage = Uri.fromFile(pathToImage);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.temp_char_temperatures));
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.temp_char_to_view_temperatures) + subStringFileName(uriToImage));
        shareIntent.putExtra(Intent.EXTRA_STREAM, uriToImage);
        shareIntent.setType("image/jpeg");
        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.send_to)));
    }

    private String saveImageToExternalStorage() {
        String imageFileName = createFileNameWithDatePeriod("TempGraph_", ".jpg");
        // This depends on graphicalView having been built by loadChart. The path returned by
        // saveBitmap is what shareImage receives.
        return BitmapUtils.saveBitmap(graphicalView.toBitmap(), Environment.getExternalStorageDirectory().toString(), imageFileName, Bitmap.CompressFormat.JPEG);
    }

    private void shareCsvFile(File pathWithFileName) {
        // Any progress dialog still showing is dismissed before the share chooser opens.
        closeProgressDialog();
        Uri uriToCsv = Uri.fromFile(pathWithFileName);
        if (uriToCsv == null) {
            Toast.makeText(this, getString(R.string.error_creating_csv), Toast.LENGTH_LONG).show();
        } else {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Temperatures");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.temp_char_to_view_temperatures) + subStringFileName(uriToCsv));
            sharingIntent.putExtra(Intent.EXTRA_STREAM, uriToCsv);
            sharingIntent.setType("text/plain");
            startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.send_to)));
        }
    }

    @Background
    public void importTempCsvFile(File csvFile) {
        // Runs off the UI thread because of @Background. Nothing beyond the constructor is called
        // here, and the outcome arrives through the ACTION_CSV_IMPORT_FINISHED broadcast.
        new TempDataImport(this, csvFile, deviceId);
    }

    private String subStringFileName(Uri pathWithFileName) {
        String url = pathWithFileName.toString();
        int lastIndexOfSeparator = url.lastIndexOf(File.separator) + 1;
        if (lastIndexOfSeparator > -1) {
            url = url.substring(lastIndexOfSeparator, url.length());
        }
        return url;
    }

    private void initActionBar() {

        getSupportActionBar().setTitle(getString(R.string.graph_temperatures_gramp_title) );

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The action bar icon is loaded from the path that DeviceConfig stores for this device.
        getSupportActionBar().setIcon(BitmapUtils.getDrawable(this, DeviceConfig.getIconPath(this, deviceId)));
    }

    private List<String> collectTempNamesFromDB(Context context, int deviceId) {
        List<String> names;
        // DISTINCT returns one row per sensor name, and the name is in the first column of each
        // row.
        GenericRawResults<String[]> rawResults = DB.instance(context).getTemperaturesDao().queryRaw("SELECT DISTINCT name FROM temperature WHERE deviceId  = '"+deviceId+"'");
        try {
            names = new ArrayList<>();
            for (String[] row : rawResults.getResults()) {
                names.add(row[0]);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // On a query error the method returns an immutable empty list, so the chart is drawn
            // with no series.
            names = Collections.emptyList();
        }
        return names;
    }
}
