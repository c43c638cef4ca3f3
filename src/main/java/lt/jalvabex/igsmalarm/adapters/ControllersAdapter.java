/*
 * Builds one list row per controller of a single device, reading each controller's type, status,
 * working mode, name and last event from ControllerConfig and DeviceConfig. Each row's ON and OFF
 * buttons share one listener each, and those listeners find their controller through a view tag
 * set in getView. ON turns the arm mode last picked in a row spinner, plus the device's current
 * partition, into a CAction. OFF uses the partition only. Both end in performAction, which asks
 * for a password when the action is locked and otherwise hands the action to
 * ControllerActionsPerformer. The chosen arm mode is a single field shared by every row, so a pick
 * in any row's spinner applies to the next ON press in all rows.
 */
package lt.jalvabex.igsmalarm.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Toast;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.adapters.holders.ListItemControllersHolder;
import lt.jalvabex.igsmalarm.dialogs.ChoicePartitionDialog;
import lt.jalvabex.igsmalarm.dialogs.EnterPasswordDialog;
import lt.jalvabex.igsmalarm.domain.enums.CAction;
import lt.jalvabex.igsmalarm.domain.enums.CStatus;
import lt.jalvabex.igsmalarm.domain.enums.CType;
import lt.jalvabex.igsmalarm.domain.enums.CWorkingMode;
import lt.jalvabex.igsmalarm.domain.enums.DeviceModel;
import lt.jalvabex.igsmalarm.domain.enums.SecurityMode;
import lt.jalvabex.igsmalarm.screens.ControllerConfigActivity_;
import lt.jalvabex.igsmalarm.screens.SettingsActivity;
import lt.jalvabex.igsmalarm.services.ControllerActionsPerformer;
import lt.jalvabex.igsmalarm.tasks.TemporaryDisableViewTask;
import lt.jalvabex.igsmalarm.utils.BitmapUtils;
import lt.jalvabex.igsmalarm.utils.ControllerConfig;
import lt.jalvabex.igsmalarm.utils.DeviceConfig;
import lt.jalvabex.igsmalarm.utils.DeviceUtils;
import lt.jalvabex.igsmalarm.utils.L;
import lt.jalvabex.igsmalarm.utils.MediaUtils;
import lt.jalvabex.igsmalarm.utils.SmsRequestUtils;

import static lt.jalvabex.igsmalarm.domain.enums.CAction.OFF;
import static lt.jalvabex.igsmalarm.domain.enums.CAction.OFF_PARTITION_1;
import static lt.jalvabex.igsmalarm.domain.enums.CAction.OFF_PARTITION_1_AND_2;
import static lt.jalvabex.igsmalarm.domain.enums.CAction.OFF_PARTITION_2;
import static lt.jalvabex.igsmalarm.domain.enums.CAction.ON;
import static lt.jalvabex.igsmalarm.domain.enums.CAction.ON_PARTITION_1;
import static lt.jalvabex.igsmalarm.domain.enums.CAction.ON_PARTITION_1_AND_2;
import static lt.jalvabex.igsmalarm.domain.enums.CAction.ON_PARTITION_2;
import static lt.jalvabex.igsmalarm.domain.enums.CAction.ON_SLEEP;
import static lt.jalvabex.igsmalarm.domain.enums.CAction.ON_SLEEP_PARTITION_1;
import static lt.jalvabex.igsmalarm.domain.enums.CAction.ON_SLEEP_PARTITION_1_AND_2;
import static lt.jalvabex.igsmalarm.domain.enums.CAction.ON_SLEEP_PARTITION_2;
import static lt.jalvabex.igsmalarm.domain.enums.CAction.ON_STAY;
import static lt.jalvabex.igsmalarm.domain.enums.CAction.ON_STAY_PARTITION_1;
import static lt.jalvabex.igsmalarm.domain.enums.CAction.ON_STAY_PARTITION_1_AND_2;
import static lt.jalvabex.igsmalarm.domain.enums.CAction.ON_STAY_PARTITION_2;
import static lt.jalvabex.igsmalarm.domain.enums.CType.SECURITY;
import static lt.jalvabex.igsmalarm.domain.enums.CType.SECURITY_LOCAL;
import static lt.jalvabex.igsmalarm.domain.enums.CType.SECURITY_PARTITION_1;
import static lt.jalvabex.igsmalarm.domain.enums.CType.SECURITY_PARTITION_2;
import static lt.jalvabex.igsmalarm.domain.enums.CType.SECURITY_WITHOUT_CONTROLL;

