/*
 * Configuration screen shown when a home-screen widget is added: it reads the widget id from the
 * launching intent and lists every stored device id through an adapter that receives this activity
 * and that id.
 */
package lt.jalvabex.igsmalarm.screens;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.widget.ListView;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.adapters.WidgetDevicesAdapter;
import lt.jalvabex.igsmalarm.utils.DevicesManager;
import lt.jalvabex.igsmalarm.utils.L;

/**
 * Configure screen of a new home-screen widget. It lists the devices; the adapter binds the
 * widget to the tapped device, sets the result and finishes this screen.
 */
public class WidgetConfigActivity extends GsmAlarmActivity {

	private static final String TAG = WidgetConfigActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		L.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		// Leaving the screen without choosing a device cancels the widget.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.activity_widget_config);

		// A launch without the extra yields INVALID_APPWIDGET_ID, which is handed to the adapter
		// unchanged.
		int widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		ListView devicesListView = (ListView) findViewById(R.id.widgetDevicesListView);
		devicesListView.setAdapter(new WidgetDevicesAdapter(this, widgetId, DevicesManager.getDevicesIds(this)));
	}
}
