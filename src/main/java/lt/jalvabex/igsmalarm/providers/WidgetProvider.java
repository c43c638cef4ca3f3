/*
 * Keeps home-screen widgets in step with the stored state of alarm devices. onReceive chooses the
 * work by action: the custom update action redraws the widgets of one device, app-widget update
 * and boot completion redraw the widgets of every device, and widget deletion removes the widget's
 * row from DB. For each device, the widget ids the host knows for this provider are matched
 * against the ids stored for that device. Each matched widget is then either deleted through a
 * broadcast back to this provider or redrawn. A redraw builds new RemoteViews with name, icon,
 * temperature and a background picked from the security status, and makes a tap open MainActivity
 * for that device.
 */
package lt.jalvabex.igsmalarm.providers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.db.DB;
import lt.jalvabex.igsmalarm.domain.GAWidget;
import lt.jalvabex.igsmalarm.domain.enums.CStatus;
import lt.jalvabex.igsmalarm.domain.enums.DeviceWorkingMode;
import lt.jalvabex.igsmalarm.screens.MainActivity;
import lt.jalvabex.igsmalarm.utils.BitmapUtils;
import lt.jalvabex.igsmalarm.utils.ControllerConfig;
import lt.jalvabex.igsmalarm.utils.DeviceConfig;
import lt.jalvabex.igsmalarm.utils.DevicesManager;
import lt.jalvabex.igsmalarm.utils.L;

import org.jetbrains.annotations.NotNull;

public class WidgetProvider extends AppWidgetProvider {

