/*
 * Edits one controller of one device: it names the controller, picks its icon and, for
 * control-type controllers, sets an invert flag, while showing read-only type, connection, working
 * mode and duration drawn from ControllerConfig. onCreate resolves the device id from the intent
 * and either creates a fresh controller record or takes the controller id it was given, and the
 * two @AfterViews methods build the name validator and fill the views. Edits live in the views and
 * the two @InstanceState fields until saveChanges writes them back. Exits go through the save
 * action, the save-changes dialog callbacks or goBack, and the dialog's negative choice and goBack
 * drop a still-new controller's record when leaving without saving.
 */
package lt.jalvabex.igsmalarm.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.throrinstudio.android.common.libs.validator.Form;
import com.throrinstudio.android.common.libs.validator.Validate;
import com.throrinstudio.android.common.libs.validator.validator.NotEmptyValidator;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.dialogs.GAAlertDialog;
import lt.jalvabex.igsmalarm.domain.enums.CConnectionName;
import lt.jalvabex.igsmalarm.domain.enums.CType;
import lt.jalvabex.igsmalarm.domain.enums.CWorkingMode;
import lt.jalvabex.igsmalarm.utils.BitmapUtils;
import lt.jalvabex.igsmalarm.utils.ControllerConfig;
import lt.jalvabex.igsmalarm.utils.DeviceConfig;
import lt.jalvabex.igsmalarm.utils.L;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_controller_config)
public class ControllerConfigActivity extends GsmAlarmActivity implements GAAlertDialog.DoPositiveClickDialogListener, GAAlertDialog.DoNegativeClickDialogListener {

  private static final String TAG = ControllerConfigActivity.class.getSimpleName();
  /**
   * Bundle key under which onSaveInstanceState keeps the controller id, so a recreated activity
   * reuses the record made on first launch instead of calling ControllerConfig.create again.
   */
  private static final String IN_CREATION_PROCESS_CONTROLLER_ID = "IN_CREATION_PROCESS_CONTROLLER_ID";
  private static final String KEY_ICON_PATH = "KEY_ICON_PATH";

  /**
   * Path of the chosen icon; while null, setIconFromConfig loads it from config or falls back to
   * the default drawable path.
   */
  @InstanceState
  public String iconPath = null;
  
  /**
   * Invert choice; null until setIsInverted copies the stored value or the checkbox is clicked,
   * and isInvertedChanged treats null as unchanged.
   */
  @InstanceState
  public Boolean isInverted = null;

  @ViewById(R.id.controllerConfigNameEditText)
  public EditText nameEdit;

  @ViewById(R.id.controllerConfigIconImageButton)
  public ImageButton iconImageButton;

  @ViewById(R.id.controllerConfigControllerTypeTextView)
  public TextView typeTextView;

  @ViewById(R.id.controllerConfigWorkingModeTextView)
  public TextView workingMode;

  @ViewById(R.id.controllerConfigWorkingDurationTextView)
  public TextView workingDuration;
  
  @ViewById(R.id.controllerConfigConnectionsTextView)
  public TextView connectionTexView;
  
  @ViewById(R.id.controllerConfigInvertCheckBox)
  public CheckBox invertActionCheckBox;
  
  private Form validateForm;

  /**
   * -1 marks that no controller id has been resolved yet.
   */
  private int controllerId = -1;
  private int deviceId;
  /**
   * Starts true so that the first isNewController call decides from the intent extras; later calls
   * use this field to pick which branch runs.
   */
  private boolean isNewController = true;

  private static final int PICK_ICON_REQUEST = 9876;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    L.d(TAG, "onCreate()");
    super.onCreate(savedInstanceState);

    this.deviceId = getDeviceIdFromIntent();

