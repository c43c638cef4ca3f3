/*
 * Shows one swipeable controller page for each configured alarm device, with an action-bar spinner
 * for choosing the device and another for temperatures, and routes the screen's buttons to SMS
 * requests, calls and other screens for the current device. The fields deviceId and
 * currentPagePosition hold the current selection, and every action reads them. The pager, its
 * indicator and the devices spinner stay in step: a page change sets the spinner's selection, and
 * the spinner's listener then updates deviceId, the page and the menu. Local broadcasts are
 * registered in onResume and unregistered in onPause, and they refresh these views when SMS
 * replies or status changes arrive.
 */
package lt.jalvabex.igsmalarm.screens;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;
import java.util.List;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.adapters.ControllersFragmentAdapter;
import lt.jalvabex.igsmalarm.adapters.DevicesSpinnerAdapter;
import lt.jalvabex.igsmalarm.adapters.TemperaturesSpinnerAdapter;
import lt.jalvabex.igsmalarm.dialogs.ChoicePartitionDialog;
import lt.jalvabex.igsmalarm.dialogs.EnterPasswordDialog;
import lt.jalvabex.igsmalarm.dialogs.MessageDialog;
import lt.jalvabex.igsmalarm.dialogs.RefreshActionCfgDialog;
import lt.jalvabex.igsmalarm.domain.enums.DeviceModel;
import lt.jalvabex.igsmalarm.domain.enums.DeviceWorkingMode;
import lt.jalvabex.igsmalarm.domain.enums.MessageSeverity;
import lt.jalvabex.igsmalarm.services.ControllerActionsPerformer;
import lt.jalvabex.igsmalarm.tasks.TemporaryDisableViewTask;
import lt.jalvabex.igsmalarm.utils.BroadcastUtils;
import lt.jalvabex.igsmalarm.utils.CallUtils;
import lt.jalvabex.igsmalarm.utils.DeviceConfig;
import lt.jalvabex.igsmalarm.utils.DeviceUtils;
import lt.jalvabex.igsmalarm.utils.DevicesManager;
import lt.jalvabex.igsmalarm.utils.L;
import lt.jalvabex.igsmalarm.utils.MediaUtils;
import lt.jalvabex.igsmalarm.utils.SettingsUtils;
import lt.jalvabex.igsmalarm.utils.SmsRequestUtils;

import org.androidannotations.annotations.EActivity;

@EActivity
public class ControllersActivity extends GsmAlarmActivity implements ViewPager.OnPageChangeListener, ChoicePartitionDialog.OnChooseSecurityPartitionListener {

    /**
     * Two analytics trackers are set up in onCreate, and onStart sends a view hit under TAG to
     * each of them.
     */
    private Tracker mGaTrackerJalvabex;
    private Tracker mGaTrackerJonas;

    private static final String TAG = ControllersActivity.class.getSimpleName();
    private static final String LAST_VISITED_PAGE_POSITION_KEY = "lastVisitedPagePosition";
    /**
     * Request code passed when opening device configuration for a new device; onActivityResult
     * matches it to add the new device's page.
     */
    private static final int REQUEST_KEY_NEW_DEVICE_CREATED = 46465;
    /**
     * Boolean extra in the configuration result that says whether a device was really created; if
     * it is missing, it is read as false.
     */
    private static final String RESULT_KEY_IS_NEW_DEVICE_CREATED = "IS_NEW_DEVICE_CREATED";

    private ControllersFragmentAdapter controllersAdapter;
    private DevicesSpinnerAdapter devicesSpinnerAdapter;
    private TemperaturesSpinnerAdapter temperaturesSpinnerAdapter;
    private ViewPager controllersPager;

    /**
     * Device ids in page order, which is also the order of the devices spinner entries and of
     * controllersFragments. It is reloaded from DevicesManager after a device is added or deleted.
     */
    private List<Integer> devicesIds;
    /**
     * Id of the device that the pager and spinner currently show. Each SMS request, call, dialog
     * and started activity uses it.
     */
    private int deviceId;