/**
 * The Class ControllersAdapter.
 */
public class ControllersAdapter extends BaseAdapter {

    private static final String TAG = ControllersAdapter.class.getSimpleName();

    /** The selected arm security mode. */
    private SecurityMode selectedArmSecurityMode = SecurityMode.FULL_ARM;

    /**
     * When clicked on spinner option to ON button.
     */
    private final AdapterView.OnItemSelectedListener onClickActionSpinnerONListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
            final Toast toast = Toast.makeText(context, context.getString(R.string.controller_spinner_selected_press_on), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
            toast.show();

            // The spinner position is passed straight to SecurityMode.resolveById, so the order of
            // entries in the controller_spinner_on array must match the ids that resolveById
            // expects.
            selectedArmSecurityMode = SecurityMode.resolveById(position);
            // The cast needs the adapter's context to be an Activity. getText takes an Activity,
            // and updateLastEvent relies on the same cast.
            L.d(TAG, "selectedArmSecurityMode: " + selectedArmSecurityMode.getText((Activity) context));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parentView) {
            L.d(TAG, "nothingSelected");
        }
    };

    /**
     * When clicked on ON button.
     */
    private final View.OnClickListener onClickActionButtonONListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag was stored as an Integer in getView. It is read back through toString and
            // parsed, so a missing tag fails here with an exception.
            final int controllerId = Integer.valueOf(v.getTag(R.string.KEY_CONTROLLER_ID).toString());
            CType controllerType = ControllerConfig.getType(context, deviceId, controllerId);
            CAction action = ON;

            // On a split device, partition number 0 targets both partitions and 1 or 2 targets
            // one. Any other value means no partition is chosen. If no partition names are known,
            // they are requested by SMS and execution falls through with the plain ON action.
            // Otherwise the chooser dialog opens and the method returns without sending anything.
            // For example, partition 3 with an empty name list requests partitions and then still
            // sends ON.
            if (controllerType == SECURITY && DeviceConfig.isSplited(context, deviceId)) {
                int partitionNumber = DeviceConfig.getCurretnPartitionNumber(context, deviceId);
                switch (selectedArmSecurityMode) {
                    case FULL_ARM:
                        if (partitionNumber == 0) {
                            action = ON_PARTITION_1_AND_2;
                        } else if (partitionNumber == 1) {
                            action = ON_PARTITION_1;
                        } else if (partitionNumber == 2) {
                            action = ON_PARTITION_2;
                        } else {
                            if (DeviceConfig.getPartitionsNames(context, deviceId).size() == 0) {
                                SmsRequestUtils.requestDevicePartitions(context, deviceId);
                            } else {
                                new ChoicePartitionDialog().showChoosePartitionDialog(context, deviceId);
                                return;
                            }
                        }
                        break;
                    case STAY_ARM:
                        if (partitionNumber == 0) {
                            action = ON_STAY_PARTITION_1_AND_2;
                        } else if (partitionNumber == 1) {
                            action = ON_STAY_PARTITION_1;
                        } else if (partitionNumber == 2) {
                            action = ON_STAY_PARTITION_2;
                        } else {
                            if (DeviceConfig.getPartitionsNames(context, deviceId).size() == 0) {
                                SmsRequestUtils.requestDevicePartitions(context, deviceId);
                            } else {
                                new ChoicePartitionDialog().showChoosePartitionDialog(context, deviceId);
                                return;
                            }
                        }
                        break;
                    case SLEEP_ARM:
                        if (partitionNumber == 0) {
                            action = ON_SLEEP_PARTITION_1_AND_2;
                        } else if (partitionNumber == 1) {
                            action = ON_SLEEP_PARTITION_1;
                        } else if (partitionNumber == 2) {
                            action = ON_SLEEP_PARTITION_2;
                        } else {
                            if (DeviceConfig.getPartitionsNames(context, deviceId).size() == 0) {
                                SmsRequestUtils.requestDevicePartitions(context, deviceId);
                            } else {
                                new ChoicePartitionDialog().showChoosePartitionDialog(context, deviceId);
                                return;
                            }
                        }
                        break;
                }
            } else if (controllerType == SECURITY && !DeviceConfig.isSplited(context, deviceId)) {
                DeviceModel model = DeviceConfig.getModel(context, deviceId);
                if (model == DeviceModel.GSMALARM_220 || model == DeviceModel.GSMALARM_500 || model == DeviceModel.GSMALARM_600) {
                    switch (selectedArmSecurityMode) {
                        case FULL_ARM:
                            action = ON;
                            break;
                        case STAY_ARM:
                            action = ON_STAY;
                            break;
                        case SLEEP_ARM:
                            action = ON_SLEEP;
                            break;
                    }
                }
            }

            // In working mode M06 the user must first confirm a dialog, and performAction runs
            // only on Yes. In other modes the action is sent at once.
            CWorkingMode cwm = ControllerConfig.getWorkingMode(context, deviceId, controllerId);
            if (cwm == CWorkingMode.M06) {
                showSirenOnConfirmationDialog(v, controllerId, controllerType, action);
            } else {
                performAction(v, controllerId, controllerType, action);
            }
        }
    };

    /**
     * When clicked on OFF button.
     */
    private final View.OnClickListener onClickActionButtonOFFListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The controller id comes from the button tag set in getView, the same way as in the
            // ON listener.
            final int controllerId = Integer.valueOf(v.getTag(R.string.KEY_CONTROLLER_ID).toString());
            CType controllerType = ControllerConfig.getType(context, deviceId, controllerId);

            CAction action = OFF;
            // The partition mapping matches the ON path. Unlike ON, however, requesting partitions
            // or opening the chooser does not return here, so performAction still sends plain OFF
            // in those cases.
            if (controllerType == SECURITY && DeviceConfig.isSplited(context, deviceId)) {
                int partitionNumber = DeviceConfig.getCurretnPartitionNumber(context, deviceId);
                if (partitionNumber == 0) {
                    action = OFF_PARTITION_1_AND_2;
                } else if (partitionNumber == 1) {
                    action = OFF_PARTITION_1;
                } else if (partitionNumber == 2) {
                    action = OFF_PARTITION_2;
                } else {
                    if (DeviceConfig.getPartitionsNames(context, deviceId).size() == 0) {
                        SmsRequestUtils.requestDevicePartitions(context, deviceId);
                    } else {
                        new ChoicePartitionDialog().showChoosePartitionDialog(context, deviceId);
                    }
                }
            } else {
                // For non-split or non-security controllers in mode M06, a status request is
                // scheduled with a delay argument of 20 before the OFF action is sent.
                CWorkingMode cwm = ControllerConfig.getWorkingMode(context, deviceId, controllerId);
                if (cwm == CWorkingMode.M06) {
                    SmsRequestUtils.requestControllersStatusesWithDelay(context, deviceId, 20);
                }
            }

            performAction(v, controllerId, controllerType, action);
        }
    };

    private final LayoutInflater mInflater;

    private final List<Integer> controllerIds;
    private final Context context;
    private final int deviceId;

    /**
     * Instantiates a new controllers adapter.
     */
    public ControllersAdapter(Context context, int deviceId) {
        // The context must provide the layout inflater service, since every row is inflated from
        // it in inflateLayoutByControllerType.
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.deviceId = deviceId;
        // The controller ids are read once. Controllers added or removed later are not shown until
        // a new adapter is created, and getCount and getView both index into this same list.
        this.controllerIds = DeviceConfig.getControllersIdsByDeviceId(context, deviceId, true);
    }

    @Override
    public int getCount() {
        return controllerIds.size();
    }

    @Override
    public Object getItem(int position) {
        // This returns the position itself, not the controller id. getView does its own lookup in
        // controllerIds by position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The passed convertView is overwritten by a fresh inflation on every call, so rows are
        // never recycled. The layout to use depends on the controller type.
        final int controllerId = controllerIds.get(position);
        CType controllerType = ControllerConfig.getType(context, deviceId, controllerId);
        convertView = inflateLayoutByControllerType(controllerType);

        ListItemControllersHolder listItemControllersHolder = new ListItemControllersHolder(convertView, controllerType);
        Drawable image = getIconDrawable(controllerId, controllerType);
        listItemControllersHolder.getControllerIcon().setImageDrawable(image);

        // Only the four security types carry a text label on the icon, and it is filled from the
        // stored status.
        if ((controllerType == SECURITY) ||
                (controllerType == SECURITY_PARTITION_1) ||
                (controllerType == SECURITY_PARTITION_2) ||
                (controllerType == SECURITY_LOCAL)) {
            updateIconLabel(listItemControllersHolder, deviceId, controllerId);
        }

        listItemControllersHolder.getControllerName().setText(ControllerConfig.getName(context, deviceId, controllerId));
        // The long-click handler reads the controller id back from this name view tag.
        listItemControllersHolder.getControllerName().setTag(controllerId);

        // The ON and OFF listeners read these tags to know which controller a press belongs to.
        listItemControllersHolder.getOnButton().setTag(R.string.KEY_CONTROLLER_ID, controllerId);
        listItemControllersHolder.getOffButton().setTag(R.string.KEY_CONTROLLER_ID, controllerId);

        DeviceModel model = DeviceConfig.getModel(context, deviceId);
        // The arm-mode spinner appears only for the 220, 500 and 600 models and only for SECURITY
        // and its two partition types. SECURITY_LOCAL never gets it.
        if ((model == DeviceModel.GSMALARM_220 || model == DeviceModel.GSMALARM_500 || model == DeviceModel.GSMALARM_600) &&
                (controllerType == SECURITY || controllerType == CType.SECURITY_PARTITION_1 || controllerType == CType.SECURITY_PARTITION_2)) {

            listItemControllersHolder.getOnSpinner().setTag(R.string.KEY_CONTROLLER_ID, controllerId);

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.controller_spinner_on, R.layout.on_spinner_text);
            adapter.setDropDownViewResource(R.layout.on_spinner_dropdown);
            listItemControllersHolder.getOnSpinner().setAdapter(adapter);

            // The visible selection is reset to the first entry before the listener is attached.
            // The shared selectedArmSecurityMode field is not reset here.
            listItemControllersHolder.getOnSpinner().setSelection(0, true);
            listItemControllersHolder.getOnSpinner().setOnItemSelectedListener(onClickActionSpinnerONListener);

            listItemControllersHolder.getSpinnerLayout().setVisibility(View.VISIBLE);
            listItemControllersHolder.getOnSpinner().setVisibility(View.VISIBLE);
        }

        updateLastEvent(listItemControllersHolder, controllerId);

        listItemControllersHolder.getOnButton().setCompoundDrawables(null, null, null, null);
        listItemControllersHolder.getOffButton().setCompoundDrawables(null, null, null, null);
        // When the spinner area is hidden, the arm buttons get a layout weight of 2.
        if (!listItemControllersHolder.verifySpinnerLayoutVisible()) {
            listItemControllersHolder.setArmButtonsLayoutWeight(2);
        }

        // ON and OFF buttons
        CWorkingMode cwm = ControllerConfig.getWorkingMode(context, deviceId, controllerId);
        int duration = ControllerConfig.getWorkingDuration(context, deviceId, controllerId);
        // Example: a mode other than M06 with duration 5 gives true, so only ON is usable. M06
        // with duration 5, or any mode with duration 0, gives false.
        boolean showOneButton = cwm != CWorkingMode.M06 && duration > 0;

        if (controllerType == SECURITY) {
            updateSplitedZoneName(listItemControllersHolder);
        }

        // Monitor-only security rows hide both buttons and the zone label.
        if (controllerType == SECURITY_WITHOUT_CONTROLL) {
            listItemControllersHolder.getOnButton().setVisibility(View.GONE);
            listItemControllersHolder.getOffButton().setVisibility(View.GONE);
            listItemControllersHolder.getSecurityZone().setVisibility(View.GONE);
        } else {
            listItemControllersHolder.getOnButton().setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the OFF button's space in the layout when only ON
            // is offered.
            listItemControllersHolder.getOffButton().setVisibility(showOneButton ? View.INVISIBLE : View.VISIBLE);

            listItemControllersHolder.getOnButton().setText(R.string.controller_button_on);
            listItemControllersHolder.getOffButton().setText(R.string.controller_button_off);
        }

        CStatus toggleStatus = ControllerConfig.getStatus(context, deviceId, controllerId);

        // The background is chosen in priority order. Alarm blinking on any security type wins
        // first. Next, single-button controllers keep the layout's background. Otherwise the
        // stored status decides, and a status outside ON, ON_STAY, ON_SLEEP and OFF leaves the
        // background unchanged.
        if ((controllerType == SECURITY ||
                controllerType == SECURITY_LOCAL ||
                controllerType == SECURITY_PARTITION_1 ||
                controllerType == SECURITY_PARTITION_2 ||
                controllerType == SECURITY_WITHOUT_CONTROLL) &&
                DeviceConfig.isShowAlarmBlinking(context, deviceId)) {
            listItemControllersHolder.getControllerIcon().setBackgroundResource(R.drawable.shape_alarm_on);
        } else if (showOneButton) {
            // icon background is left unchanged
        } else if (toggleStatus == CStatus.ON) {
            listItemControllersHolder.getControllerIcon().setBackgroundResource(R.drawable.shape_switch_on);
        } else if (toggleStatus == CStatus.ON_STAY || toggleStatus == CStatus.ON_SLEEP) {
            listItemControllersHolder.getControllerIcon().setBackgroundResource(R.drawable.shape_switch_on_stay_sleep);
        } else if (toggleStatus == CStatus.OFF) {
            listItemControllersHolder.getControllerIcon().setBackgroundResource(R.drawable.shape_switch_off);
        }

        // For M06 controllers this overwrites the background chosen above, even the alarm-blinking
        // one.
        if (cwm == CWorkingMode.M06) {
            updateSirenStatus(listItemControllersHolder, controllerId, toggleStatus);
        }

        listItemControllersHolder.getOnButton().setOnClickListener(onClickActionButtonONListener);
        listItemControllersHolder.getOffButton().setOnClickListener(onClickActionButtonOFFListener);

        // Holding a row opens its configuration screen, behind a password dialog when config entry
        // is locked in settings. Returning false leaves the long press unconsumed.
        listItemControllersHolder.getItemController().setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        DeviceUtils.vibrate(context);
                        Intent controllerConfigIntent = new Intent(context, ControllerConfigActivity_.class);
                        controllerConfigIntent.putExtra("DEVICE_ID", deviceId);
                        controllerConfigIntent.putExtra("CONTROLLER_ID", Integer.valueOf(v.findViewById(R.id.itemControllerNameTextView).getTag().toString()));
                        if (SettingsActivity.isActionLocked(context, R.string.KEY_REQ_PASS_THEN_ENTER_TO_CONFIG)) {
                            confirmPassword(controllerConfigIntent);
                        } else {
                            context.startActivity(controllerConfigIntent);
                        }
                        return false;
                    }

                    public void confirmPassword(Intent activityIntent) {
                        DialogFragment newFragment = new EnterPasswordDialog(activityIntent);
                        // The context must be a FragmentActivity to reach its support fragment
                        // manager.
                        newFragment.show(((FragmentActivity) context).getSupportFragmentManager(), "enter_password");
                    }
                }
        );
        return convertView;
    }

    /**
     * The current partition number is used directly as an index into the names list. For example,
     * partition 1 shows partitionsNames.get(1), so names are expected at indexes 1 and 2.
     * Partition 0, meaning both, or an unsplit device hides the label with INVISIBLE.
     */
    private void updateSplitedZoneName(ListItemControllersHolder listItemControllersHolder) {
        int partIndex = DeviceConfig.getCurretnPartitionNumber(context, deviceId);
        if (DeviceConfig.isSplited(context, deviceId) && partIndex > 0) {
            List<String> partitionsNames = DeviceConfig.getPartitionsNames(context, deviceId);
            String partitionName = partitionsNames.get(partIndex);
            listItemControllersHolder.getSecurityZone().setText(String.format(context.getString(R.string.controller_security_zone), partitionName));
            listItemControllersHolder.getSecurityZone().setVisibility(View.VISIBLE);
        } else {
            listItemControllersHolder.getSecurityZone().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * For M06 controllers, any ON state is drawn as off once ControllerConfig reports the working
     * duration finished. NA gets its own background.
     */
    private ListItemControllersHolder updateSirenStatus(ListItemControllersHolder listItemControllersHolder, int controllerId, CStatus toggleStatus) {
        switch (toggleStatus) {
            case NA:
                listItemControllersHolder.getControllerIcon().setBackgroundResource(R.drawable.shape_switch_na);
                break;
            case ON:
                if (ControllerConfig.isDurationFinished(context, deviceId, controllerId)) {
                    listItemControllersHolder.getControllerIcon().setBackgroundResource(R.drawable.shape_switch_off);
                } else {
                    listItemControllersHolder.getControllerIcon().setBackgroundResource(R.drawable.shape_switch_on);
                }
                break;
            case ON_STAY:
                if (ControllerConfig.isDurationFinished(context, deviceId, controllerId)) {
                    listItemControllersHolder.getControllerIcon().setBackgroundResource(R.drawable.shape_switch_off);
                } else {
                    listItemControllersHolder.getControllerIcon().setBackgroundResource(R.drawable.shape_switch_on_stay_sleep);
                }
                break;
            case ON_SLEEP:
                if (ControllerConfig.isDurationFinished(context, deviceId, controllerId)) {
                    listItemControllersHolder.getControllerIcon().setBackgroundResource(R.drawable.shape_switch_off);
                } else {
                    listItemControllersHolder.getControllerIcon().setBackgroundResource(R.drawable.shape_switch_on_stay_sleep);
                }
                break;
            case OFF:
                listItemControllersHolder.getControllerIcon().setBackgroundResource(R.drawable.shape_switch_off);
                break;
        }
        return listItemControllersHolder;
    }

    /**
     * SECURITY and SECURITY_LOCAL take their icon from the security icon path. Every other type,
     * including the partition types, uses the general icon path.
     */
    private Drawable getIconDrawable(int controllerId, CType controllerType) {
        Drawable drawable;
        switch (controllerType) {
            case SECURITY:
                drawable = BitmapUtils.getDrawable(context, ControllerConfig.getSecurityControllerIconPath(context, deviceId, controllerId));
                break;
            case SECURITY_LOCAL:
                drawable = BitmapUtils.getDrawable(context, ControllerConfig.getSecurityControllerIconPath(context, deviceId, controllerId));
                break;
            default:
                drawable = BitmapUtils.getDrawable(context, ControllerConfig.getIconPath(context, deviceId, controllerId));
                break;
        }
        return drawable;
    }

    /**
     * Three security types share the security row layout. The partition types and every other type
     * use the plain controller layout.
     */
    private View inflateLayoutByControllerType(CType controllerType) {
        View convertView;
        switch (controllerType) {
            case SECURITY:
                convertView = mInflater.inflate(R.layout.list_item_controller_security, null);
                break;
            case SECURITY_LOCAL:
                convertView = mInflater.inflate(R.layout.list_item_controller_security, null);
                break;
            case SECURITY_WITHOUT_CONTROLL:
                convertView = mInflater.inflate(R.layout.list_item_controller_security, null);
                break;
            default:
                convertView = mInflater.inflate(R.layout.list_item_controller, null);
                break;
        }
        return convertView;
    }

    /**
     * This deviceId parameter shadows the field of the same name. NA and any unlisted status clear
     * the label.
     */
    private void updateIconLabel(ListItemControllersHolder listItemControllersHolder, int deviceId, int controllerId) {
        CStatus status = ControllerConfig.getStatus(context, deviceId, controllerId);
        switch (status) {
            case NA:
                listItemControllersHolder.getControllerIconLabel().setText(null);
                break;
            case ON:
                listItemControllersHolder.getControllerIconLabel().setText(R.string.icon_label_security_on);
                break;
            case ON_STAY:
                listItemControllersHolder.getControllerIconLabel().setText(R.string.icon_label_security_on_stay);
                break;
            case ON_SLEEP:
                listItemControllersHolder.getControllerIconLabel().setText(R.string.icon_label_security_on_sleep);
                break;
            case OFF:
                listItemControllersHolder.getControllerIconLabel().setText(context.getString(R.string.icon_label_security_off));
                break;
            default:
                listItemControllersHolder.getControllerIconLabel().setText(null);
                break;
        }
    }

    private void updateLastEvent(ListItemControllersHolder listItemControllersHolder, int controllerId) {
        // The text is the last event type's text, a space, and then the formatted date, or "-/-"
        // when no date is available.
        String lastUpdateText = ControllerConfig.getLastEventType(context, deviceId, controllerId).getText((Activity) context) + " " + getLastUpdateDate(deviceId, controllerId);
        listItemControllersHolder.getControllerLastEventLabel().setText(lastUpdateText);
    }

    /**
     * The click sound plays before the lock check, so it is heard even when the password dialog
     * appears instead of the action.
     */
    private void performAction(View v, int controllerId, CType controllerType, CAction action) {
        MediaUtils.playClickSound(context);
        if (SettingsActivity.isActionLocked(context, controllerType, action)) {
            EnterPasswordDialog.confirmPassword(context, deviceId, controllerId, action);
        } else {
            // The pressed view is handed to TemporaryDisableViewTask before the action is sent.
            new TemporaryDisableViewTask(v);
            new ControllerActionsPerformer().doAction(context, deviceId, controllerId, action);
        }
    }

    /**
     * The stored date is parsed with the storage format and re-emitted in the display format. A
     * null value or a ParseException both give "-/-".
     */
    private String getLastUpdateDate(int deviceId, int controllerId) {
        String lastUpdateDate = ControllerConfig.getLastEventDate(context, deviceId, controllerId);
        if (lastUpdateDate != null) {
            try {
                Date date = ControllerConfig.LAST_EVENT_DATE_FORMAT_FOR_STORE.parse(lastUpdateDate);
                return ControllerConfig.LAST_EVENT_DATE_FORMAT.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return "-/-";
    }

    /**
     * "No" only closes the dialog and sends nothing. "Yes" goes through performAction, so the
     * password check still applies.
     */
    private void showSirenOnConfirmationDialog(final View v, final int controllerId, final CType controllerType, final CAction action) {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_siren_on_titile)
                .setMessage(R.string.dialog_siren_on_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        performAction(v, controllerId, controllerType, action);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }
}