    // A new controller needs a record before any view reads from ControllerConfig, so it is
    // created once and its id carried across recreation.
    if (isNewController()) {
      if (savedInstanceState == null) {
        this.controllerId = ControllerConfig.create(this, this.deviceId);
      } else {
        // Restore controller id
        int inCreationProcessControllerId = savedInstanceState.getInt(IN_CREATION_PROCESS_CONTROLLER_ID);
        // A saved id of -1 means none was resolved, so controllerId keeps its -1 default.
        if (inCreationProcessControllerId != -1) {
          this.controllerId = inCreationProcessControllerId;
        }
      }
    } else {
      // Existing controller: edit the id passed in the CONTROLLER_ID extra.
      this.controllerId = getControllerId();
    }
    initActionBar();
  }

  @AfterViews
  public void afterViews() {
    addValidators();
  }

  @Override
  protected void onResume() {
    L.d(TAG, "onResume()");
    super.onResume();
    // Re-applies the keyboard rule on every resume, so returning from the icon gallery hides the
    // keyboard again when a name is already typed.
    showOrHideKeyboard(String.valueOf(nameEdit.getText()));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getSupportMenuInflater().inflate(R.menu.activity_controller_config, menu);
    return true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = false;
    // The back key is consumed and routed through goBack so unsaved edits bring up the save prompt
    // instead of closing silently.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      goBack(false);
      result = true;
    } else {
      result = super.onKeyDown(keyCode, event);
    }
    return result;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
    case android.R.id.home:
      goBack(false);
      break;
    case R.id.menu_save:
      // Saving is blocked while the name field is empty; the NotEmptyValidator shows its message
      // and the screen stays open.
      if (validateForm.validate()) {
        saveChanges();
        finish();
      }
      break;
    case R.id.menu_cancel:
      // Cancel skips the change check, so edits are dropped without prompting and a new
      // controller's record is deleted.
      goBack(true);
      break;
    case R.id.menu_delete_controller:
      showDeleteDeviceConfirmationDialog();
      break;
    case R.id.menu_settings:
      startSettingsActivity(this);
      break;
    default:
      result = super.onOptionsItemSelected(item);
      break;
    }

    return result;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    CType controllerType = ControllerConfig.getType(this, deviceId, controllerId);
    // Five security variants count as security controllers; these, and any controller not yet
    // saved, get no delete item.
    boolean isSecurity = controllerType == CType.SECURITY || controllerType == CType.SECURITY_LOCAL || controllerType == CType.SECURITY_PARTITION_1
        || controllerType == CType.SECURITY_PARTITION_2 || controllerType == CType.SECURITY_WITHOUT_CONTROLL;
    if (!ControllerConfig.isSaved(this, deviceId, controllerId) || isSecurity) {
      menu.findItem(R.id.menu_delete_controller).setVisible(false);
    }
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == PICK_ICON_REQUEST && resultCode == RESULT_OK) {
      // The gallery returns the path in the imagePath extra; storing it in both the field and the
      // button tag lets isIconChanged see the new choice.
      this.iconPath = data.getStringExtra("imagePath");
      changeIconOnUI(this.iconPath);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    L.d(TAG, "onRestoreInstanceState()");
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The controller id and the icon path from the button tag are written before super saves the
    // annotated fields.
    L.d(TAG, "onSaveInstanceState()");

    // save controller id
    outState.putInt(IN_CREATION_PROCESS_CONTROLLER_ID, controllerId);
    // save icon path
    outState.putString(KEY_ICON_PATH, getIconPathFromUI());

    super.onSaveInstanceState(outState);
  }
  
  public void onClickInvert(View v) {
    // Only reachable through the checkbox, which setIsInverted shows for CONTROL controllers
    // alone.
    isInverted = ((CheckBox) v).isChecked();
  }

  public void onClickGallery(View buttonView) {
    Intent galleryIntent = new Intent(getApplicationContext(), IconsGalleryActivity.class);
    // The gallery gets the currently typed name, not the stored one, as its title.
    galleryIntent.putExtra("galleryTitle", getNameFromUI());
    startActivityForResult(galleryIntent, PICK_ICON_REQUEST);
  }

  private void initActionBar() {
    getSupportActionBar().setTitle(getString(R.string.menu_controller_configuration));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // The action bar icon comes from stored config, so it does not follow an unsaved icon choice.
    String iconPath = ControllerConfig.getIconPath(this, deviceId, controllerId);
    getSupportActionBar().setIcon(BitmapUtils.getDrawable(this, iconPath));
  }

  private void showDeleteDeviceConfirmationDialog() {
    new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.dialog_title_delete_controller)
        .setMessage(R.string.dialog_message_do_you_want_delete_controller).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Deleting marks the controller invisible through ControllerConfig; the record itself
            // is not removed here.
            ControllerConfig.setIsVisible(ControllerConfigActivity.this, controllerId, false);
            finish();
          }
        }).setNegativeButton(R.string.no, null).show();
  }

  /**
   * True when the name, icon or invert flag differs from what ControllerConfig holds; any one
   * difference is enough to prompt.
   */
  private boolean isEnyDataChanged() {
    return isIconChanged() || isNameChanged() || isInvertedChanged();
  }

  private int getDeviceIdFromIntent() {
    int result = -1;
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      result = extras.getInt("DEVICE_ID");
    }
    return result;
  }

  private int getControllerId() {
    int result = -1;
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      result = extras.getInt("CONTROLLER_ID");
    }
    return result;
  }

  /**
   * Controller is considered as new if controller is added by user, but not
   * modified.
   */
  private boolean isNewController() {
    if (this.isNewController) {
      Bundle extras = getIntent().getExtras();
      // No extras, or a CONTROLLER_ID of -1, means the user is adding a controller.
      if (extras == null || extras.getInt("CONTROLLER_ID") == -1) {
        this.isNewController = true;
      } else {
        this.isNewController = false;
      }
    } else {
      // Once the intent has marked the controller as existing, later calls report new only while
      // the owning device is not yet saved in DeviceConfig.
      this.isNewController = !DeviceConfig.isSaved(this, deviceId);
    }
    L.d(TAG, "isNewController(): " + this.isNewController);
    return this.isNewController;
  }

  @AfterViews
  public void loadConfigToUI() {
    setIconFromConfig();
    setNameFromConfig();
    setControllerTypeFromConfig();
    setConnectionFromConfig();
    setWorkingMode();
    setWorkingDuration();
    setIsInverted();
  }

  private void setIsInverted() {
    // Keeps a value restored from instance state or set by the checkbox, and reads the stored flag
    // only when none is present.
    if (isInverted == null) {
      isInverted = ControllerConfig.isInverted(this, deviceId, controllerId);
    }
    if (ControllerConfig.getType(this, deviceId, controllerId) == CType.CONTROL) {
      invertActionCheckBox.setVisibility(TextView.VISIBLE);
      invertActionCheckBox.setChecked(isInverted);
    } else {
      invertActionCheckBox.setVisibility(TextView.GONE);
    }
  }

  private void setWorkingMode() {
    CWorkingMode mode = ControllerConfig.getWorkingMode(this, deviceId, controllerId);
    // M00 hides the working-mode line; any other mode is formatted into the string resource by its
    // enum name.
    if (mode != CWorkingMode.M00) {
      String workingModeText = getString(R.string.controller_config_working_mode);
      workingModeText = String.format(workingModeText, mode.toString());
      workingMode.setText(workingModeText);
      workingMode.setVisibility(TextView.VISIBLE);
    } else {
      workingMode.setVisibility(TextView.GONE);
    }
  }

  private void setWorkingDuration() {

    int duration = ControllerConfig.getWorkingDuration(this, deviceId, controllerId);
    // A duration of 0 or less hides the line; e.g. 30 in mode M06 is shown with the minutes
    // string, 30 in any other mode with the seconds string.
    if (duration > 0) {
      /*
       * If working mode is M06 show time in minutes else in seconds*
       */
      String workingDurationText = null;
      if (ControllerConfig.getWorkingMode(this, deviceId, controllerId) == CWorkingMode.M06) {
        workingDurationText = getString(R.string.controller_config_work_duration_min);
      } else {
        workingDurationText = getString(R.string.controller_config_work_duration_sec);
      }
      workingDurationText = String.format(workingDurationText, duration);
      workingDuration.setText(workingDurationText);
      workingDuration.setVisibility(TextView.VISIBLE);
    } else {
      workingDuration.setVisibility(TextView.GONE);
    }
  }

  private void setControllerTypeFromConfig() {
    int typeNameResId = 0;
    // SECURITY_LOCAL and SECURITY_WITHOUT_CONTROLL map to the security label as well; STATUS,
    // CONTROL and MICROPHONE get their own labels.
    switch (ControllerConfig.getType(this, deviceId, controllerId)) {
      // All the security variants listed here share one label.
      case SECURITY:
      case SECURITY_PARTITION_1:
      case SECURITY_PARTITION_2:
        typeNameResId = R.string.CT_SECURITY;
        break;
      case SECURITY_LOCAL:
        typeNameResId = R.string.CT_SECURITY;
        break;
      case SECURITY_WITHOUT_CONTROLL:
        typeNameResId = R.string.CT_SECURITY;
        break;
      case STATUS:
        typeNameResId = R.string.CT_STATUS;
        break;
      case CONTROL:
        typeNameResId = R.string.CT_CONTROL;
        break;
      case MICROPHONE:
        typeNameResId = R.string.CT_MICROPHONE;
        break;

      default:
        L.e(TAG, "Can't find controller type!");
        break;
    }

    // The chosen label is substituted into the controller_config_type format string.
    String typeText = getString(R.string.controller_config_type);
    String typeTextValue = getResources().getString(typeNameResId);
    typeText = String.format(typeText, typeTextValue);
    typeTextView.setText(typeText);
  }
  
  private void setConnectionFromConfig() {
    // Connection name applies to CONTROL controllers only, matching the invert checkbox.
    if (ControllerConfig.getType(this, deviceId, controllerId) == CType.CONTROL) {
      connectionTexView.setVisibility(TextView.VISIBLE);
      CConnectionName connectionName = ControllerConfig.getConnectionName(this, deviceId, controllerId);
      String connectionText = getString(R.string.controller_config_connection_name);
      connectionTexView.setText(String.format(connectionText, connectionName.toString()));
    } else {
      //Hide connection name metter
      connectionTexView.setVisibility(TextView.GONE);
    }
  }

  private void setNameFromConfig() {
    nameEdit.setText(ControllerConfig.getName(this, deviceId, controllerId));
    showOrHideKeyboard(String.valueOf(nameEdit.getText()));
  }

  private void showOrHideKeyboard(String text) {
    // With a name present the keyboard stays hidden and the cursor moves to the end of the text;
    // with an empty name the keyboard opens straight away for typing.
    if (!TextUtils.isEmpty(text)) {
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
      nameEdit.setSelection(nameEdit.getText() != null ? nameEdit.getText().length() : 0);
    } else {
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
  }

  private void setIconFromConfig() {

    // A non-null path here came from instance state or the gallery and takes priority over the
    // stored one.
    if (this.iconPath == null) {
      this.iconPath = ControllerConfig.getIconPath(this, deviceId, controllerId);
      if (this.iconPath == null) {
        this.iconPath = getDefaultIconPathForController();
      }
    }

    changeIconOnUI(this.iconPath);
  }

  private void changeIconOnUI(String path) {
    iconImageButton.setImageDrawable(BitmapUtils.getDrawable(this, path));
    // The tag holds the path that saveChanges and the change check read back through
    // getIconPathFromUI.
    iconImageButton.setTag(path);
  }

  private String getNameFromUI() {
    return String.valueOf(nameEdit.getText());
  }

  private String getIconPathFromUI() {
    // Before changeIconOnUI has set a tag, String.valueOf returns the text "null" here.
    return String.valueOf(iconImageButton.getTag());
  }

  private boolean isNameChanged() {
    return !getNameFromUI().equals(ControllerConfig.getName(this, deviceId, controllerId));
  }

  private boolean isIconChanged() {
    return !getIconPathFromUI().equals(ControllerConfig.getIconPath(this, deviceId, controllerId));
  }
  
  private boolean isInvertedChanged() {
    // A null choice counts as unchanged; otherwise it is compared with the stored flag.
    return isInverted != null && isInverted.booleanValue() != ControllerConfig.isInverted(this, deviceId, controllerId);
  }

  private void showSaveChangesDialog() {

    FragmentManager fm = getSupportFragmentManager();
    GAAlertDialog saveChangesDialog = GAAlertDialog.newInstance(R.string.dialog_save_changes_title, R.string.dialog_do_you_want_to_save_changes_message);
    saveChangesDialog.show(fm, "fragment_save_changes_dialog");
  }

  private void saveChanges() {
    L.d(TAG, "saveChanges(), Controler data saved");
    ControllerConfig.setName(this, deviceId, controllerId, getNameFromUI());
    ControllerConfig.setIconPath(this, deviceId, controllerId, getIconPathFromUI());
    // Once marked saved, onPrepareOptionsMenu offers the delete item on later visits unless the
    // controller is a security type.
    ControllerConfig.setIsSaved(this, deviceId, controllerId, true);
    ControllerConfig.setInverted(this, deviceId, controllerId, isInverted);
    L.d(TAG, "New controller created for deviceId: " + deviceId + " controllerId: " + controllerId);
  }

  private String getDefaultIconPathForController() {
    // Drawable resource path used when config holds no icon for this controller.
    return "drawable/gallery_button_power_off";
  }

  @Override
  public void doPositiveClick() {
    // The save dialog's positive choice runs the same validate, save and finish path as the save
    // menu item.
    if (validateForm.validate()) {
      saveChanges();
      finish();
    }
  }

  @Override
  public void doNegativeClick() {
    L.d(TAG, "doNegativeClick(), Controller creation cancelled");
    // Declining to save a new controller removes its record from the device so no half-created
    // controller remains.
    if (isNewController()) {
      DeviceConfig.deleteControllerById(this, this.deviceId, this.controllerId);
    }
    finish();
  }

  private void goBack(boolean isUserClickCancelBtn) {
    L.d(TAG, "goBack()");
    // Back and home prompt only when something changed; otherwise they leave at once, deleting a
    // new controller's record just as cancel does.
    if (!isUserClickCancelBtn && isEnyDataChanged()) {
      showSaveChangesDialog();
    } else {
      if (isNewController()) {
        DeviceConfig.deleteControllerById(this, this.deviceId, this.controllerId);
      }
      finish();
    }
  }

  private void addValidators() {
    // A fresh Form holds the single rule that the name must not be empty.
    validateForm = new Form();
    createNotEmptyValidation(nameEdit);
  }

  private void createNotEmptyValidation(TextView editText) {
    Validate requiredField = new Validate(editText);
    requiredField.addValidator(new NotEmptyValidator(this, R.string.valid_msg_must_complete));
    validateForm.addValidates(requiredField);
  }
}
