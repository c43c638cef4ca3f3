/*
 * Backs a spinner of a device's temperature readings. The closed spinner shows the device's
 * default temperature. The drop-down lists one row per reading, then a graph row, then a refresh
 * row showing the newest reading time. Readings arrive as "name#value" strings; a value of 999 is
 * shown as the name with an error message. Every drop-down row is newly inflated and queries DB
 * and DeviceConfig for its arrow and default marker. The row count lives in a static field that
 * the static getItemType also reads.
 */
package lt.jalvabex.igsmalarm.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.db.DB;
import lt.jalvabex.igsmalarm.utils.ControllerConfig;
import lt.jalvabex.igsmalarm.utils.DeviceConfig;

public class TemperaturesSpinnerAdapter extends ArrayAdapter<String> implements SpinnerAdapter {
    /**
     * View types returned by getItemType; getViewTypeCount reports three to match.
     */
    public static final int TEMP_ROW_TYPE_TEMPERATURE = 0;
    public static final int TEMP_ROW_TYPE_REFRESH = 1;
    public static final int TEMP_ROW_TYPE_GRAPH = 2;
    /**
     * Static and shared by every instance. The latest constructor or setTemperatures sets it, and
     * the static getItemType reads it.
     */
    private static int tempCount = 0;
    private int deviceId;
    /**
     * Each element has the form "name#value", where value parses as an int.
     */
    private List<String> temperatures;
    private Context context;

    public TemperaturesSpinnerAdapter(Context context, int deviceId, List<String> temperatures) {
        // The superclass is given no items, so its own list stays empty; count and rows come from
        // the overrides below.
        super(context, android.R.layout.simple_spinner_item);
        this.context = context;
        this.temperatures = temperatures;
        this.deviceId = deviceId;
        // Two extra rows follow the readings: with 3 readings tempCount is 5, positions 0 to 2 are
        // readings, 3 is the graph row and 4 the refresh row.
        tempCount = temperatures.size() + 2;
    }

    @Override
    public int getCount() {
        return tempCount;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return getItemType(position);
    }

    public static int getItemType(int position) {
        // Only the last two positions get special types: with tempCount 5, position 3 gives GRAPH
        // and 4 gives REFRESH; an empty list gives tempCount 2, so 0 is GRAPH and 1 is REFRESH.
        return position == tempCount - 2 ? TEMP_ROW_TYPE_GRAPH : (position == tempCount - 1) ? TEMP_ROW_TYPE_REFRESH : TEMP_ROW_TYPE_TEMPERATURE;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Each of the three types inflates a new view, so convertView is returned only if the type
        // matches none of them.
        View spinItemView = convertView;
        if (getItemViewType(position) == TEMP_ROW_TYPE_TEMPERATURE) {
            spinItemView = getTempItemView(position);
        } else if (getItemViewType(position) == TEMP_ROW_TYPE_GRAPH) {
            spinItemView = getGraphItemView();
        } else if (getItemViewType(position) == TEMP_ROW_TYPE_REFRESH) {
            spinItemView = getRefreshItemView();
        }
        return spinItemView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Position is ignored: the closed spinner always shows the device's default temperature in
        // Celsius, in a newly inflated view.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View selectedView = inflater.inflate(R.layout.spinner_item_temp_selected, null);
        TextView mainTemperatureTextView = (TextView) selectedView.findViewById(R.id.actionBarDeviceTemperatureTextView);
        mainTemperatureTextView.setText(String.valueOf(DeviceConfig.getDefaultTemperatureInCelsius(context, deviceId)));
        return selectedView;
    }

