/*
 * Edits the settings of one alarm device on a single screen. onCreate either creates a new device
 * record or takes its id from the DEVICE_ID extra, fills the views from DeviceConfig and the
 * database, then attaches listeners and validators. Edits stay in the views, in
 * tempSimExpirationDate and in copied SMS forward and accept-from lists until doPositiveClick
 * validates them and saveChanges writes them. Backing out with changes opens a save prompt, and
 * leaving a new device unsaved deletes its record. Choosing a model refills the working-mode
 * spinner, and a separate button sends an SMS request for the device's configuration.
 */
package lt.jalvabex.igsmalarm.screens;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.throrinstudio.android.common.libs.validator.Form;
import com.throrinstudio.android.common.libs.validator.Validate;
import com.throrinstudio.android.common.libs.validator.validator.NotEmptyValidator;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.adapters.AcceptSmsFromAdapter;
import lt.jalvabex.igsmalarm.adapters.SmsForwardAdapter;
import lt.jalvabex.igsmalarm.component.NoDefaultSpinner;
import lt.jalvabex.igsmalarm.db.DB;
import lt.jalvabex.igsmalarm.dialogs.GAAlertDialog;
import lt.jalvabex.igsmalarm.dialogs.SetExpirationDateDialog;
import lt.jalvabex.igsmalarm.dialogs.SmsForwardCfgDialog;
import lt.jalvabex.igsmalarm.domain.AcceptSmsFromCfg;
import lt.jalvabex.igsmalarm.domain.GsmAlarmDevice;
import lt.jalvabex.igsmalarm.domain.SelectedSmsForwards;
import lt.jalvabex.igsmalarm.domain.SmsForwardCfg;
import lt.jalvabex.igsmalarm.domain.enums.DeviceConfigNames;
import lt.jalvabex.igsmalarm.domain.enums.DeviceModel;
import lt.jalvabex.igsmalarm.domain.enums.DeviceWorkingMode;
import lt.jalvabex.igsmalarm.domain.enums.SmsForwardOption;
import lt.jalvabex.igsmalarm.receivers.SimExpirationAlarmSetter;
import lt.jalvabex.igsmalarm.tasks.TemporaryDisableViewTask;
import lt.jalvabex.igsmalarm.utils.AndroidUtils;
import lt.jalvabex.igsmalarm.utils.BitmapUtils;
import lt.jalvabex.igsmalarm.utils.BroadcastUtils;
import lt.jalvabex.igsmalarm.utils.BundleUtils;
import lt.jalvabex.igsmalarm.utils.ContactsUtils;
import lt.jalvabex.igsmalarm.utils.DeviceConfig;
import lt.jalvabex.igsmalarm.utils.DeviceUtils;
import lt.jalvabex.igsmalarm.utils.DevicesManager;
import lt.jalvabex.igsmalarm.utils.DisplayUtils;
import lt.jalvabex.igsmalarm.utils.L;
import lt.jalvabex.igsmalarm.utils.SmsRequestUtils;
import lt.jalvabex.igsmalarm.validator.GAPhoneValidator;

/**
 * Besides being a screen, the activity receives the save-changes dialog's answers through
 * doPositiveClick and doNegativeClick, the SIM date picker's result through onDateSet, and the SIM
 * dialog's cancel through doSimExpirationNegativeClickDialogListener.
 */
