/*
 * Exports a device's temperature readings between two dates to a CSV file on a background thread,
 * with a progress dialog shown meanwhile. doInBackground creates the folder if needed, loads the
 * readings, replaces any existing file and writes a header row and one row per reading.
 * onPostExecute closes the dialog and reports the result by toast. When sendNotif is set, it also
 * broadcasts the file path, or null on failure. The strings passed to execute are not used.
 */
package lt.jalvabex.igsmalarm.tasks;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.db.DB;
import lt.jalvabex.igsmalarm.db.TempCsvFileColumns;
import lt.jalvabex.igsmalarm.domain.Temperature;
import lt.jalvabex.igsmalarm.utils.BroadcastUtils;
import lt.jalvabex.igsmalarm.utils.DeviceConfig;
import lt.jalvabex.igsmalarm.utils.L;

public class ExportTemperaturesCSVTask extends AsyncTask<String, Void, Boolean> {
	private static final String TAG = ExportTemperaturesCSVTask.class.getName();
    /**
     * Used for the timestamp column, in the device's default locale.
     */
    private static final SimpleDateFormat EXPORT_TEIMESTAMP_SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

	private boolean sendNotif = false;
	private Context context;
	private int deviceId;
	private File exportDir;
	private File file = null;
	private String fileName;
	private ProgressDialog dialog;
    private Calendar fromDate;
    private Calendar toDate;

	public ExportTemperaturesCSVTask(Context context, int deviceId, File exportDir, String fileName, Calendar fromDate, Calendar toDate) {
		assertParams(context, deviceId, exportDir, fileName);
		this.context = context;
		dialog = new ProgressDialog(context);
		this.deviceId = deviceId;
		this.exportDir = exportDir;
		this.fileName = fileName;
		sendNotif = false;

        this.fromDate = fromDate;
        this.toDate = toDate;

    }

    /**
     * With sendNotif true, the success toast is skipped and the result goes out as a broadcast
     * instead.
     */
    public ExportTemperaturesCSVTask(Context context, int deviceId, File exportDir, String fileName, boolean sendNotif, Calendar fromDate, Calendar toDate) {
		assertParams(context, deviceId, exportDir, fileName);
		this.context = context;
		dialog = new ProgressDialog(context);
		this.deviceId = deviceId;
		this.exportDir = exportDir;
		this.fileName = fileName;
		this.sendNotif = sendNotif;

        this.fromDate = fromDate;
        this.toDate = toDate;
    }

	/**
	 * These checks only take effect when Java assertions are enabled; otherwise the constructor
	 * accepts any values.
	 */
	@SuppressLint("Assert")
	private void assertParams(Context context, int deviceId, File exportDir, String fileName) {
		assert context != null;
		assert exportDir != null;
		assert !TextUtils.isEmpty(fileName);
		assert deviceId != -1;
	}


	@Override
	protected void onPreExecute() {
		dialog.setMessage(context.getString(R.string.export_temp_db_exporting));
		dialog.show();
	}

	@Override
	protected Boolean doInBackground(final String... args) {

		// If the folder can't be created, the export fails and onPostExecute reports it.
		if (!exportDir.exists())
		{
			boolean isExportDirCreated = exportDir.mkdirs();
			if (!isExportDirCreated){
				L.e(TAG, "ERROR: Can't create new folder: " + exportDir.getAbsolutePath());
				return false;
			}
		}

        List<Temperature> listData = DB.instance(context).getTemperatures(deviceId, fromDate,toDate);

		// A range with no readings counts as a failure, and no file is created.
		if (listData.isEmpty()){
			return false;
		}

		file = new File(exportDir, fileName);
		try
		{
			// The old file is deleted so createNewFile can succeed. If the delete fails,
			// createNewFile returns false and the export fails.
			if (file.exists()){
				file.delete();
			}

			boolean isFileCreated = file.createNewFile();
			if (!isFileCreated){
				L.e(TAG, "ERROR: Can't create new file: " + file.getAbsolutePath());
				return false;
			}

			CSVWriter csvWrite = new CSVWriter(new FileWriter(file));
            csvWrite.writeNext(TempCsvFileColumns.names());

			String deviceName = DeviceConfig.getName(context, deviceId);

			for (Temperature temperature : listData) {
				// Each row holds the device name, reading name, formatted timestamp and degrees,
				// in that order.
				String arrStr[] = {deviceName, temperature.getName(), EXPORT_TEIMESTAMP_SDF.format(temperature.getTimeStamp()), String.valueOf(temperature.getDegrees())};
                csvWrite.writeNext(arrStr);
			}
			csvWrite.close();

            return true;

		}
		catch(IOException e)
		{
			L.e(TAG, e.getMessage());
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		if (success) {
			if (!sendNotif) {
				Toast.makeText(context, context.getString(R.string.export_temp_export_success) +
						file.getAbsolutePath(), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(context, context.getString(R.string.export_temp_export_failed), Toast.LENGTH_SHORT).show();
		}

		if (sendNotif) {
			// file is only set once readings exist, so the path is read only on success; failures
			// send null.
			BroadcastUtils.notifyCsvFileReadyToShare(context, success ? file.getAbsolutePath() : null);
		}
	}
}