    private View getTempItemView(int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View spinItemView = inflater.inflate(R.layout.spinner_item_temp, null);
        TextView tempNameTextView = (TextView) spinItemView.findViewById(R.id.actionBarSpinnerTempNameTextView);
        TextView tempValueTextView = (TextView) spinItemView.findViewById(R.id.actionBarSpinnerTempValueTextView);
        // Index 0 is the reading's name and index 1 its value; a string without '#' or with a
        // non-numeric value throws here.
        String[] temperature = temperatures.get(position).split("#");
        // A value of 999 shows the name with an error message in place of a number, and the value
        // and its symbols are hidden.
        if (Integer.valueOf(temperature[1]) == 999) {
            tempNameTextView.setText(temperature[0] + ": " + context.getString(R.string.msg_err_check_param_a_value));
            hideTemperatureSymbols(spinItemView, tempValueTextView);
        } else {
            tempNameTextView.setText(temperature[0] + ": ");
            tempValueTextView.setText(temperature[1]);
            // Below-zero values are shown in blue, all others in black.
            if (Integer.valueOf(temperature[1]) < 0) {
                tempValueTextView.setTextColor(Color.BLUE);
            } else {
                tempValueTextView.setTextColor(Color.BLACK);
            }
            ImageView tempDiffImg = (ImageView) spinItemView.findViewById(R.id.actionBarSpinnerTempArrow);
            // The arrow image comes from DB comparing the two latest readings for this device and
            // reading name.
            tempDiffImg.setImageResource(DB.instance(context).getLastTwoTemperaturesDiff(deviceId, temperature[0]).getResId());
        }

        // Runs for error rows and normal rows alike, so every reading row gets its name tag and
        // default marker.
        showHideDefaultTemperatureInd(spinItemView, temperature[0]);
        return spinItemView;
    }

    /**
     * Hides the value text and both symbol views, so only the name and error message remain in the
     * row.
     */
    private void hideTemperatureSymbols(View spinItemView, TextView tempValueTextView) {
        tempValueTextView.setText("");
        tempValueTextView.setVisibility(View.GONE);
        spinItemView.findViewById(R.id.absTemp0symbol).setVisibility(View.GONE);
        spinItemView.findViewById(R.id.absTempCsymbol).setVisibility(View.GONE);
    }

    public View getRefreshItemView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View refreshItemView = inflater.inflate(R.layout.spinner_item_refresh_temp, null);
        TextView lastUpdate = (TextView) refreshItemView.findViewById(R.id.tempRefreshItemLastUpdateDate);
        lastUpdate.setText(queryLastUpdate(context, deviceId));
        return refreshItemView;
    }

    /**
     * The newest stored temperature time for the device is passed through a Calendar to get a Date
     * for the shared date format.
     */
    private String queryLastUpdate(Context context, int deviceId) {
        long lastUpdateTimeStamp = DB.instance(context).getTemperaturesHighestDate(deviceId);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastUpdateTimeStamp);
        return ControllerConfig.LAST_EVENT_DATE_FORMAT.format(calendar.getTime());
    }

    public View getGraphItemView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.spinner_item_temp_graph, null);
    }

    /**
     * Puts the reading name into the temperature layout's tag, then shows the default marker only
     * when the device's default temperature name is non-empty and equals this name, ignoring case.
     */
    private void showHideDefaultTemperatureInd(View spinView, String tag) {
        setTemperatureNameToItemViewTag(spinView, tag);
        ImageView defaultTempImg = (ImageView) spinView.findViewById(R.id.actionBarDefaultTempIndImageView);
        // Starts invisible, so the marker shows only when the check below passes.
        defaultTempImg.setVisibility(View.INVISIBLE);
        String defaultTempName = DeviceConfig.getDefaultTemperatureName(context, deviceId);
        if (!TextUtils.isEmpty(defaultTempName) && defaultTempName.equalsIgnoreCase(tag)) {
            defaultTempImg.setVisibility(View.VISIBLE);
        }
    }

    private void setTemperatureNameToItemViewTag(View spinView, String tag) {
        LinearLayout temperatureLayout = (LinearLayout) spinView.findViewById(R.id.actionBarTemperatureLinearLayout);
        temperatureLayout.setTag(tag);
    }

    /**
     * Swaps the list and recomputes the shared static count; it does not call
     * notifyDataSetChanged, so the spinner redraws only when the caller asks.
     */
    public void setTemperatures(List<String> temperatures) {
        this.temperatures = temperatures;
        tempCount = temperatures.size() + 2;
    }
}
