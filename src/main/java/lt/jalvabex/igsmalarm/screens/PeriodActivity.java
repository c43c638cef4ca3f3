/*
 * Dialog-styled screen for picking a date period for one device. The start and end dates arrive as
 * millisecond extras and are shown in two date pickers; on API 11 and up, the pickers are limited
 * to the span between the lowest and highest stored temperature dates. Save returns both chosen
 * dates, each at midnight local time, as RESULT_OK extras under the same keys, while Back finishes
 * without setting a result. Views and extras are injected by the AndroidAnnotations-generated
 * subclass before initData runs.
 */
package lt.jalvabex.igsmalarm.screens;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.db.DB;
import lt.jalvabex.igsmalarm.utils.L;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.NoTitle;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.dialog_period)
@NoTitle
public class PeriodActivity extends Activity {

    private static final String TAG = PeriodActivity.class.getName();

    @ViewById(R.id.screenPeriodDateFrom)
    public DatePicker datePickerFrom;

    @ViewById(R.id.screenPeriodDateTo)
    public DatePicker datePickerTo;

    @Extra("KEY_PERIOD_FROM")
    public long dateFrom;

    @Extra("KEY_PERIOD_TO")
    public long dateTo;

    /**
     * The key matches GsmAlarmActivity.DEVICE_ID and selects which device's temperature dates
     * bound the pickers.
     */
    @Extra("DEVICE_ID")
    public int deviceId;

    /** Non-generic, as the generated subclass's view lookup interface declares it. */
    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    @AfterViews
    public void initData() {
        initMinMaxDateRanges();
        updateDatePickerPeriods();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initMinMaxDateRanges() {
        // setMinDate and setMaxDate exist only from API 11, so older devices get unbounded
        // pickers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            long maxDate = DB.instance(this).getTemperaturesHighestDate(deviceId);
            long minDate = DB.instance(this).getTemperaturesLowestDate(deviceId);
            
            L.d(TAG, "MAX DATE: " + new Date(maxDate).toString());
            L.d(TAG, "MIN DATE: " + new Date(minDate).toString());

            datePickerFrom.setMinDate(minDate);
            datePickerFrom.setMaxDate(maxDate);
            datePickerTo.setMinDate(minDate);
            datePickerTo.setMaxDate(maxDate);
        }
    }

    /**
     * Sets date pickers dates from periods
     */
    private void updateDatePickerPeriods() {
        Calendar calFrom = Calendar.getInstance();
        // The millis are read in the default time zone and only year, month and day are kept;
        // Calendar's zero-based month is what DatePicker expects.
        calFrom.setTimeInMillis(dateFrom);
        datePickerFrom.updateDate(calFrom.get(Calendar.YEAR), calFrom.get(Calendar.MONTH), calFrom.get(Calendar.DAY_OF_MONTH));

        Calendar calTo = Calendar.getInstance();
        calTo.setTimeInMillis(dateTo);
        datePickerTo.updateDate(calTo.get(Calendar.YEAR), calTo.get(Calendar.MONTH), calTo.get(Calendar.DAY_OF_MONTH));
    }

    public void onClickSave(View view) {
        setActivityResultsFromDatePickers();
        finish();
    }

    /**
     * Sets Activity result from date pickers using intent 'putExtra' method and 'setResult'
     */
    private void setActivityResultsFromDatePickers() {
        Intent returnIntent = new Intent();

        // Rebuilds the picked day at 00:00 local time. For example, a picker showing month 2, day
        // 5 yields the millis for the start of 5 March of that year.
        long dateFrom = new GregorianCalendar(datePickerFrom.getYear(),
                datePickerFrom.getMonth(),
                datePickerFrom.getDayOfMonth()).getTimeInMillis();
        returnIntent.putExtra("KEY_PERIOD_FROM", dateFrom);

        long dateTo = new GregorianCalendar(datePickerTo.getYear(),
                datePickerTo.getMonth(),
                datePickerTo.getDayOfMonth()).getTimeInMillis();
        returnIntent.putExtra("KEY_PERIOD_TO", dateTo);

        setResult(RESULT_OK, returnIntent);
    }

    public void onClickBack(View view) {
        finish();
    }
}
