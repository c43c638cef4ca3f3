/*
 * Shows the stored activity log of one device, whose id comes from the launching intent. The list
 * is read from DB on every resume, and again whenever an ACTIVITIES_UPDATED local broadcast
 * arrives while the screen is resumed. The layout switches between a list view and an empty-log
 * view, and the clear and options menu items are hidden while the log is empty. Clearing empties
 * the in-memory list, deletes the device's entries in DB and shows the empty layout.
 */
package lt.jalvabex.igsmalarm.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.adapters.HistoryAdapter;
import lt.jalvabex.igsmalarm.db.DB;
import lt.jalvabex.igsmalarm.domain.Activities;
import lt.jalvabex.igsmalarm.utils.BitmapUtils;
import lt.jalvabex.igsmalarm.utils.DeviceConfig;
import lt.jalvabex.igsmalarm.utils.L;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;

@EActivity
@OptionsMenu(R.menu.history_menu)
public class HistoryActivity extends GsmAlarmActivity {

	private static final String TAG = HistoryActivity.class.getSimpleName();

	/**
	 * The last list read by loadLogListView. It is null until the first resume, and
	 * hideClearMenuItem treats null like an empty log.
	 */
	private List<Activities> historyActivities;
	private HistoryAdapter historyAdapter;
	private int deviceId;

	private MenuItem clearHistoryMenuItem;
	private MenuItem optionsMenuItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		L.d(TAG, "onCreate()");
		setContentView(R.layout.activity_history);

		// Read before initActionBar because the action bar icon is looked up by this id.
		deviceId = getDeviceIdFromIntent();

		initActionBar();

	}

	private final BroadcastReceiver activitiesUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			L.d(TAG, "activitiesUpdatedReceiver");
			loadLogListView();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		L.d(TAG, "onResume()");
		LocalBroadcastManager.getInstance(this).registerReceiver(activitiesUpdatedReceiver, new IntentFilter("lt.jalvabex.igsmalarm.ACTIVITIES_UPDATED"));
		// Reloading here means that returning to the screen shows the current log, including
		// changes made while it was paused.
		loadLogListView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		L.d(TAG, "onPause()");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(activitiesUpdatedReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps references to both items so that later checks of the log can hide them.
		clearHistoryMenuItem = menu.findItem(R.id.menu_clear_history);
		optionsMenuItem = menu.findItem(R.id.menu_options);
		hideClearMenuItem();
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Only hides the items and never shows them again. They come back when loadLogListView
	 * rebuilds the menu and this check runs on the fresh items.
	 */
	private void hideClearMenuItem() {
		if ((historyActivities == null) || (historyActivities.isEmpty())) {
			optionsMenuItem.setVisible(false);
			clearHistoryMenuItem.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@OptionsItem(R.id.menu_clear_history)
	void clearHistory() {
		// Removing the list from itself empties it, so a later menu rebuild sees an empty log and
		// keeps the items hidden.
		historyActivities.removeAll(historyActivities);
		getDb().deleteActivitiesByDeviceId(deviceId);
		setContentView(R.layout.activity_history_empty);
		hideClearMenuItem();
	}

	private void loadLogListView() {
		// Whether the device has a stored password is passed to the adapter along with the
		// entries.
		boolean hasPassword = (!TextUtils.isEmpty(DeviceConfig.getPassword(this, deviceId)));

		historyActivities = DB.instance(this).getActivities(deviceId);
		if (historyActivities.isEmpty()) {
			setContentView(R.layout.activity_history_empty); // show 'empty logs list' activity
		} else {
			ListView historyListView = (ListView) findViewById(R.id.historyHistoryListView);
			if (historyListView == null) { // the empty layout is shown, so
											// switch back to the layout with
											// the list view
				setContentView(R.layout.activity_history);
				historyListView = (ListView) findViewById(R.id.historyHistoryListView);
			}
			historyAdapter = new HistoryAdapter(getApplicationContext(), DB.instance(this).getActivities(deviceId), hasPassword);
			historyListView.setAdapter(historyAdapter);
			// Rebuilds the menu, so items hidden while the log was empty show again.
			supportInvalidateOptionsMenu();
		}
	}

	private int getDeviceIdFromIntent() {
		Bundle extras = getIntent().getExtras();
		// Without extras the id is -1; with extras but no DEVICE_ID key, getInt returns 0.
		return (extras != null) ? extras.getInt(DEVICE_ID) : -1;
	}

	private void initActionBar() {
		getSupportActionBar().setTitle(getString(R.string.menu_sms_log));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(BitmapUtils.getDrawable(this, DeviceConfig.getIconPath(this, deviceId)));
	}
}
