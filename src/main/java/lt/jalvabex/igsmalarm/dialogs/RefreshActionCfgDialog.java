/*
 * Shows a device's refresh actions, read from the database for the id in the "DEVICE_ID" argument,
 * as a multi-choice list whose checks are written back one at a time as the user taps them. For
 * every model except GSMALARM_220 the dialog also carries an extra view with a checkbox that
 * stores a per-device "send refresh actions per one SMS" flag in DeviceConfig. Nothing is saved on
 * close: the close button only dismisses, since each change has already been stored.
 */
package lt.jalvabex.igsmalarm.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;

import java.util.List;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.db.DB;
import lt.jalvabex.igsmalarm.domain.RefreshActionCfg;
import lt.jalvabex.igsmalarm.domain.enums.DeviceModel;
import lt.jalvabex.igsmalarm.utils.DeviceConfig;

public class RefreshActionCfgDialog extends DialogFragment {
    /**
     * Set once in onCreateDialog and then read by both listeners, so they act on the same device
     * the list was built for.
     */
    public int deviceId;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing argument gives -1, which is passed unchanged to the database and DeviceConfig
        // lookups.
        deviceId = getArguments().getInt("DEVICE_ID", -1);

        List<RefreshActionCfg> refreshActionCfgList = DB.instance(getActivity()).getRefreshActionCfg(deviceId);

        // Both arrays are sized to the list so that dialog row i matches list element i; the item
        // listener depends on this position mapping.
        CharSequence[] itemsLabels = new CharSequence[refreshActionCfgList.size()];
        boolean[] choises = new boolean[refreshActionCfgList.size()];

        for (RefreshActionCfg actionCfg : refreshActionCfgList) {
            // indexOf returns the position of the first element equal to actionCfg, and that
            // position is the slot filled in both arrays.
            int index = refreshActionCfgList.indexOf(actionCfg);
            itemsLabels[index] = actionCfg.getActionResIdKey().getLabel(getActivity());
            choises[index] = actionCfg.isChecked();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_refresh_cfg_title)
                .setMultiChoiceItems(itemsLabels, choises, getOnItemClickListener())
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                            RefreshActionCfgDialog.this.dismiss();
                    }
                });

        // GSMALARM_220 gets only the list; any other model also gets the checkbox view below the
        // items.
        if (DeviceConfig.getModel(getActivity(), deviceId) != DeviceModel.GSMALARM_220){
            builder.setView(getDialogAppendView());
        }

        return builder.create();

    }

    private View getDialogAppendView(){

        View dialogAppendView = getActivity().getLayoutInflater().inflate(R.layout.dialog_refresh_action_cfg, null);

        CheckBox isSendPerOneSmsCheckBox = (CheckBox) dialogAppendView.findViewById(R.id.RAIsSendPerOneSmsChechBox);
        isSendPerOneSmsCheckBox.setOnClickListener(getOnClickSendPerOneSmsListener());
        // The checkbox starts from the stored setting, and the click listener writes every later
        // change.
        isSendPerOneSmsCheckBox.setChecked(DeviceConfig.isSendRefreshActionsPerOneSms(getActivity(), deviceId));

        return dialogAppendView;
    }

    private View.OnClickListener getOnClickSendPerOneSmsListener(){
        return new View.OnClickListener(){
            @Override
            public void onClick(View checkBoxView) {
                // By the time a click listener runs, the CheckBox has already toggled, so this
                // reads the new state.
                boolean isChecked = ((CheckBox)checkBoxView).isChecked();
                DeviceConfig.setSendRefreshActionsPerOneSms(getActivity(), deviceId, isChecked);

            }
        };
    }

    private DialogInterface.OnMultiChoiceClickListener getOnItemClickListener(){
        return new DialogInterface.OnMultiChoiceClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                // This reloads the list and takes the element at position which, so the DB query
                // must return the same order as when the dialog was built.
                RefreshActionCfg actionCfg = DB.instance(getActivity()).getRefreshActionCfg(deviceId).get(which);
                actionCfg.setChecked(isChecked);
                // Writing on every toggle keeps the database in step with the dialog, e.g.
                // checking then unchecking a row stores two updates.
                DB.instance(getActivity()).getRefreshActionCfgDao().update(actionCfg);
            }
        };
    }

}