public class DeviceConfigActivity extends GsmAlarmActivity implements
		GAAlertDialog.DoPositiveClickDialogListener, GAAlertDialog.DoNegativeClickDialogListener,
		SetExpirationDateDialog.DoSimExpirationNegativeClickDialogListener, DatePickerDialog.OnDateSetListener {

	private static final String TAG = DeviceConfigActivity.class
			.getSimpleName();
	/**
	 * Stays -1 until isNewDevice() reads a DEVICE_ID extra or onCreate creates or restores a
	 * record; every DeviceConfig and DB call below is keyed by it.
	 */
	private int deviceId = -1;
	/**
	 * Starts true and only isNewDevice() turns it false, once a DEVICE_ID extra other than -1 is
	 * found.
	 */
	private boolean isNewDevice = true;
	private Button getDeviceConfigButton;
	private EditText nameEditText;
	private ImageButton iconImageButton;
	private EditText phoneNumberEdit;
	private NoDefaultSpinner modelSpinner;
	private Spinner workingModeSpinner;
	private TextView modelTextView;
	private TextView workingModeTextView;
	private TextView passwordText;
	private EditText passwordEdit;
	private CheckBox simExpirationCheckBox;
	private Button simExpirationDateButton;
	private ScrollView deviceConfigScrollView;
	/**
	 * Working copy that the adapter shows and the user edits; saveChanges writes it out in place
	 * of the stored rows.
	 */
	private List<SmsForwardCfg> smsForwardPhonesForUI;
	/**
	 * Rows as loaded from the database. It stays null until the forwarding list has been loaded
	 * once, and saveChanges skips forwarding rows entirely while it is null.
	 */
	private List<SmsForwardCfg> smsForwardPhonesDBCommit;
	private CheckBox smsForwardCheckBox;
	private ImageButton smsForwardAddPhone;
	private ListView smsForwardListView;
	private SmsForwardAdapter smsForwardAdapter;
	/**
	 * Editable copy for the accept-from list, written out by saveChanges.
	 */
	private List<AcceptSmsFromCfg> acceptSmsFromForUI;
	/**
	 * Stored accept-from rows; while null, saveChanges leaves the accept-from rows in the database
	 * untouched.
	 */
	private List<AcceptSmsFromCfg> acceptSmsFromDBCommit;
	private CheckBox acceptSmsFromCheckBox;
	private ImageButton acceptSmsFromAddPhone;
	private ListView acceptSmsFromListView;
	private AcceptSmsFromAdapter acceptSmsFromAdapter;
	/**
	 * Built in addValidators; doPositiveClick saves only when it passes.
	 */
	private Form validateForm;

	/**
	 * Request codes passed to startActivityForResult; onActivityResult tells the results apart by
	 * them, so each must be distinct.
	 */
	private static final int PICK_ICON_REQUEST = 9876;
	private static final int CONTACT_FOR_DEVICE = 14646;
	private static final int CONTACT_FOR_SMS_FORWARD = 4654;
	private static final int CONTACT_FOR_SMS_ACCEPT_FROM = 4655;

	/**
	 * Date picked in the dialog but not yet saved, formatted with
	 * DeviceConfig.SIM_EXPIRATION_DATE_FORMAT; null until onDateSet runs.
	 */
	private String tempSimExpirationDate;
	/**
	 * Bundle key that carries deviceId across recreation, so a new device is not created a second
	 * time.
	 */
	private static final String IN_CREATION_PROCESS_DEVICE_ID = "IN_CREATION_PROCESS_DEVICE_ID";
	/**
	 * Row index captured from the tapped row's tag before the contact picker opens;
	 * onActivityResult fills that row. -1 means nothing captured.
	 */
	private int positionOnSmsForward = -1;
	private int positionOnSmsAcceptFrom = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.d(TAG, "onCreate()");
		setContentView(R.layout.activity_device_config);
		// isNewDevice() may also set deviceId from the intent extra, so it has to run before any
		// view is filled.
		if (isNewDevice()) {
			if (savedInstanceState == null) {
				// Creates the device record at once so that every later DeviceConfig call has an
				// id; doNegativeClick deletes it again if the user leaves without saving.
				deviceId = DeviceConfig.create(this);
			} else {
				// After recreation, reuse the id saved by onSaveInstanceState instead of creating
				// another record.
				int inCreationProcessDeviceId = savedInstanceState
						.getInt(IN_CREATION_PROCESS_DEVICE_ID);
				if (inCreationProcessDeviceId != -1) {
					deviceId = inCreationProcessDeviceId;
				}
			}
		}
		// Views must be looked up before anything is loaded into them, and the validators need
		// both the views and the final deviceId, so this order matters.
		assignUIControls();
		loadConfigurationToUI(savedInstanceState);
		assignListeners(savedInstanceState);
		initActionBar();
		addValidators();
	}

	@Override
	protected void onResume() {
		L.d(TAG, "onResume()");
		super.onResume();
		showOrHideKeyboard(nameEditText.getText().toString());
		// The accept-from checkbox and list are hidden unless the phone field holds exactly this
		// fixed literal.
		if (!getPhoneNumberFromUI().equals("+37060000000")) {
			acceptSmsFromCheckBox.setVisibility(View.GONE);
			acceptSmsFromListView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_device_config, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Back is consumed and routed through goBack so unsaved edits trigger the save prompt
		// instead of closing the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled pickers leave every field as it was.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case PICK_ICON_REQUEST:
				// The icon gallery returns the chosen path in the "imagePath" extra;
				// changeIconOnUI also stores it in the button tag, which is what gets saved.
				String imagePath = data.getStringExtra("imagePath");
				changeIconOnUI(imagePath);
				break;
			case CONTACT_FOR_DEVICE:
				// The contact's display name fills the name only when the user has not typed one
				// yet; the phone number column ("data1") always replaces the phone field.
				if (TextUtils.isEmpty(getNameFromUI())) {
					nameEditText.setText(ContactsUtils.parseContactInfo(
							getContentResolver(), data,
							"display_name"));
				}
				phoneNumberEdit.setText(ContactsUtils.parseContactInfo(
						getContentResolver(), data,
						"data1"));

				break;
			case CONTACT_FOR_SMS_FORWARD:
				// positionOnSmsForward was set by onClickPickContactForSmsForward just before the
				// picker opened, and it selects the row in the working list that gets the contact.
				smsForwardPhonesForUI.get(positionOnSmsForward).setName(
						ContactsUtils.parseContactInfo(getContentResolver(),
								data, "display_name"));
				smsForwardPhonesForUI.get(positionOnSmsForward).setPhone(
						ContactsUtils.parseContactInfo(getContentResolver(),
								data, "data1"));
				// The adapter holds the same list object, so a notify call is enough to redraw the
				// changed row.
				smsForwardAdapter.notifyDataSetChanged();
				break;
			case CONTACT_FOR_SMS_ACCEPT_FROM:
				// Same as the forwarding case, with the row chosen by
				// onClickPickContactForSmsAcceptFrom.
				acceptSmsFromForUI.get(positionOnSmsAcceptFrom).setName(
						ContactsUtils.parseContactInfo(getContentResolver(),
								data, "display_name"));
				acceptSmsFromForUI.get(positionOnSmsAcceptFrom).setPhone(
						ContactsUtils.parseContactInfo(getContentResolver(),
								data, "data1"));
				acceptSmsFromAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		L.d(TAG, "onSaveInstanceState()");
		// Only the id, icon path, working-mode position and SIM checkbox are put in the bundle;
		// onCreate and the loaders read these keys back before falling back to DeviceConfig.
		outState.putInt(IN_CREATION_PROCESS_DEVICE_ID, deviceId);
		outState.putString(DeviceConfigNames.ICON.toString(),
				getIconPathFromUI());
		outState.putInt(DeviceConfigNames.WORK_MODE.toString(),
				workingModeSpinner.getSelectedItemPosition());
		outState.putBoolean(DeviceConfigNames.NOTIFY_SIM_EXPIRATION.toString(),
				simExpirationCheckBox.isChecked());
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			goBack();
			break;
		// Save goes through the same path as the dialog's positive answer: validate, save, finish.
		case R.id.menu_save:
			doPositiveClick();
			break;
		// Cancel behaves like back, so unsaved edits still prompt.
		case R.id.menu_cancel:
			goBack();
			break;
		case R.id.menu_settings:
			startSettingsActivity(this);
			break;
		case R.id.menu_help:
			startHelpActivity();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * ON CLICK METHODS
	 */
	public void onClickToggleNotifyAboutSimExpiration(View v) {
		// With no date picked yet the button shows the stored date, otherwise the picked one;
		// either way setSimExpirationDateButton hides it when the box is now unchecked.
		if (tempSimExpirationDate == null) {
			loadSimExpirationDateButton();
		} else {
			updateSimExpirationDateButton();
		}
		// Turning the option on opens the date dialog straight away and scrolls so the button that
		// appears is in view.
		if (isNotifyAboutSimExpirationFromUI()) {
			onClickSetExpirationDate(v);
			scrollDown();
		}

	}

	private void scrollDown() {
		// Posting delays the scroll until after the pending layout pass, so views that were just
		// made visible count toward the scroll range.
		deviceConfigScrollView.post(new Runnable() {
			@Override
			public void run() {
				deviceConfigScrollView.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});

	}

	public void onClickSetExpirationDate(View v) {
		// The dialog opens on the stored expiration date, or on today when there is none or the
		// stored text fails to parse.
		Calendar calendar = Calendar.getInstance();
		String expirationDateString = DeviceConfig.getSimExpirationDate(this,
				deviceId);
		if (expirationDateString != null) {
			try {
				calendar.setTime(DeviceConfig.SIM_EXPIRATION_DATE_FORMAT
						.parse(expirationDateString));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// Calendar.MONTH is zero-based, the same convention DatePicker uses, so it is passed on
		// unchanged.
		showSimExpirationDialog(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
	}

	private void showSimExpirationDialog(int year, int month, int day) {
		FragmentManager fm = getSupportFragmentManager();
		SetExpirationDateDialog setExpirationDateDialog = SetExpirationDateDialog
				.newInstance(year, month, day);
		setExpirationDateDialog.show(fm, "fragment_set_simExpiration_dialog");
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// Only the date fields change, so the stored text holds just the date in the shared
		// format. The value lives in tempSimExpirationDate until saveChanges persists it.
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day);
		tempSimExpirationDate = DeviceConfig.SIM_EXPIRATION_DATE_FORMAT
				.format(calendar.getTime());
		updateSimExpirationDateButton();
		L.d(TAG, "Set temporary sim card expiration date: "
				+ tempSimExpirationDate);
	}

	public void onClickGetDeviceConfig(View v) {
		L.d(TAG, "onClickGetDeviceConfig()");
		// Temporarily disables the tapped button, so repeated taps do not send several requests.
		new TemporaryDisableViewTask(v);
		// The phone number and model are written to config and the device row right away, before
		// any save, so the SMS request goes to the number currently on screen.
		DeviceConfig.setDeviceConfigSyncFinished(this, deviceId, false);
		DeviceConfig.setPhoneNumber(this, deviceId, getPhoneNumberFromUI());
		DeviceConfig.setModel(this, deviceId,
				getModelByName(modelSpinner.getSelectedItem().toString()));
		updatePhoneNumberOnDb();
		// A saved device with at least one controller asks for confirmation first, because the
		// requested configuration would overwrite the current one.
		if (isDeviceHaveAnyController()) {
			showOverrideDeviceConfigDialog();
		} else {
			smsRequestGetDeviceConfig();
		}
	}

	public void onClickPickContact(View v) {
		pickContactFor(CONTACT_FOR_DEVICE);
		DeviceUtils.showKeyboard(this, v);
	}

	private void pickContactFor(int contactFor) {
		L.d(TAG, "pickContactFor()");
		// The MIME type limits the picker to phone entries; the request code decides which field
		// onActivityResult fills.
		Intent pickContactIntent = new Intent(Intent.ACTION_PICK);
		// Show user only contacts w/ phone numbers
		pickContactIntent
				.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
		startActivityForResult(pickContactIntent, contactFor);
	}

	/**
	 * HELPER METHODS
	 */

	private void initActionBar() {
		getSupportActionBar().setTitle(
				getString(R.string.device_pref_device_configuration));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The action bar icon comes from the stored icon path, so it does not follow a new icon
		// picked on this screen before saving.
		getSupportActionBar().setIcon(
				BitmapUtils.getDrawable(this,
						DeviceConfig.getIconPath(this, deviceId)));
	}

	private void addValidators() {
		validateForm = new Form();
		// The model and working-mode text views mirror the spinners, so required-field errors can
		// be shown on them.
		createNotEmptyValidation(nameEditText);
		createNotEmptyValidation(phoneNumberEdit);
		createNotEmptyValidation(modelTextView);
		createNotEmptyValidation(workingModeTextView);
		// The longest allowed name depends on screen density: low 6, medium 8, high and TV 16,
		// xhigh and above 20, and any other density falls back to 6.
		switch (DisplayUtils.getDensityDpi(this)) {
		case DisplayMetrics.DENSITY_LOW:
			nameEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			nameEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
			break;
		case DisplayMetrics.DENSITY_TV:
		case DisplayMetrics.DENSITY_HIGH:
			nameEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) });
			break;
		case DisplayMetrics.DENSITY_XHIGH:
		case DisplayMetrics.DENSITY_400:
		case DisplayMetrics.DENSITY_XXHIGH:
		case DisplayMetrics.DENSITY_XXXHIGH:
			nameEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
			break;
		default:
			nameEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
			break;
		}
		Validate phoneValidate = new Validate(phoneNumberEdit);
		phoneValidate
				.addValidator(new GAPhoneValidator(this, deviceId));
		validateForm.addValidates(phoneValidate);
	}

	private void createNotEmptyValidation(TextView editText) {
		Validate requiredField = new Validate(editText);
		requiredField
				.addValidator(new NotEmptyValidator(this, R.string.valid_msg_must_complete));
		validateForm.addValidates(requiredField);
	}

	private void smsRequestGetDeviceConfig() {
		// The processing dialog is shown before the SMS is sent, so the user sees the request as
		// pending.
		showSmsProcessingDialog();
		SmsRequestUtils.requestDeviceConfig(this, deviceId);
	}

	public void onClickGallery(View v) {
		Intent galleryIntent = new Intent(getApplicationContext(),
				IconsGalleryActivity.class);
		// The gallery gets the current name typed on screen as its title, not the stored one.
		galleryIntent.putExtra("galleryTitle", getNameFromUI());
		startActivityForResult(galleryIntent, PICK_ICON_REQUEST);
	}

	private boolean isDeviceHaveAnyController() {
		// isSaved is checked first, so a device that was never saved counts as having no
		// controllers without the count being queried.
		return DeviceConfig.isSaved(this, deviceId)
				&& DeviceConfig.getControllersCountByDeviceId(this, deviceId) > 0;
	}

	private void assignListeners(final Bundle savedInstanceState) {
		// The get-config button is enabled or disabled on every edit of the phone number.
		phoneNumberEdit.addTextChangedListener(enableDisableGetDeviceConfigButtonWatcher());

		modelSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parentView,
							View selectedItemView, int position, long id) {
						// The spinner position indexes the devices_values array, which must run
						// parallel to the devices display array; the value found is a DeviceModel
						// constant name.
						String deviceValue = getResources().getStringArray(
								R.array.devices_values)[modelSpinner
								.getSelectedItemPosition()];
						modelTextView.setText(deviceValue);
						// Clears any required-field error left from an earlier failed validation.
						modelTextView.setError(null, null);
						loadWorkingModesArrayByModel(deviceValue);
						// savedInstanceState is captured at onCreate, so every later model change
						// reapplies the restored position or the stored working mode to the new
						// list.
						setWorkingMode(savedInstanceState);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parentView) {
					}
				});

		workingModeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						workingModeTextView.setText(getWorkingModeFromUI()
								.toString());
						workingModeTextView.setError(null, null);
						// Gate control hides the password row; every other mode shows it.
						if (getWorkingModeFromUI() == DeviceWorkingMode.GATE_CONTROL) {
							passwordText.setVisibility(View.GONE);
							passwordEdit.setVisibility(View.GONE);
						} else {
							passwordText.setVisibility(View.VISIBLE);
							passwordEdit.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	private void changeIconOnUI(String imagePath) {
		iconImageButton.setImageDrawable(BitmapUtils.getDrawable(this,
				imagePath));
		// The tag is the only place the chosen path is kept; getIconPathFromUI reads it, so the
		// button needs a tag before any save or state save.
		iconImageButton.setTag(imagePath);
	}

	private void saveChanges() {
		DeviceConfig.setName(this, deviceId, getNameFromUI());
		DeviceConfig.setModel(this, deviceId,
				getModelByName(modelSpinner.getSelectedItem().toString()));
		DeviceConfig.setWorkingMode(this, deviceId, getWorkingModeFromUI());
		// Spaces are removed before storing, e.g. "12 34 56" is saved as "123456".
		DeviceConfig.setPhoneNumber(this, deviceId, getPhoneNumberFromUI()
				.replaceAll(" ", ""));
		DeviceConfig.setPassword(this, deviceId, getPasswordFromUI());
		DeviceConfig.setIconPath(this, deviceId, getIconPathFromUI());
		DeviceConfig.setIsSaved(this, deviceId, true);
		updatePhoneNumberOnDb();

		DeviceConfig.setNotifyAboutSimExpiration(this, deviceId,
				isNotifyAboutSimExpirationFromUI());
		// The date is written and the alarm rescheduled only when the option is on and a date was
		// picked during this session; the on/off flag itself is always saved.
		if (isNotifyAboutSimExpirationFromUI() && tempSimExpirationDate != null) {
			DeviceConfig.setSimExpirationDate(this, deviceId,
					tempSimExpirationDate);
			new SimExpirationAlarmSetter().updateAllAlarms(this,
					Arrays.asList(deviceId));
		}
		DeviceConfig.setSmsForward(this, deviceId,
				smsForwardCheckBox.isChecked());

		// Forwarding rows are replaced only when the list was loaded. Each stored row's selected
		// options are deleted first, then every stored row for the device, then each UI row with a
		// phone is written together with its options.
		if (smsForwardPhonesDBCommit != null) {
			for (SmsForwardCfg forwardCfg : smsForwardPhonesDBCommit) {
				if (forwardCfg.getId() != null) {
					DB.instance(this).deleteSelectedSmsForwardsById(forwardCfg.getId());
				}
			}
			DB.instance(this).deleteSmsForwardCfgByDeviceId(deviceId);
			for (SmsForwardCfg forwardCfg : smsForwardPhonesForUI) {
				// Rows whose phone was left blank, such as the empty row added to an empty list,
				// are dropped.
				if (!TextUtils.isEmpty(forwardCfg.getPhone())) {
					DB.instance(this).getSmsForwardCfgDao()
							.createOrUpdate(forwardCfg);
					for (SelectedSmsForwards selectedForwards : forwardCfg
							.getSelectedSmsForwardOptions()) {
						DB.instance(this).getSelectedSmsForwardOptionDao()
								.createOrUpdate(selectedForwards);
					}
				}
			}
		}

		
		DeviceConfig.setAcceptSmsFrom(this, deviceId, acceptSmsFromCheckBox.isChecked());
		if (acceptSmsFromDBCommit != null) {
			// All stored accept-from rows for the device are deleted and the UI rows that have a
			// phone are written again.
			DB.instance(this).deleteAcceptSmsFromCfgByDeviceId(deviceId);
			for (AcceptSmsFromCfg acceptSmsFromCfg: acceptSmsFromForUI) {
				if (!TextUtils.isEmpty(acceptSmsFromCfg.getPhone())) {
					DB.instance(this).getAcceptSmsFromCfgDao().createOrUpdate(acceptSmsFromCfg);
				}
			}
		}
		// Runs before finish() in doPositiveClick, so the caller receives the result.
		saveDeviceCreationStatusToExtra();
		BroadcastUtils.notifyWidgetsAboutDeviceChanges(this, deviceId);
		L.d(TAG,
				String.format("Device with ID: %d has been created or updated",
						deviceId) + ", phone number: " + getPhoneNumberFromUI());
	}

	private void saveDeviceCreationStatusToExtra() {
		// Only a new device reports IS_NEW_DEVICE_CREATED with RESULT_OK; edits to an existing
		// device leave the result unset.
		if (isNewDevice) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("IS_NEW_DEVICE_CREATED", true);
			setResult(RESULT_OK, returnIntent);
		}
	}

	private String getDefaultIconPathForDevice() {
		return "drawable/gallery_house";
	}

	private void updatePhoneNumberOnDb() {
		// The device row is fetched by id and updated in place, so a record for deviceId must
		// already exist.
		GsmAlarmDevice device = getDb().getDevicesReDao().queryForId(deviceId);
		device.setPhoneNumber(getPhoneNumberFromUI().replaceAll(" ", ""));
		getDb().getDevicesReDao().update(device);
	}

	private boolean isEnyFieldChanged() {
		// Short-circuit OR over seven field checks, each comparing what is on screen with the
		// values stored in DeviceConfig.
		return (isNameChanged() || isModelChanged() || isWorkingModeChanged()
				|| isPhoneNumberChanged() || isPasswordChanged()
				|| isIconChanged() || isSimExpirationChanged());
	}

	private boolean isNameChanged() {
		return !(getNameFromUI().equals(DeviceConfig.getName(this, deviceId)));
	}

	private boolean isIconChanged() {
		return !(getIconPathFromUI().equals(DeviceConfig.getIconPath(this,
				deviceId)));
	}

	private boolean isModelChanged() {
		// When the spinner shows no selection the model counts as unchanged.
		return (modelSpinner.getSelectedItem() == null) ? false
				: getModelByName(modelSpinner.getSelectedItem().toString()) != DeviceConfig
						.getModel(this, deviceId);
	}

	private boolean isWorkingModeChanged() {
		return !(getWorkingModeFromUI().equals(DeviceConfig.getWorkingMode(
				this, deviceId)));
	}

	private boolean isPhoneNumberChanged() {
		// Compares the raw text with the stored number, which saveChanges stores without spaces,
		// so a number typed with spaces counts as changed.
		return !(getPhoneNumberFromUI()
				.equals(DeviceConfig.getPhoneNumber(this, deviceId)));
	}

	private boolean isPasswordChanged() {
		return !(getPasswordFromUI()
				.equals(DeviceConfig.getPassword(this, deviceId)));
	}

	private boolean isSimExpirationChanged() {
		// A different on/off state from the stored one always counts as a change.
		boolean changed = true;
		if (isNotifyAboutSimExpirationFromUI() == DeviceConfig
				.isNotifyAboutSimExpiration(this, deviceId)) {
			if (isNotifyAboutSimExpirationFromUI()) {
				String oldExpiration = DeviceConfig.getSimExpirationDate(this,
						deviceId);
				String newExpiration = tempSimExpirationDate;
				// With the option on, a change needs both a stored date and a newly picked one; if
				// no date was picked this session, nothing changed.
				if (oldExpiration == null || newExpiration == null) {
					changed = false;
				} else {
					try {
						Date oldExpirationDate = DeviceConfig.SIM_EXPIRATION_DATE_FORMAT
								.parse(oldExpiration);
						Date newExpirationDate = DeviceConfig.SIM_EXPIRATION_DATE_FORMAT
								.parse(newExpiration);
						// Comparing the parsed dates ignores text differences that parse to the
						// same day; a parse failure counts as no change.
						if (oldExpirationDate.compareTo(newExpirationDate) == 0) {
							changed = false;
						}
					} catch (ParseException e) {
						e.printStackTrace();
						changed = false;
					}
				}
			} else {
				changed = false;
			}
		}
		return changed;
	}

	private void loadConfigurationToUI(Bundle savedInstanceState) {
		// Order matters: loadModels must set the adapter before setModelFromConfig selects a
		// position, the SIM checkbox must be set before the date button reads it, and both list
		// checkboxes before their lists, which read them.
		setNameFromConfig();
		setIcon(savedInstanceState);
		loadModels();
		setModelFromConfig();
		setPhoneNumberFromConfig();
		setPasswordFromConfig();
		setNotifyAboutSimExpiration(savedInstanceState);
		loadSimExpirationDateButton();
		loadSmsForwardCheckBox();
		loadSmsForwardList();
		loadAcceptSmsFromCheckBox();
		loadAcceptSmsFromList();
		// For an existing device this also sets the button's enabled state from the phone number
		// just loaded.
		hideGetDeviceConfigBtn(isNewDevice());
	}

	private void loadSmsForwardCheckBox() {
		smsForwardCheckBox.setChecked(DeviceConfig.isSmsForward(this, deviceId));
	}
	
	private void loadAcceptSmsFromCheckBox() {
		acceptSmsFromCheckBox.setChecked(DeviceConfig.isAcceptSmsFrom(this, deviceId));
	}

	
	private void loadSmsForwardList() {
		// The list is only loaded while the checkbox is on; otherwise both lists stay null and
		// saveChanges skips the forwarding rows.
		boolean isSmsForward = smsForwardCheckBox.isChecked();
		setSmsForwardingComponentsVisibility(isSmsForward);
		if (isSmsForward) {
			smsForwardPhonesDBCommit = DB.instance(this).getSmsForwardCfg( deviceId );
			// The UI edits a copy, so the loaded rows remain the record of what to delete on save.
			smsForwardPhonesForUI = copySmsForward(smsForwardPhonesDBCommit);
			// An empty list gets one blank row so there is something to fill in; the row is
			// dropped on save if its phone stays blank.
			if (smsForwardPhonesForUI.isEmpty()) {
				smsForwardPhonesForUI = new ArrayList<SmsForwardCfg>();
				addNewSmsForwardListItem();	
			}
			smsForwardAdapter = new SmsForwardAdapter(this, smsForwardPhonesForUI);
			smsForwardListView.setAdapter(smsForwardAdapter);
			// The list height is set to fit all its rows, because it sits inside the scroll view.
			AndroidUtils.setListViewHeightBasedOnChildren(smsForwardListView);
		}
	}
	
	private void loadAcceptSmsFromList() {
		boolean isAcceptSmsFrom= acceptSmsFromCheckBox.isChecked();
		setAcceptSmsFromComponentsVisibility(isAcceptSmsFrom);
		if (isAcceptSmsFrom) {
			// Same scheme as the forwarding list: the stored rows are kept, and a copy is edited.
			acceptSmsFromDBCommit = DB.instance(this).getAcceptSmsFromCfg( deviceId );
			acceptSmsFromForUI = copyAcceptSmsFrom(acceptSmsFromDBCommit);
			if (acceptSmsFromForUI.isEmpty()) {
				acceptSmsFromForUI = new ArrayList<AcceptSmsFromCfg>();
				addNewAcceptSmsFromListItem();	
			}
			acceptSmsFromAdapter = new AcceptSmsFromAdapter(this, acceptSmsFromForUI);
			acceptSmsFromListView.setAdapter(acceptSmsFromAdapter);
			AndroidUtils.setListViewHeightBasedOnChildren(acceptSmsFromListView);
		}
	}
	
	/**
	 * Makes new config objects carrying the device id, phone and name, and rebuilds each selected
	 * option so it points to the new parent rather than the loaded one.
	 */
	public static List<SmsForwardCfg> copySmsForward(List<SmsForwardCfg> smsForwardPhonesDBCommit) {
		List<SmsForwardCfg> smsForwardPhonesCopy = new ArrayList<SmsForwardCfg>();
		for (SmsForwardCfg smsForwardCfg : smsForwardPhonesDBCommit) {
			SmsForwardCfg forwardCfgCopy = new SmsForwardCfg(smsForwardCfg.getDeviceId(), smsForwardCfg.getPhone(), smsForwardCfg.getName());
			List<SelectedSmsForwards> selectedSmsForwardsesCopy = new ArrayList<SelectedSmsForwards>();
			for (SelectedSmsForwards smsForwards : smsForwardCfg.getSelectedSmsForwardOptions()) {
				selectedSmsForwardsesCopy.add(new SelectedSmsForwards(forwardCfgCopy, smsForwards.getSmsForwardOption()));
			}
			forwardCfgCopy.setSelectedSmsForwardOptions(selectedSmsForwardsesCopy);
			smsForwardPhonesCopy.add(forwardCfgCopy);
		}
		return smsForwardPhonesCopy;
	}
	
	/**
	 * Copies only the device id, phone and name of each row.
	 */
	public static List<AcceptSmsFromCfg> copyAcceptSmsFrom(List<AcceptSmsFromCfg> acceptSmsFromDBCommit) {
		List<AcceptSmsFromCfg> acceptSmsFromCfgPhonesCopy = new ArrayList<AcceptSmsFromCfg>();
		for (AcceptSmsFromCfg acceptSmsFromCfg : acceptSmsFromDBCommit) {
			AcceptSmsFromCfg acceptSmsFromCfgCopy = new AcceptSmsFromCfg(acceptSmsFromCfg.getDeviceId(), acceptSmsFromCfg.getPhone(), acceptSmsFromCfg.getName());
			acceptSmsFromCfgPhonesCopy.add(acceptSmsFromCfgCopy);
		}
		return acceptSmsFromCfgPhonesCopy;
	}
	
	private void hideGetDeviceConfigBtn(boolean isNewDevice) {
		if (isNewDevice) {
			getDeviceConfigButton.setVisibility(View.GONE);
		} else {
			// For an existing device the button stays visible and is enabled according to the
			// phone length.
			enableDisableGetDeviceConfigButton(getPhoneNumberFromUI());
		}
	}

	private void assignUIControls() {
		nameEditText = (EditText) findViewById(R.id.deviceConfigNameEditText);
		iconImageButton = (ImageButton) findViewById(R.id.deviceConfigIconImageButton);
		modelSpinner = (NoDefaultSpinner) findViewById(R.id.deviceConfigModelSpinner);
		workingModeSpinner = (Spinner) findViewById(R.id.deviceConfigWorkingModeSpinner);
		modelTextView = (TextView) findViewById(R.id.deviceConfigModelTextView);
		workingModeTextView = (TextView) findViewById(R.id.deviceConfigWorkingModeTextView);
		phoneNumberEdit = (EditText) findViewById(R.id.deviceConfigPhoneNumberEditText);
		passwordText = (TextView) findViewById(R.id.deviceConfigPasswordTextView);
		passwordEdit = (EditText) findViewById(R.id.deviceConfigPasswordEditText);
		getDeviceConfigButton = (Button) findViewById(R.id.deviceConfigGetDeviceConfigButton);
		simExpirationCheckBox = (CheckBox) findViewById(R.id.deviceConfigNotifyAboutSimExpirationCheckBox);
		simExpirationDateButton = (Button) findViewById(R.id.deviceConfigSimExpirationButton);
		deviceConfigScrollView = (ScrollView) findViewById(R.id.deviceConfigScrollView);
		smsForwardCheckBox = (CheckBox) findViewById(R.id.deviceConfigSmsForwardCheckBox);
		smsForwardAddPhone = (ImageButton) findViewById(R.id.deviceConfigSmsForwardAddPhoneImgBtn);
		smsForwardListView = (ListView) findViewById(R.id.deviceConfigSmsForwardListView);
		acceptSmsFromCheckBox = (CheckBox) findViewById(R.id.deviceConfigAcceptSMSFromCheckBox);
		acceptSmsFromAddPhone = (ImageButton) findViewById(R.id.deviceConfigAcceptSMSFromAddImgBtn);
		acceptSmsFromListView = (ListView) findViewById(R.id.deviceConfigAcceptSMSFromListView);
		// A new device shows none of the SIM, forwarding or accept-from controls and none of the
		// get-config button.
		if (isNewDevice()) {
			getDeviceConfigButton.setVisibility(View.GONE);
			simExpirationCheckBox.setVisibility(View.GONE);
			simExpirationDateButton.setVisibility(View.GONE);
			smsForwardCheckBox.setVisibility(View.GONE);
			acceptSmsFromCheckBox.setVisibility(View.GONE);
			setSmsForwardingComponentsVisibility(false);
			setAcceptSmsFromComponentsVisibility(false);
		}
	}

	private TextWatcher enableDisableGetDeviceConfigButtonWatcher() {
		return new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Receives the whole current text, so the check sees the length after the edit.
				enableDisableGetDeviceConfigButton(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};
	}

	/**
	 * If phone number text is shorter than 4 characters disable get config button
	 * 
	 * @param phoneNumber
	 */
	private void enableDisableGetDeviceConfigButton(CharSequence phoneNumber) {
		// The length includes spaces, so "12 3" (four characters) already enables the button.
		if (phoneNumber.length() < 4) {
			getDeviceConfigButton.setEnabled(false);
		} else {
			getDeviceConfigButton.setEnabled(true);
		}
	}

	private void setPasswordFromConfig() {
		passwordEdit.setText(DeviceConfig.getPassword(this, deviceId));
	}

	private void setPhoneNumberFromConfig() {
		phoneNumberEdit.setText(DeviceConfig.getPhoneNumber(this, deviceId));
	}

	private void setNotifyAboutSimExpiration(Bundle savedInstanceState) {
		// Restored checkbox state takes priority over the stored value, so a rotation keeps an
		// unsaved toggle.
		if (savedInstanceState != null) {
			simExpirationCheckBox.setChecked(savedInstanceState
					.getBoolean(DeviceConfigNames.NOTIFY_SIM_EXPIRATION
							.toString()));
		} else {
			simExpirationCheckBox.setChecked(DeviceConfig
					.isNotifyAboutSimExpiration(this, deviceId));
		}
	}

	private boolean isNotifyAboutSimExpirationFromUI() {
		return simExpirationCheckBox.isChecked();
	}

	private void loadSimExpirationDateButton() {
		setSimExpirationDateButton(DeviceConfig.getSimExpirationDate(this,
				deviceId));
	}

	private void updateSimExpirationDateButton() {
		setSimExpirationDateButton(tempSimExpirationDate);
	}

	private void setSimExpirationDateButton(String expirationDate) {
		L.d(TAG, "setSimExpirationDateButton()");
		// The button is shown only when the option is on and a date exists, with the date inserted
		// into the prefix string.
		if (isNotifyAboutSimExpirationFromUI() && expirationDate != null) {
			String buttonText = String.format(getString(R.string.device_pref_sim_expiration_date_button_prefix), expirationDate);
			simExpirationDateButton.setText(buttonText);
			simExpirationDateButton.setVisibility(View.VISIBLE);
		} else {
			simExpirationDateButton.setVisibility(View.GONE);
		}

	}

	private void loadModels() {
		// Display names come from R.array.devices; getModelByName maps them back through the same
		// array.
		ArrayAdapter<CharSequence> modelsAdapter = ArrayAdapter
				.createFromResource(this, R.array.devices,
						android.R.layout.simple_spinner_item);
		modelsAdapter
				.setDropDownViewResource(R.layout.spinner_item_controller_connection);
		modelSpinner.setAdapter(modelsAdapter);
	}

	private void loadWorkingModesArrayByModel(String deviceValue) {
		// Enabled first, so only the NOT_SELECTED case ends up disabled.
		workingModeSpinner.setEnabled(true);
		ArrayAdapter<CharSequence> workingModesAdapter;
		// deviceValue has to be a DeviceModel constant name; valueOf throws for any other text
		// before the switch is reached.
		switch (DeviceModel.valueOf(deviceValue)) {
		case NOT_SELECTED:
			workingModesAdapter = ArrayAdapter
					.createFromResource(this, R.array.no_selected_work_mode,
							android.R.layout.simple_spinner_item);
			workingModeSpinner.setEnabled(false);
			break;
		case GSMALARM_220:
			workingModesAdapter = ArrayAdapter
					.createFromResource(this, R.array.default_work_modes,
							android.R.layout.simple_spinner_item);
			break;
		case GSMALARM_330:
			workingModesAdapter = ArrayAdapter
					.createFromResource(this, R.array.default_work_modes,
							android.R.layout.simple_spinner_item);
			break;
		case GSMALARM_340:
			workingModesAdapter = ArrayAdapter
					.createFromResource(this, R.array.default_work_modes,
							android.R.layout.simple_spinner_item);
			break;
		// Only GSMALARM_420 has its own mode list; getWorkingModeFromUI must pick its value array
		// by the same rule.
		case GSMALARM_420:
			workingModesAdapter = ArrayAdapter
					.createFromResource(this, R.array.ga_420_work_modes,
							android.R.layout.simple_spinner_item);
			break;
		case GSMALARM_500:
			workingModesAdapter = ArrayAdapter
					.createFromResource(this, R.array.default_work_modes,
							android.R.layout.simple_spinner_item);
			break;
		case GSMALARM_600:
			workingModesAdapter = ArrayAdapter
					.createFromResource(this, R.array.default_work_modes,
							android.R.layout.simple_spinner_item);
			break;
		default:
			throw new RuntimeException(
					"Device model not found, device model '"
							+ deviceValue
							+ "' not described in method : loadWorkingModesArrayByModel()");
		}
		workingModesAdapter
				.setDropDownViewResource(R.layout.spinner_item_controller_connection);
		workingModeSpinner.setAdapter(workingModesAdapter);
	}

	private void setWorkingMode(Bundle savedInstanceState) {
		// A restored position is applied as is; otherwise the stored mode maps to a fixed
		// position, SECURITY 0, GATE_CONTROL 1, AUTOMOBILE 2.
		if (savedInstanceState != null) {
			int selectedWorkMode = savedInstanceState
					.getInt(DeviceConfigNames.WORK_MODE.toString());
			workingModeSpinner.setSelection(selectedWorkMode);
		} else {
			switch (DeviceConfig.getWorkingMode(this, deviceId)) {
			case SECURITY:
				// Each setSelection is skipped when the mode list is shorter than the needed
				// position, leaving the spinner's own default.
				if (workingModeSpinner.getCount() > 0) {
					workingModeSpinner.setSelection(0);
				}
				break;
			case GATE_CONTROL:
				if (workingModeSpinner.getCount() > 1) {
					workingModeSpinner.setSelection(1);
				}
				break;
			case AUTOMOBILE:
				if (workingModeSpinner.getCount() > 2) {
					workingModeSpinner.setSelection(2);
				}
				break;
			default:
				break;
			}
		}
	}

	private void setNameFromConfig() {
		nameEditText.setText(DeviceConfig.getName(this, deviceId));
		showOrHideKeyboard(nameEditText.getText().toString());
	}

	private void showOrHideKeyboard(String text) {
		// An empty name shows the keyboard so the user can type at once; otherwise the keyboard is
		// hidden and the cursor moves to the end of the name.
		if (text.equals("")) {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		} else {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			nameEditText.setSelection(nameEditText.getText().length());
		}
	}

	private void setIcon(Bundle savedInstanceState) {
		// Saved state first, then the stored path, then the default house icon.
		String iconPath = null;
		if (savedInstanceState != null) {
			iconPath = BundleUtils.getString(savedInstanceState,
					DeviceConfigNames.ICON.toString());
		}
		if (iconPath == null) {
			iconPath = DeviceConfig.getIconPath(this, deviceId);
		}
		if (iconPath == null) {
			iconPath = getDefaultIconPathForDevice();
		}
		changeIconOnUI(iconPath);
	}

	private void setModelFromConfig() {
		DeviceModel model = DeviceConfig.getModel(this, deviceId);
		// With no model, nothing is selected, the working mode is locked, and its text view stays
		// visible so a validation error can show.
		if (model == DeviceModel.NOT_SELECTED) {
			modelSpinner.setSelection(AdapterView.INVALID_POSITION);
			workingModeSpinner.setEnabled(false);
			workingModeTextView.setVisibility(View.VISIBLE);
			setValidatorsIconsPadding();
			getDeviceConfigButton.setVisibility(View.GONE);
		} else {
			// getModelIndex's result is used directly as the spinner position.
			int modelIndex = getModelIndex(model);
			modelSpinner.setSelection(modelIndex);
			workingModeSpinner.setEnabled(true);
			workingModeTextView.setVisibility(View.INVISIBLE);
			getDeviceConfigButton.setVisibility(View.VISIBLE);
		}
	}

	private void setValidatorsIconsPadding() {
		// Only below Ice Cream Sandwich do the text views get the 10-pixel left and top padding.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			modelTextView.setPadding(10, 10, 0, 0);
			workingModeTextView.setPadding(10, 10, 0, 0);
		}
	}

	private int getModelIndex(DeviceModel model) {
		// Counting starts at -1, so the first enum constant maps to -1 and the second to 0;
		// spinner position k matches the constant k+1 places into DeviceModel.values().
		int nameIndex = -1;
		for (DeviceModel modelValue : DeviceModel.values()) {
			if (modelValue == model) {
				return nameIndex;
			}
			nameIndex++;
		}
		// Reached only if model matches no constant, such as a null model.
		throw new IllegalArgumentException(
				"Device model not found check resources and device model enum values");
	}

	private boolean isNewDevice() {
		if (isNewDevice) {
			// While still new, each call reads DEVICE_ID from the extras into deviceId; a value of
			// -1 keeps the device new.
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				deviceId = extras.getInt("DEVICE_ID");
				if (deviceId != -1) {
					isNewDevice = false;
				}
			}
		}
		return isNewDevice;
	}

	private String getNameFromUI() {
		return nameEditText.getText().toString();
	}

	private String getIconPathFromUI() {
		return iconImageButton.getTag().toString();
	}

	private DeviceModel getModelByName(String modelNameOnUI) {
		int nameIndex = -1;
		// The display name's position in R.array.devices picks the constant name at the same
		// position in devices_values; a name not in the array throws.
		for (String modelName : getResources().getStringArray(R.array.devices)) {
			nameIndex++;
			if (modelName.equals(modelNameOnUI)) {
				return DeviceModel.valueOf(getResources().getStringArray(
						R.array.devices_values)[nameIndex]);
			}
		}
		throw new IllegalArgumentException(
				"Device model not found in resources list");
	}

	private DeviceWorkingMode getWorkingModeFromUI() {
		DeviceWorkingMode mode;
		// Without a selection the mode defaults to SECURITY.
		if (workingModeSpinner.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
			mode = DeviceWorkingMode.SECURITY;
		} else {
			// The selected position indexes the value array that matches the list loaded by
			// loadWorkingModesArrayByModel, the 420 list for GSMALARM_420 and the default list
			// otherwise.
			mode = DeviceWorkingMode
					.valueOf(getModelByName(modelSpinner.getSelectedItem()
							.toString()) == DeviceModel.GSMALARM_420 ? getResources()
							.getStringArray(R.array.ga_420_work_modes_values)[workingModeSpinner
							.getSelectedItemPosition()]
							: getResources().getStringArray(
									R.array.default_work_modes_values)[workingModeSpinner
									.getSelectedItemPosition()]);
		}
		return mode;
	}

	private String getPhoneNumberFromUI() {

		return phoneNumberEdit.getText().toString();
	}

	private String getPasswordFromUI() {
		return passwordEdit.getText().toString();
	}

	private void showSaveChangesDialog() {
		FragmentManager fm = getSupportFragmentManager();
		// This dialog sets no listeners here; its answers reach doPositiveClick and
		// doNegativeClick, which this activity implements for GAAlertDialog.
		GAAlertDialog saveChangesDialog = GAAlertDialog.newInstance(
				R.string.dialog_save_changes_title,
				R.string.dialog_do_you_want_to_save_changes_message);
		saveChangesDialog.show(fm, "fragment_save_changes_dialog");
	}

	private void showOverrideDeviceConfigDialog() {
		FragmentManager fm = getSupportFragmentManager();
		GAAlertDialog overrideConfigDialog = GAAlertDialog.newInstance(
				R.string.dialog_override_device_config_title,
				R.string.dialog_override_device_config_message);
		// Confirming sends the configuration request; declining does nothing.
		overrideConfigDialog
				.setOnClickPositiveButtonListener(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface,
							int which) {
						L.d(TAG, "Do override configuration");
						smsRequestGetDeviceConfig();
					}
				});
		overrideConfigDialog
				.setOnClickNegativeButtonListener(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface,
							int which) {
						L.d(TAG, "getOnClickNegativeButtonListener(), Do nothing");
					}
				});
		overrideConfigDialog.show(fm, "fragment_override_config_dialog");
	}

	@Override
	public void doPositiveClick() {
		// Nothing is saved and the screen stays open while any validator fails.
		if (validateForm.validate()) {
			// Checked before saveChanges, because saving overwrites the stored model this
			// comparison reads.
			if (isModelChanged()) {
				DeviceModel model = getModelByName(modelSpinner
						.getSelectedItem().toString());
				DeviceConfig.initRefreshActionCfg(this, deviceId, model);
			}
			saveChanges();
			finish();
		}
	}

	@Override
	public void doNegativeClick() {
		if (isNewDevice()) {
			// Removes the record created in onCreate, so an abandoned new device leaves nothing
			// behind.
			DevicesManager.deleteDeviceById(this, deviceId);
		}
		finish();
	}

	private void goBack() {
		L.d(TAG, "goBack()");
		// Without changes this goes straight to doNegativeClick, which also deletes an unsaved new
		// device.
		if (isEnyFieldChanged()) {
			showSaveChangesDialog();
		} else {
			doNegativeClick();
		}

	}

	

	@Override
	public void doSimExpirationNegativeClickDialogListener() {
		L.d(TAG, "Cancel sim card expiration date dialog.");
		// Cancelling the date dialog puts the checkbox back to its stored state and hides the date
		// button; tempSimExpirationDate is not cleared.
		simExpirationCheckBox.setChecked(DeviceConfig
				.isNotifyAboutSimExpiration(this, deviceId));
		setSimExpirationDateButton(null);
	}

	/**
	 * SMS Forward Logic
	 */

	public void onClickToggleSmsForwarding(View view) {
		setSmsForwardingComponentsVisibility(smsForwardCheckBox.isChecked());
		// Each time the box is checked the list is rebuilt from the database, which drops any
		// unsaved rows.
		if (smsForwardCheckBox.isChecked()) {
			loadSmsForwardList();
			scrollDown();
		}
	}

	private void setSmsForwardingComponentsVisibility(boolean isVisible) {
		int visibility;
		if (isVisible) {
			visibility = View.VISIBLE;
		} else {
			visibility = View.GONE;
		}
		smsForwardAddPhone.setVisibility(visibility);
		smsForwardListView.setVisibility(visibility);
	}

	public void onClickToggleAcceptSmsFrom(View view) {
		setAcceptSmsFromComponentsVisibility(acceptSmsFromCheckBox.isChecked());
		// Rebuilds the accept-from list from the database, as the forwarding toggle does.
		if (acceptSmsFromCheckBox.isChecked()) {
			loadAcceptSmsFromList();
			scrollDown();
		}
	}
	
	private void setAcceptSmsFromComponentsVisibility(boolean isVisible) {
		int visibility;
		if (isVisible) {
			visibility = View.VISIBLE;
		} else {
			visibility = View.GONE;
		}
		acceptSmsFromAddPhone.setVisibility(visibility);
		acceptSmsFromListView.setVisibility(visibility);
	}

	public void onClickAddSmsForwardPhone(View view) {
		// Needs the list and adapter built by loadSmsForwardList, so the box must have been
		// checked first.
		addNewSmsForwardListItem();
		smsForwardAdapter.notifyDataSetChanged();
		AndroidUtils.setListViewHeightBasedOnChildren(smsForwardListView);
		scrollDown();
	}

	private void addNewSmsForwardListItem() {
		// A blank row with every SmsForwardOption preselected; it gets no phone until the user
		// fills it in.
		SmsForwardCfg smsForwardCfg = new SmsForwardCfg(deviceId, "", "");
		Collection<SelectedSmsForwards> selectedSmsForwardOpt = new ArrayList<SelectedSmsForwards>();
		for (SmsForwardOption smsForwardOption : SmsForwardOption.values()) {
			selectedSmsForwardOpt.add(new SelectedSmsForwards(smsForwardCfg,
					smsForwardOption));
		}
		smsForwardCfg.setSelectedSmsForwardOptions(selectedSmsForwardOpt);
		smsForwardPhonesForUI.add(smsForwardCfg);
	}

	public void onClickAcceptSmsFromPhone(View view) {
		addNewAcceptSmsFromListItem();
		acceptSmsFromAdapter.notifyDataSetChanged();
		AndroidUtils.setListViewHeightBasedOnChildren(acceptSmsFromListView);
		scrollDown();
	}

	
	private void addNewAcceptSmsFromListItem() {
		AcceptSmsFromCfg acceptSmsFromCfg = new AcceptSmsFromCfg(deviceId, "", "");
		acceptSmsFromForUI.add(acceptSmsFromCfg);
	}
	
	public void onClickPickContactForSmsForward(View view) {
		// The row position is stored as a view tag keyed by a string resource id; both lists use
		// the same key.
		positionOnSmsForward = Integer.valueOf(view.getTag(R.string.KEY_SMS_FORWARD_PHONE_POSITION).toString());
		pickContactFor(CONTACT_FOR_SMS_FORWARD);
	}
	
	public void onClickPickContactForSmsAcceptFrom(View view) {
		positionOnSmsAcceptFrom = Integer.valueOf(view.getTag(R.string.KEY_SMS_FORWARD_PHONE_POSITION).toString());
		pickContactFor(CONTACT_FOR_SMS_ACCEPT_FROM);
	}

	public void onClickDeleteSmsForwardPhone(View view) {
		// position is an int, so remove() deletes by index rather than by object.
		int position = Integer.valueOf(view.getTag(R.string.KEY_SMS_FORWARD_PHONE_POSITION).toString());
		smsForwardPhonesForUI.remove(position);
		smsForwardAdapter.notifyDataSetChanged();
		AndroidUtils.setListViewHeightBasedOnChildren(smsForwardListView);
	}
	
	public void onClickDeleteAcceptSmsFrom(View view) {
		int position = Integer.valueOf(view.getTag(R.string.KEY_SMS_FORWARD_PHONE_POSITION).toString());
		acceptSmsFromForUI.remove(position);
		acceptSmsFromAdapter.notifyDataSetChanged();
		AndroidUtils.setListViewHeightBasedOnChildren(acceptSmsFromListView);
	}
	
	public void onClickShowSmsForwardConfigDialog(View view) {
		int position = Integer.valueOf(view.getTag(R.string.KEY_SMS_FORWARD_PHONE_POSITION).toString());
		FragmentManager fm = getSupportFragmentManager();
		Bundle argsBundle = new Bundle();
		// The dialog receives only the row position; the public getters below expose the working
		// list and its adapter.
		argsBundle.putInt("POSITION", position);
		SmsForwardCfgDialog smsForwardCfgDialog = new SmsForwardCfgDialog();
		smsForwardCfgDialog.setArguments(argsBundle);
		smsForwardCfgDialog.show(fm, TAG);
	}

	public List<SmsForwardCfg> getSmsForwardPhonesForUI() {
		return smsForwardPhonesForUI;
	}

	public SmsForwardAdapter getSmsForwardAdapter() {
		return smsForwardAdapter;
	}

}
