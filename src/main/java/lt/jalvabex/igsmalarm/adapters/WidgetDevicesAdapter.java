/*
 * Lists devices to choose from when setting up a widget; each row shows the device's name, phone
 * number, icon and working mode. One shared click listener reads the device id from a tag that
 * getView sets on the row's name view. A device with a security controller id other than -1, or in
 * gate-control mode, is bound: the widget data is built, the widget-device link is saved in DB,
 * and the hosting activity finishes with RESULT_OK. Any other device shows a toast whose text
 * depends on the device model. The context must be an Activity, since the listener and getView
 * cast it.
 */
package lt.jalvabex.igsmalarm.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.db.DB;
import lt.jalvabex.igsmalarm.domain.enums.DeviceModel;
import lt.jalvabex.igsmalarm.domain.enums.DeviceWorkingMode;
import lt.jalvabex.igsmalarm.providers.WidgetProvider;
import lt.jalvabex.igsmalarm.utils.BitmapUtils;
import lt.jalvabex.igsmalarm.utils.DeviceConfig;

public class WidgetDevicesAdapter extends BaseAdapter {

    private final Context context;
    private final int widgetId;
    /**
     * Row position n maps to the device id at index n; getItemId returns that id.
     */
    private final List<Integer> devicesIds;

    /**
     * One listener serves every row, so all per-row data it needs must come from tags on the
     * clicked view.
     */
    @SuppressWarnings("Convert2Lambda")
    private final View.OnClickListener onClickDeviceListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView deviceNameTextView = (TextView) view.findViewById(R.id.spinnerItemDeviceNameTextView);
            // Reads the tag that getView stored under R.integer.DEVICE_ID on this same text view.
            int deviceId = (Integer) deviceNameTextView.getTag(R.integer.DEVICE_ID);
            //a widget needs a security controller, unless the device is in gate control mode
            if (DeviceConfig.getSecurityControllerId(context, deviceId) != -1 || DeviceConfig.getWorkingMode(context, deviceId) == DeviceWorkingMode.GATE_CONTROL) {
                // The intent from updateWidgetData becomes the activity result, so the widget host
                // receives it once the activity finishes.
                @SuppressWarnings("deprecation")
                Intent resultValue = new WidgetProvider().updateWidgetData(context, deviceId, widgetId);
                DB.instance(context).addWidget(deviceId, widgetId);
                ((Activity) context).setResult(Activity.RESULT_OK, resultValue);
                ((Activity) context).finish();
            } else {
                String errorMessage;
                DeviceModel deviceModel = DeviceConfig.getModel(context, deviceId);
                // Models GSMALARM_330 and GSMALARM_340 get a message variant of their own; every
                // other model gets the general one.
                if (deviceModel == DeviceModel.GSMALARM_330 || deviceModel == DeviceModel.GSMALARM_340) {
                    errorMessage = context.getString(R.string.toast_device_must_have_security_controller_with_name);
                } else {
                    errorMessage = context.getString(R.string.toast_device_must_have_security_controller);
                }
                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
            }

        }
    };

    public WidgetDevicesAdapter(Context context, int widgetId, List<Integer> devicesIds) {
        this.context = context;
        this.widgetId = widgetId;
        this.devicesIds = devicesIds;
    }

    @Override
    public int getCount() {
        return devicesIds.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position; the device id comes from getItemId instead.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return devicesIds.get(position);
    }

    @Override
    public View getView(int position, View customView, ViewGroup parent) {
        View spinView = customView;
        // Recycled rows are kept, and every field below is set again, so a reused row shows no
        // data from its previous device.
        if (spinView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            spinView = inflater.inflate(R.layout.spinner_item_device, null);
        }
        int deviceId = (int) getItemId(position);
        TextView deviceNameTextView = (TextView) spinView.findViewById(R.id.spinnerItemDeviceNameTextView);
        // Clears the name view's padding.
        deviceNameTextView.setPadding(0, 0, 0, 0);
        deviceNameTextView.setText(DeviceConfig.getName(context, deviceId));
        // Stored under R.integer.DEVICE_ID so the shared click listener can tell which device was
        // tapped.
        deviceNameTextView.setTag(R.integer.DEVICE_ID, deviceId);

        TextView devicePhoneNumberTextView = (TextView) spinView.findViewById(R.id.spinnerItemDevicePhoneNumberTextView);
        devicePhoneNumberTextView.setText(DeviceConfig.getPhoneNumber(context, deviceId));

        ImageView deviceImageView = (ImageView) spinView.findViewById(R.id.spinnerItemDeviceIconImageView);
        Drawable drawable = BitmapUtils.getDrawable(context, DeviceConfig.getIconPath(context, deviceId));
        deviceImageView.setImageDrawable(drawable);

        TextView deviceWorkingModeTextView = (TextView) spinView.findViewById(R.id.spinnerItemDeviceWorkingModeTextView);
        DeviceWorkingMode deviceWorkingMode = DeviceConfig.getWorkingMode(context, deviceId);
        // The working-mode label needs an Activity, so the context is cast again here.
        deviceWorkingModeTextView.setText(deviceWorkingMode.getText((Activity) context));

        // The listener sits on the whole row, and it finds the name view inside the row it is
        // given.
        spinView.setOnClickListener(onClickDeviceListener);

        return spinView;
    }
}