    private static final String TAG = WidgetProvider.class.getSimpleName();
    /**
     * Custom action sent to request a redraw; the sender must add an int extra "DEVICE_ID", or
     * onReceive refreshes nothing.
     */
    public static final String ACTION_UPDATE_WIDGETS_DATA = "ACTION_UPDATE_WIDGETS_DATA";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        L.d(TAG, "onUpdate()");
        // Draws nothing here; the redraw for ACTION_APPWIDGET_UPDATE happens in onReceive before
        // super.onReceive passes the update on to this method.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(@NotNull Context context, @NotNull Intent intent) {
        if (intent.getAction().equals(ACTION_UPDATE_WIDGETS_DATA)) {
            L.d(TAG, "onReceive(action: " + intent.getAction() + ")");

            Bundle extras = intent.getExtras();
            // Without a DEVICE_ID extra the broadcast is logged and nothing is redrawn.
            if (extras != null && extras.containsKey("DEVICE_ID")) {
                int deviceId = extras.getInt("DEVICE_ID");
                updateWidgetByDeviceId(context, deviceId);
            }

        } else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            L.d(TAG, "onReceive(action: " + intent.getAction() + ") Update all devices widgets after application installiation or update");
            // Same full refresh as after boot: each stored device id is redrawn in turn.
            for (int deviceId : DevicesManager.getDevicesIds(context)) {
                updateWidgetByDeviceId(context, deviceId);
            }

        } else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
            L.d(TAG, "onReceive(action: " + intent.getAction() + ")");
            // INVALID_APPWIDGET_ID is the default when the extra is missing, and in that case no
            // row is deleted.
            int widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (widgetID != AppWidgetManager.INVALID_APPWIDGET_ID) {
                // This branch also handles the delete broadcasts that updateWidgetByDeviceId sends
                // for devices that lost their security controller.
                DB.instance(context).deleteWidget(widgetID);
            }
        } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            L.d(TAG, "onReceive(action: " + intent.getAction() + ")");
            for (int deviceId : DevicesManager.getDevicesIds(context)) {
                updateWidgetByDeviceId(context, deviceId);
            }
        } else {
            L.d(TAG, "onReceive(not recognized  action: " + intent.getAction() + ")");
        }
        // Runs for every action, after the custom handling, so AppWidgetProvider still dispatches
        // to onUpdate, onDeleted and its other callbacks.
        super.onReceive(context, intent);
    }

    private void updateWidgetByDeviceId(Context context, int deviceId) {
        L.d(TAG, "ACTION_UPDATE_WIDGETS_DATA deviceId: " + deviceId);

        // A null or empty list means the device has no stored widgets, and the method returns
        // without touching the host.
        List<GAWidget> widgets = DB.instance(context).getWidgets(deviceId);
        if (widgets != null && widgets.size() > 0) {

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisAppWidgets = new ComponentName(context.getPackageName(), WidgetProvider.class.getName());
            // Ids of all widgets of this provider that the host currently has placed, for every
            // device.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidgets);

            // Only ids found both in the host and in the device's DB rows are handled. DB rows for
            // widgets no longer placed, and placed widgets of other devices, are skipped.
            int[] filteredWidgetsIds = filteredWidgetsIds(appWidgetIds, widgets);
            for (int widgetId : filteredWidgetsIds) {
                // A widget is deleted only when the device has no security controller (id -1) and
                // is not in gate-control mode. For example, id -1 in any other mode sends a
                // delete, while controller id 3 leads to a redraw.
                if ((DeviceConfig.getSecurityControllerId(context, deviceId) == -1) &&
                        //if working mode is Gate control - do not delete widget device
                        (DeviceConfig.getWorkingMode(context, deviceId) != DeviceWorkingMode.GATE_CONTROL)) {

                    Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED);
                    // Makes the delete broadcast explicit to this provider, so it arrives in the
                    // ACTION_APPWIDGET_DELETED branch of onReceive.
                    intent.setComponent(thisAppWidgets);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                    context.sendBroadcast(intent);

                } else {
                    updateWidgetData(context, deviceId, widgetId);
                }
            }
        }
    }

    /**
     * Pushes the rendered views for one widget to AppWidgetManager, then returns a new Intent that
     * carries only the widget id.
     */
    public Intent updateWidgetData(Context context, int deviceId, int widgetId) {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // A fresh RemoteViews each time, so the whole widget layout is replaced rather than
        // patched.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        //Update widget view by deviceId
        views = updateWidgetViewByDeviceId(context, deviceId, views);

        Intent openDeviceIntent = new Intent(context, MainActivity.class);
        openDeviceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openDeviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        openDeviceIntent.putExtra("DEVICE_ID", deviceId);
        openDeviceIntent.setData(Uri.withAppendedPath(Uri.parse("tel://device/id"), String.valueOf(deviceId)));

        // FLAG_UPDATE_CURRENT replaces the extras of an existing equal PendingIntent with the
        // current widget and device ids.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openDeviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget, pendingIntent);

        // Tell the AppWidgetManager to perform an update on the current app widget
        appWidgetManager.updateAppWidget(widgetId, views);

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        return resultValue;
    }

    private RemoteViews updateWidgetViewByDeviceId(Context context, int deviceId, RemoteViews views) {

        // Returns DeviceConfig.TEMPERATURE_NOT_DETECTED when no reading is available, which the
        // check below uses to hide the block.
        int temperature = DeviceConfig.getDefaultTemperatureInCelsius(context, deviceId);
        String deviceName = DeviceConfig.getName(context, deviceId);

        String imagePath = DeviceConfig.getIconPath(context, deviceId);
        Bitmap iconBitmap = BitmapUtils.getBitmap(context, imagePath);

        int securityStatusResId = getSecurityControllerStatusResource(context, deviceId);

        views.setTextViewText(R.id.widgetNameTextView, deviceName);
        views.setImageViewBitmap(R.id.widgetIconImageView, iconBitmap);

        // Temperatrue
        views.setTextViewText(R.id.widgetNameTextView, deviceName);
        // The background is applied by calling setBackgroundResource by name on the layout, with
        // the resource picked from the security status.
        views.setInt(R.id.widgetLinearLayout, "setBackgroundResource", securityStatusResId);
        // With no temperature the whole temperature block is set to GONE, so it takes no space;
        // otherwise the value is shown as a whole number.
        if (temperature != DeviceConfig.TEMPERATURE_NOT_DETECTED) {
            views.setViewVisibility(R.id.widgetTemperatureLinearLayout, View.VISIBLE);
            views.setTextViewText(R.id.widgetDeviceTemperatureTextView, String.valueOf(temperature));
        } else
            views.setViewVisibility(R.id.widgetTemperatureLinearLayout, View.GONE);
        return views;
    }

    /**
     * Intersects the host's ids with the DB rows by nested loops, keeping the host's order. An id
     * is added once for each DB row that carries it.
     */
    private int[] filteredWidgetsIds(int[] allAppWidgetIds, List<GAWidget> widgetsArrayFromDB) {
        List<Integer> newArray = new ArrayList<>();

        for (int appId : allAppWidgetIds) {
            for (GAWidget widget : widgetsArrayFromDB) {
                if (appId == widget.getWidgetId()) {
                    newArray.add(appId);
                }
            }
        }

        return toIntArray(newArray);
    }

    /**
     * Unboxes the list into the int[] that the loop over widget ids expects; an empty list gives
     * an empty array.
     */
    private int[] toIntArray(List<Integer> list) {
        int[] ret = new int[list.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = list.get(i);
        }
        return ret;
    }

    /**
     * Alarm blinking wins over everything. Otherwise the security controller's status decides: ON,
     * ON_STAY or ON_SLEEP, and OFF each have their own shape. Any other status, or no controller
     * (id -1), gives the n/a shape.
     */
    private int getSecurityControllerStatusResource(Context context, int deviceId) {
        int securityStatusResId;
        if (DeviceConfig.isShowAlarmBlinking(context, deviceId)) {
            securityStatusResId = R.drawable.shape_alarm_on_with_alpha;
        } else {
            int securityControllerId = DeviceConfig.getSecurityControllerId(context, deviceId);
            if (securityControllerId != -1) {
                CStatus toggleStatus = ControllerConfig.getStatus(context, deviceId, securityControllerId);
                if (toggleStatus == CStatus.ON) {
                    securityStatusResId = R.drawable.shape_switch_on_with_alpha;
                } else if (toggleStatus == CStatus.ON_STAY || toggleStatus == CStatus.ON_SLEEP) {
                    securityStatusResId = R.drawable.shape_switch_on_stay_sleep_with_alpha;
                } else if (toggleStatus == CStatus.OFF) {
                    securityStatusResId = R.drawable.shape_switch_off_with_alpha;
                } else {
                    securityStatusResId = R.drawable.shape_switch_na_with_alpha;
                }
            } else {
                securityStatusResId = R.drawable.shape_switch_na_with_alpha;
            }
        }
        return securityStatusResId;
    }
}
