/*
 * Reads temperature rows from a CSV file into the database for one device, and the constructor
 * runs the whole import on the calling thread. importCsvFileToDB opens the file, skips an optional
 * header and passes each row to importRowToDB. importRowToDB parses the time and degrees and
 * stores a Temperature through the temperatures DAO. A finished broadcast with the success flag
 * goes out on every return path; the activities-updated broadcast is sent only when the method
 * reaches its end.
 */
package lt.jalvabex.igsmalarm.db;

import android.annotation.SuppressLint;
import android.content.Context;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import lt.jalvabex.igsmalarm.domain.Temperature;
import lt.jalvabex.igsmalarm.utils.BroadcastUtils;
import lt.jalvabex.igsmalarm.utils.L;

import org.jetbrains.annotations.NotNull;

public class TempDataImport {
    private static final String TAG = TempDataImport.class.getName();

    private final Context context;
    /**
     * Parses the text form of the time column in the default locale and the default time zone; as
     * a static field, every instance shares it.
     */
    private final static SimpleDateFormat EXPORT_TEIMESTAMP_SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    @SuppressLint("Assert")
    public TempDataImport(@NotNull Context context, @NotNull File csvFile, int deviceId) {
        this.context = context;

        assert (deviceId != -1);
        assert (csvFile.isFile());
        assert (csvFile.exists());

        importCsvFileToDB(csvFile, deviceId);
    }

    /**
     * Returns true only when every row was read without an IOException; rows dropped by
     * importRowToDB do not change the result. A missing or empty file returns false with no
     * activities-updated broadcast.
     */
    private boolean importCsvFileToDB(File csvFile, int deviceId) {
        boolean success = false;
        
        CSVReader csvReader = null;
        try {
        	csvReader = new CSVReader(new FileReader(csvFile));
		} catch (FileNotFoundException e) {
			L.e(TAG, "File not found: " + csvFile.getAbsolutePath());
			e.printStackTrace();
		}
        if (csvReader == null) {
        	BroadcastUtils.notifyCsvFileImportFinished(context, success);
        	return success;
        }
        try {
			String[] row = csvReader.readNext();
			if (row == null) {
				BroadcastUtils.notifyCsvFileImportFinished(context, success);
				return success;
			}
			// skip header row
			if(row[0].equals(TempCsvFileColumns.DEVICE_NAME.getName())) {
				row = csvReader.readNext();
			}
			// A file holding only a header leaves row null here, so nothing is imported but
			// success still becomes true.
			if (row != null) {
				importRowToDB(deviceId, row);
			}
			while((row = csvReader.readNext()) != null) {
				importRowToDB(deviceId, row);
			}
			csvReader.close();
			success = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes the reader on the early return and after a failed read too; a second close
			// does nothing.
			try {
				csvReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        BroadcastUtils.notifyCsvFileImportFinished(context, success);
        BroadcastUtils.notifyActivitiesUpdated(context);
        return success;
    }

    private void importRowToDB(int deviceId, String[] row) {
    	Timestamp timestamp = null;
    	// Columns are found by the ordinal of TempCsvFileColumns, so the file's column order must
    	// match the enum's declaration order.
    	String timeValue = row[TempCsvFileColumns.TIMESTAMP.ordinal()];
    	// A value exactly 13 characters long is read as milliseconds since the epoch; any other
    	// length, such as the 19 characters of the yyyy-MM-dd HH:mm:ss form, goes to the date
    	// format.
    	if(timeValue.length() == 13) {
    		// timestamp value is in mls
    		try {
    			timestamp = new Timestamp(Long.valueOf(row[TempCsvFileColumns.TIMESTAMP.ordinal()]));
    		} catch (NumberFormatException e) {
    			// timestamp stays null and is reported below
    		}
    	} else {
    		// timestamp value is in format yyyy-MM-dd HH:mm:ss
    		try {
    			long time = EXPORT_TEIMESTAMP_SDF.parse(timeValue).getTime();
    			timestamp = new Timestamp(time);
    		} catch (ParseException e) {
    			// timestamp stays null and is reported below
    		}
    	}
		
		// An unparseable time or degrees value drops only this row, and the import goes on.
		if(timestamp == null) {
			L.e(TAG, "ERROR: Converting time stamp, timeStamp = NULL");
		} else {
			String tempName = row[TempCsvFileColumns.TEMP_NAME.ordinal()];
			int degress;
			try {
				degress = Integer.valueOf(row[TempCsvFileColumns.DEGREES.ordinal()]);
			} catch (NumberFormatException e) {
				L.e(TAG, "ERROR: Converting degrees: " + row[TempCsvFileColumns.DEGREES.ordinal()]);
				return;
			}
			
			// Every row is stored under the constructor's deviceId, whatever the file says; the
			// device name column is used only to spot the header.
			Temperature temperature = new Temperature(deviceId, timestamp, tempName, degress);
	        L.d(TAG, temperature.toString());
			DB.instance(context).getTemperaturesDao()
					.createIfNotExists(temperature);
		}
	}
}