    private FrameLayout temperaturesLayout;
    private FrameLayout devicesLayout;
    private MenuItem deviceConfigMenuItem;
    private MenuItem deleteDeviceMenuItem;
    private MenuItem historyMenuItem;
    private ImageView callImageView;
    private ImageView refreshImageView;
    /**
     * Menu item fields stay null until onCreateOptionsMenu runs, so updateMenuItems checks this
     * flag before touching them.
     */
    private boolean isMenuItemsInitiated = false;
    /**
     * Index of the visible page. It is saved under LAST_VISITED_PAGE_POSITION_KEY in onPause and
     * onDestroy, and restored in onCreate when no device id is passed in.
     */
    private int currentPagePosition = 0;

    /**
     * One ControllerFragment per device, in devicesIds order. It is appended to when a device is
     * created and has the deleted device's fragment removed, so the pager adapter always gets the
     * current set.
     */
    private final List<ControllerFragment> controllersFragments = new ArrayList<ControllerFragment>();

	/**
	 * Runs when an SMS reply broadcast arrives and rebuilds the action bar state, menu visibility
	 * and both adapters so that new device data shows at once.
	 */
	private final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		@Override
  	    public void onReceive(Context c, Intent i) {
			L.d(TAG, "Get broadcast message ");
            initActionBar();
            updateMenuItems();
            if (controllersAdapter != null) {
                controllersAdapter.notifyDataSetChanged();
            }
            if (devicesSpinnerAdapter != null) {
                devicesSpinnerAdapter.notifyDataSetChanged();
            }
		}
	};

    /**
     * Only the controller pages need redrawing after a status change, so just their adapter is
     * notified.
     */
    private final BroadcastReceiver controllerStatusChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            if (controllersAdapter != null) {
                controllersAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Shows each message broadcast in a dialog. The severity and text come from the intent extras,
     * and the title is always the siren dialog title.
     */
    private final BroadcastReceiver messagesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            MessageSeverity messageSeverity = MessageSeverity.resolveById(i.getExtras().getInt("MESSAGE_SEVERITY_ID"));
            int messageResId = i.getExtras().getInt("MESSAGE_RES_ID");
            String message;
            // A resource id of 0 means no string resource was sent, so the literal "message" extra
            // is used as the text.
            if (messageResId == 0) {
                message = i.getExtras().getString("message");
            } else {
                message = c.getString(messageResId);
            }
            String title = c.getString(R.string.dialog_siren_on_titile);
            new MessageDialog().showMessageDialog(ControllersActivity.this, messageSeverity, title, message);
        }
    };

    /**
     * Long-pressing the refresh icon opens the refresh action settings dialog for the current
     * device and vibrates as feedback.
     */
    private View.OnLongClickListener onLongClickRefresh = new View.OnLongClickListener() {
        public boolean onLongClick(View v){
            showRefreshCfgDialog();
            DeviceUtils.vibrate(ControllersActivity.this);
            // Returning false leaves the long click unconsumed.
            return false;
        }
    };

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.d(TAG, "onCreate()");

        GoogleAnalytics gaInstance;
        gaInstance = GoogleAnalytics.getInstance(this);

        // Tracker init
        GAServiceManager.getInstance().setDispatchPeriod(300);
        mGaTrackerJalvabex = gaInstance.getTracker("UA-XXXXXXXX-1");
        mGaTrackerJonas = gaInstance.getTracker("UA-XXXXXXXX-2");
        EasyTracker.getInstance().setContext(this);

        initActionBar();

        devicesIds = DevicesManager.getDevicesIds(this);

        // With no devices saved, the user is sent straight to create one, and only the empty
        // layout is shown. The pager, the action-bar spinners and their layout fields are not
        // built, which is why later code checks devicesIds.size() before using them.
        if (devicesIds.size() == 0) {
            startDeviceConfigurationActivity(null, REQUEST_KEY_NEW_DEVICE_CREATED);
            setContentView(R.layout.fragment_devices_empty);
        } else {
            setContentView(R.layout.activity_controllers);

            // add controller fragments to list
            for (int deviceId: devicesIds){
                controllersFragments.add(createControllersFragment(deviceId));
            }

            deviceId = devicesIds.get(0);
            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                // An explicit DEVICE_ID extra picks the starting device and page, and a 0 or
                // missing value keeps the first device. For example, DEVICE_ID 7 with devicesIds
                // [3, 7] gives deviceId 7 and page 1.
                deviceId = extras.getInt("DEVICE_ID", deviceId) != 0 ? extras.getInt("DEVICE_ID", deviceId) : deviceId;
                currentPagePosition = devicesIds.indexOf(deviceId);
            } else if (SettingsUtils.isExist(this, LAST_VISITED_PAGE_POSITION_KEY)) {
                currentPagePosition = SettingsUtils.getInt(this, LAST_VISITED_PAGE_POSITION_KEY);
            }

            // Widgets of every saved device are told to refresh when the screen opens.
            BroadcastUtils.notifyWidgetsAll(this, devicesIds);

            // The pager must exist before loadTopActionBar, because that method ends with
            // switchToPage, which reads controllersAdapter and controllersPager.
            loadControllersPageViews(devicesIds);
            loadTopActionBar(devicesIds);
        }
	}

    /**
     * Each page fragment learns its device only through the DEVICE_ID argument, which is set
     * before the pager attaches it.
     */
    private ControllerFragment createControllersFragment(int deviceId) {
        Bundle bundle = new Bundle();
        bundle.putInt("DEVICE_ID", deviceId);
        ControllerFragment controllerFragment = new ControllerFragment();
        controllerFragment.setArguments(bundle);
        return controllerFragment;
    }

    /**
     * GA
     */
    @Override
    public void onStart() {
        super.onStart();

        EasyTracker.getInstance().activityStart(this);

        mGaTrackerJalvabex.sendView(TAG);
        mGaTrackerJonas.sendView(TAG);
    }

	@Override
	protected void onResume() {
		super.onResume();
        L.d(TAG, "onResume()");
		// All three receivers are registered only while the activity is in the foreground, and
		// unregisterReceivers removes them again in onPause.
		LocalBroadcastManager.getInstance(this).registerReceiver(smsReceiver, new IntentFilter("lt.jalvabex.igsmalarm.SMS_RECEIVED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(controllerStatusChangedReceiver, new IntentFilter("lt.jalvabex.igsmalarm.ACTION_CONTROLLER_STATUS_CHANGED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(messagesReceiver, new IntentFilter("lt.jalvabex.igsmalarm.MESSAGE_NOTIFICATION"));

        // This branch rebuilds the pager and action bar if a device exists but they were never
        // built, for example when the activity started empty. Otherwise it only refreshes the
        // existing adapters.
        if (devicesIds.size() != 0) {
            if (controllersAdapter == null) {
                setContentView(R.layout.activity_controllers);
                loadControllersPageViews(devicesIds);
            } else {
                controllersAdapter.notifyDataSetChanged();
            }

            if (devicesSpinnerAdapter == null) {
                loadTopActionBar(devicesIds);
            } else {
                devicesSpinnerAdapter.notifyDataSetChanged();
            }
        }

        // This call does nothing on the first resume, because the options menu is created after
        // onResume.
        updateMenuItems();

        // Calls the device that is current at resume time: the one from the intent extras, the
        // first device, or the last one selected in the spinner. The action is then cleared, so
        // only the first resume calls.
        if ("ACTION_CALL_TO_DEVICE".equals(getIntent().getAction())) {
            CallUtils.call(this, DeviceConfig.getPhoneNumber(this, deviceId));
            getIntent().setAction(null);
        }
	}

    @Override
    protected void onPause() {
        L.d(TAG, "onPause()");
        // The position is saved before the receivers are unregistered so that it survives even if
        // the activity is later destroyed without onDestroy.
        SettingsUtils.setInt(this, LAST_VISITED_PAGE_POSITION_KEY, currentPagePosition);
        unregisterReceivers();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        L.d(TAG, "onCreateOptionsMenu()");
		getSupportMenuInflater().inflate(R.menu.activity_controllers, menu);
		deviceConfigMenuItem = menu.findItem(R.id.menu_device_configuration);
		deleteDeviceMenuItem = menu.findItem(R.id.menu_delete_device);
		historyMenuItem = menu.findItem(R.id.menu_history);
		isMenuItemsInitiated = true;

        // temperaturesLayout and devicesLayout are only assigned by loadTopActionBar, so the
        // whole-area click handlers are attached only when devices exist.
        if (devicesIds.size() > 0) {
            temperaturesLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    L.d(TAG, "onTemperaturesBtnLayoutClick()");

                    // On ICS and newer the layout holds a platform Spinner, and on older versions
                    // an ActionBarSherlock IcsSpinner, so the cast must match the platform.
                    // Clicking anywhere in the frame opens the dropdown.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        Spinner sp = (Spinner) temperaturesLayout.findViewById(R.id.actionBarTemperaturesSpinner);
                        sp.performClick();
                    } else {
                        com.actionbarsherlock.internal.widget.IcsSpinner sp = (IcsSpinner) temperaturesLayout.findViewById(R.id.actionBarTemperaturesSpinner);
                        sp.performClick();
                    }
                }
            });

            devicesLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    L.d(TAG, "onTemperaturesBtnLayoutClick()");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        Spinner sp = (Spinner) devicesLayout.findViewById(R.id.actionBarDevicesSpinner);
                        sp.performClick();
                    } else {
                        com.actionbarsherlock.internal.widget.IcsSpinner sp = (IcsSpinner) devicesLayout.findViewById(R.id.actionBarDevicesSpinner);
                        sp.performClick();
                    }
                }

            });

        }

        // The menu items now exist, so this first real update sets their visibility and the
        // action-bar icons for the current device.
        updateMenuItems();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_settings:
				startSettingsActivity(this);
				break;
			case R.id.menu_device_configuration:
				// A non-null device id opens configuration for the current device, with no result
				// expected; adding a device instead passes null and the request code.
				startDeviceConfigurationActivity(deviceId, null);
				break;
			case R.id.menu_add_device:
				startDeviceConfigurationActivity(null, REQUEST_KEY_NEW_DEVICE_CREATED);
				break;
			case R.id.menu_delete_device:
				showDeleteDeviceConfirmationDialog();
				break;
			case R.id.menu_help:
				startHelpActivity();
				break;
			case R.id.menu_about:
				startAboutActivity();
				break;
			case R.id.menu_history:
				startDeviceLogActivity();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled, so a cancelled configuration leaves the screen as
        // it is.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_KEY_NEW_DEVICE_CREATED:
                    boolean isNewDeviceCreated = data.getBooleanExtra(RESULT_KEY_IS_NEW_DEVICE_CREATED, false);
                    if (isNewDeviceCreated) {
                        // A count of 1 means this is the first device and the empty layout is
                        // still shown, so the pager layout must be set before
                        // loadControllersPageViews looks up its views.
                        if (DevicesManager.getDevicesCount(this) == 1) {
                            setContentView(R.layout.activity_controllers);
                        }

                        devicesIds = DevicesManager.getDevicesIds(this);
                        // The newest device is taken to be last in the id list, and it becomes the
                        // current device.
                        deviceId = devicesIds.get(DevicesManager.getDevicesCount(this) - 1);
                        controllersFragments.add(createControllersFragment(deviceId));
                        loadControllersPageViews(devicesIds);
                        loadTopActionBar(devicesIds);
                        // The new device's fragment was appended last, so its page index is count
                        // - 1. For example, it is page 2 once there are three devices.
                        currentPagePosition = controllersAdapter.getCount() - 1;
                        switchToPage(currentPagePosition);
                    }
                    break;
            }
        }
    }

    /**
     * The bound check stops a saved position that is past the current page count from being used;
     * for example, position 3 with two devices leaves the pager unchanged.
     */
    private void switchToPage(int pagePosition) {
        L.d(TAG, "switchToPage()");
        if (pagePosition < controllersAdapter.getCount()) {
            controllersPager.setCurrentItem(pagePosition);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Spinner devicesSpinner = (Spinner) devicesLayout.findViewById(R.id.actionBarDevicesSpinner);
            devicesSpinner.setSelection(position);
        } else {
            IcsSpinner devicesSpinner = (IcsSpinner) devicesLayout.findViewById(R.id.actionBarDevicesSpinner);
            devicesSpinner.setSelection(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        L.d(TAG, "onDestroy()");
        // The position is saved again here alongside the final analytics dispatch.
        SettingsUtils.setInt(this, LAST_VISITED_PAGE_POSITION_KEY, currentPagePosition);

        GAServiceManager.getInstance().dispatch();
    }

    @Override
    public void onBackPressed() {
        L.d(TAG, "onBackPressed()");
        finish();
    }

    /**
     * The device's config sync is marked unfinished before the new config request is sent by SMS.
     */
    public void onClickGetDeviceConfig(View v) {
        L.d(TAG, "onClickGetDeviceConfig()");
        DeviceConfig.setDeviceConfigSyncFinished(this, deviceId, false);
        smsRequestGetDeviceConfig();
        MediaUtils.playClickSound(this);
        // The tapped view is passed to TemporaryDisableViewTask.
        new TemporaryDisableViewTask(v);
    }

    public void onClickOpenGates(View v) {
        L.d(TAG, "onClickOpenGates()");
        new ControllerActionsPerformer().actionOpenGates(this, deviceId);
    }

    public void onClickOpenHistory(View v) {
        startDeviceLogActivity();
    }

    public void onClickCall(View v){
        CallUtils.call(this, DeviceConfig.getPhoneNumber(this, deviceId));
    }

    public void onClickTemperatures(View v){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Spinner sp = (Spinner) temperaturesLayout.findViewById(R.id.actionBarTemperaturesSpinner);
            sp.performClick();
        } else {
            IcsSpinner sp = (IcsSpinner) temperaturesLayout.findViewById(R.id.actionBarTemperaturesSpinner);
            sp.performClick();
        }
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(smsReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(controllerStatusChangedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messagesReceiver);
    }

    /**
     * A status request also clears the device's alarm blinking flag. The pages are only redrawn
     * when the flag was actually set.
     */
    public void onClickGetStatus(View view) {
        showSmsProcessingDialog();
        SmsRequestUtils.requestStatus(this, deviceId);
        if (DeviceConfig.isShowAlarmBlinking(this, deviceId)) {
            DeviceConfig.setIsShowAlarmBlinking(this, deviceId, false);
            controllersAdapter.notifyDataSetChanged();
        }
        MediaUtils.playClickSound(this);
        new TemporaryDisableViewTask(view);
    }

    /**
     * The app icon and title are hidden so that the custom top bar fills the action bar.
     */
    private void initActionBar() {
        removeAppIconFromActionBar();
    }

    private void removeAppIconFromActionBar() {
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * This method rebuilds the custom top bar from scratch, so devicesLayout and
     * temperaturesLayout are looked up again on every call. A new spinner adapter is bound to the
     * given id list.
     */
    private void loadTopActionBar(List<Integer> devicesIds) {
        L.d(TAG, "loadTopActionBar()");

	    getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	    getSupportActionBar().setCustomView(R.layout.action_bar_top);

        devicesLayout = (FrameLayout) getSupportActionBar().getCustomView().findViewById(R.id.actionBarDevicesFrameLayout);
        temperaturesLayout = (FrameLayout) getSupportActionBar().getCustomView().findViewById(R.id.actionBarTemperaturesFrameLayout);

        devicesSpinnerAdapter = new DevicesSpinnerAdapter(this, devicesIds);
        // The listener variant must match the spinner class of the platform, just as in the cast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Spinner sp = (Spinner) devicesLayout.findViewById(R.id.actionBarDevicesSpinner);
            sp.setAdapter(devicesSpinnerAdapter);
            sp.setOnItemSelectedListener(getOnDeviceSelectedListener());
        } else {
            IcsSpinner sp = (IcsSpinner) devicesLayout.findViewById(R.id.actionBarDevicesSpinner);
            sp.setAdapter(devicesSpinnerAdapter);
            sp.setOnItemSelectedListener(getOnDeviceSelectedListenerICS());
        }

        // This restores the current page once the spinner exists, so the page-to-spinner sync in
        // onPageSelected has a target.
        switchToPage(currentPagePosition);
	}

    private AdapterView.OnItemSelectedListener getOnDeviceSelectedListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onDeviceSelected(position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    private IcsAdapterView.OnItemSelectedListener getOnDeviceSelectedListenerICS() {
        return new IcsAdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
                onDeviceSelected(position, id);
            }

            @Override
            public void onNothingSelected(IcsAdapterView<?> parent) {
            }
        };
    }

    /**
     * This is the single place where a device choice takes effect. The spinner's item id is used
     * as the device id, the pager is moved to the same index, and the menu and icons are refreshed
     * for that device's mode.
     */
    private void onDeviceSelected(int position, long id) {
        currentPagePosition = position;
        deviceId = (int)id;
        switchToPage(currentPagePosition);
        updateMenuItems();
    }

    /**
     * Makes the chosen temperature row the device's default and refreshes the spinner and the
     * device's widgets. Positions past the end of the list, such as the refresh or graph rows, are
     * ignored here.
     */
    public void onClickChangeDefaultTemperature(int position) {
        List<String> temperatures = DeviceConfig.getTemperaturesList(this, deviceId);
        if (position < temperatures.size()) {
            // Only the text before the first '#' is stored as the name; for example, "a#b" gives
            // "a".
            String selectedTempName = temperatures.get(position).split("#")[0];
            DeviceConfig.setDefaultTemperatureName(this, deviceId, selectedTempName);
            temperaturesSpinnerAdapter.notifyDataSetChanged();
            BroadcastUtils.notifyWidgetsAboutDeviceChanges(this, deviceId);

            // simulate a back key press to close the spinner dropdown
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
    }

    /**
     * The temperature spinner is shown only when the device has a temperature indicator and at
     * least one stored temperature. Otherwise updateMenuItems leaves it invisible.
     */
    private void loadTemperaturesToActionBar() {
        L.d(TAG, "loadTemperaturesToActionBar()");

        boolean isDeviceHasTemperatureInd = DevicesManager.hasDeviceTemperatureIndicator(ControllersActivity.this, deviceId);
        List<String> temperatures = DeviceConfig.getTemperaturesList(this, deviceId);

        if (isDeviceHasTemperatureInd && temperatures != null && !temperatures.isEmpty()) {
            temperaturesLayout.setVisibility(View.VISIBLE);
            createTemperaturesSpinnerAdapter(temperatures);
        }
    }

    /**
     * A new adapter is made each time, bound to the current deviceId and its list. Both spinner
     * classes get the same row handling through onTempSpinnerItemSelected.
     */
    private void createTemperaturesSpinnerAdapter(List<String> temperatures) {
        temperaturesSpinnerAdapter = new TemperaturesSpinnerAdapter(this, deviceId, temperatures);
        temperaturesSpinnerAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            Spinner sp = (Spinner) temperaturesLayout.findViewById(R.id.actionBarTemperaturesSpinner);
            sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    onTempSpinnerItemSelected(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            sp.setAdapter(temperaturesSpinnerAdapter);
            sp.setSelection(temperaturesSpinnerAdapter.getCount(), true);
        } else {
            IcsSpinner sp = (IcsSpinner) temperaturesLayout.findViewById(R.id.actionBarTemperaturesSpinner);
            sp.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
                    onTempSpinnerItemSelected(position);
                }

                @Override
                public void onNothingSelected(IcsAdapterView<?> parent) {
                }
            });
            sp.setAdapter(temperaturesSpinnerAdapter);
            sp.setSelection(temperaturesSpinnerAdapter.getCount(), true);
        }
    }

    /**
     * Selection events are acted on only while the temperatures layout is shown, and each row type
     * maps to a different action.
     */
    private void onTempSpinnerItemSelected(int position) {
        if (temperaturesLayout.getVisibility() != View.INVISIBLE && temperaturesLayout.getVisibility() != View.GONE) {
            if (TemperaturesSpinnerAdapter.getItemType(position) == TemperaturesSpinnerAdapter.TEMP_ROW_TYPE_TEMPERATURE) {
                onClickChangeDefaultTemperature(position);
            } else if (TemperaturesSpinnerAdapter.getItemType(position) == TemperaturesSpinnerAdapter.TEMP_ROW_TYPE_REFRESH) {
                // The refresh row sends an SMS temperature request and shows the progress dialog
                // until the reply arrives.
                SmsRequestUtils.requestTemperatures(this, deviceId);
                showSmsProcessingDialog();
                MediaUtils.playClickSound(this);
            } else if (TemperaturesSpinnerAdapter.getItemType(position) == TemperaturesSpinnerAdapter.TEMP_ROW_TYPE_GRAPH) {
                startTemperaturesChartActivity();
            }
        }
    }

    private void startTemperaturesChartActivity() {
        Intent tempChartIntent = new Intent(this, TempChartActivity_.class);
        tempChartIntent.putExtra("DEVICE_ID", deviceId);
        startActivity(tempChartIntent);
    }

    private void startDeviceLogActivity() {
        Intent historyIntent = new Intent(this, HistoryActivity_.class);
        historyIntent.putExtra("DEVICE_ID", deviceId);
        startActivity(historyIntent);
    }

    private void startAboutActivity() {
        Intent aboutIntent = new Intent(this, AboutActivity.class);
        startActivity(aboutIntent);
    }

    /**
     * Builds the delete confirmation, which runs only after Yes is pressed. It is either shown
     * directly or passed to EnterPasswordDialog when the configuration password setting is on.
     */
    private void showDeleteDeviceConfirmationDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_delete_device).setMessage(R.string.dialog_message_do_you_want_delete_device)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        DevicesManager.deleteDeviceById(ControllersActivity.this, deviceId);
                        // The position moves back one page so that it stays in range after
                        // removal. For example, deleting the last of three devices on page 2
                        // leaves page 1.
                        if (currentPagePosition > 0) {
                            currentPagePosition--;
                        }

                        devicesIds = DevicesManager.getDevicesIds(ControllersActivity.this);
                        // The loop breaks right after removing the fragment from the list, because
                        // continuing to iterate a list changed in a for-each loop would throw
                        // ConcurrentModificationException.
                        for (ControllerFragment fragment: controllersFragments) {
                            if (fragment.getDeviceId() == deviceId) {
                                controllersFragments.remove(fragment);
                                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                                break;
                            }
                        }
                        // If the last device was deleted, the screen returns to the empty state
                        // and asks for a new device, as onCreate does.
                        if (DevicesManager.getDevicesCount(ControllersActivity.this) == 0) {
                            setContentView(R.layout.fragment_devices_empty);
                            startDeviceConfigurationActivity(null, REQUEST_KEY_NEW_DEVICE_CREATED);
                        } else {
                            loadTopActionBar(devicesIds);
                            loadControllersPageViews(devicesIds);
                        }
                    }
                }).setNegativeButton(R.string.no, null);

        if (SettingsActivity.isActionLocked(this, R.string.KEY_REQ_PASS_THEN_ENTER_TO_CONFIG)) {
            EnterPasswordDialog.confirmPassword(this, alertDialog.create());
        } else {
            alertDialog.create().show();
        }
    }

    /**
     * This method builds a fresh adapter over the shared fragment list and must run after a layout
     * containing controllersPager has been set.
     */
    private void loadControllersPageViews(List<Integer> devicesIds) {
        L.d(TAG, "loadControllersPageViews()");

	    controllersAdapter = new ControllersFragmentAdapter(getSupportFragmentManager(), controllersFragments, devicesIds.size());
        controllersPager = (ViewPager) findViewById(R.id.controllersPager);
        // The offscreen limit of size - 1 keeps every device page loaded while another page is
        // shown.
        controllersPager.setOffscreenPageLimit(devicesIds.size()-1);
        controllersPager.setAdapter(controllersAdapter);

        PageIndicator controllersIndicator = (UnderlinePageIndicator) findViewById(R.id.controllersIndicator);
        controllersIndicator.setViewPager(controllersPager);
        // The indicator takes over the pager's page change listener, so this activity receives
        // page events through the indicator.
        controllersIndicator.setOnPageChangeListener(this);
    }

    /**
     * Sets the menu items and action-bar icons for the current device. With no devices, only the
     * three device menu items are hidden.
     */
    private void updateMenuItems() {
        if (isMenuItemsInitiated) {
            L.d(TAG, "updateMenuItems()");
            if (devicesIds.size() == 0) {
                historyMenuItem.setVisible(false);
                deviceConfigMenuItem.setVisible(false);
                deleteDeviceMenuItem.setVisible(false);
                return;
            } else {
                // The temperatures spinner starts hidden, and only the SECURITY case can reveal it
                // through loadTemperaturesToActionBar.
                temperaturesLayout.setVisibility(View.INVISIBLE);
                callImageView = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.actionBarCallImageView);
                refreshImageView = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.actionBarRefreshImageView);
                refreshImageView.setOnLongClickListener(onLongClickRefresh);

                historyMenuItem.setVisible(true);
                deviceConfigMenuItem.setVisible(true);
                deleteDeviceMenuItem.setVisible(true);

                DeviceWorkingMode workingMode = DeviceConfig.getWorkingMode(this, deviceId);
                // Security and automobile modes show the call and refresh icons, while gate
                // control hides them. Any other mode is only logged, so the icons keep their last
                // visibility.
                switch (workingMode) {
                    case SECURITY:
                        callImageView.setVisibility(View.VISIBLE);
                        refreshImageView.setVisibility(View.VISIBLE);
                        loadTemperaturesToActionBar();
                        break;
                    case AUTOMOBILE:
                        callImageView.setVisibility(View.VISIBLE);
                        refreshImageView.setVisibility(View.VISIBLE);
                        break;
                    case GATE_CONTROL:
                        callImageView.setVisibility(View.GONE);
                        refreshImageView.setVisibility(View.GONE);
                        break;
                    default:
                        L.e(TAG, "Device working mode not detected: " + workingMode.toString());

                }
            }
        }
    }

    /**
     * The dialog is keyed by the current deviceId, which is passed as an argument.
     */
    private void showRefreshCfgDialog() {
        FragmentManager fm = getSupportFragmentManager();

		Bundle argsBundle = new Bundle();
        argsBundle.putInt("DEVICE_ID", deviceId);

        RefreshActionCfgDialog refreshActionCfgDialog = new RefreshActionCfgDialog();
		refreshActionCfgDialog.setArguments(argsBundle);
		refreshActionCfgDialog.show(fm, TAG);
	}

	private void smsRequestGetDeviceConfig() {
        showSmsProcessingDialog();
		SmsRequestUtils.requestDeviceConfig(this, deviceId);
	}

    /**
     * Called once a security partition is chosen in ChoicePartitionDialog. The pages are redrawn,
     * and only a GSMALARM_600 device also gets a status request.
     */
    @Override
    public void onChooseSecurityPartition() {
        controllersAdapter.notifyDataSetChanged();
        if (DeviceConfig.getModel(this, deviceId) == DeviceModel.GSMALARM_600 ){
            SmsRequestUtils.requestStatus(this, this.deviceId);
        }
    }

    /**
     * Sends the partition list request by SMS for the current device and shows the progress dialog
     * while it waits.
     */
    public void onClickGetDevicePartition(View v) {
        SmsRequestUtils.requestDevicePartitions(this, deviceId);
        showSmsProcessingDialog();
    }

}
