/*
 * Edits which SMS forwarding options are selected for one SmsForwardCfg, found by the "POSITION"
 * argument in the hosting DeviceConfigActivity's collection. The dialog edits the collection
 * returned by getSelectedSmsForwardOptions in place and shows it through an adapter that is given
 * that same collection. A tap on a row toggles its CheckedTextView and adds or removes the
 * matching SmsForwardOption, where the row position is the enum ordinal. Checking ALL refills the
 * collection with one entry per option value. Nothing is written to the database here; closing
 * dismisses and tells the host activity's adapter to redraw.
 */
package lt.jalvabex.igsmalarm.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

import junit.framework.Assert;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.adapters.SmsForwardSelectedOptionsAdapter;
import lt.jalvabex.igsmalarm.domain.SelectedSmsForwards;
import lt.jalvabex.igsmalarm.domain.SmsForwardCfg;
import lt.jalvabex.igsmalarm.domain.enums.SmsForwardOption;
import lt.jalvabex.igsmalarm.screens.DeviceConfigActivity;

public class SmsForwardCfgDialog extends DialogFragment implements Serializable{
    private AlertDialog alertDialog;
    public int deviceId;
    public int position;

    private SmsForwardCfg smsForwardCfg;
    /**
     * The same reference is handed to the adapter, so a notifyDataSetChanged after each change
     * redraws the rows from the edited contents.
     */
    private Collection<SelectedSmsForwards> selectedSmsForwardOpt;
    private SmsForwardSelectedOptionsAdapter smsForwardSelectedOptionsAdapter;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The index into the activity's collection; a missing argument gives -1, which fails the
        // assertion below.
        this.position = getArguments().getInt("POSITION", -1);

        // deviceId is a public field that nothing in this class assigns; its int default of 0
        // passes this check.
        Assert.assertTrue(deviceId > -1);
        Assert.assertTrue(position > -1);

        // toArray follows the collection's iteration order, so position must have been counted in
        // that same order.
        smsForwardCfg = (SmsForwardCfg) ((DeviceConfigActivity)getActivity()).getSmsForwardPhonesForUI().toArray()[position];
        selectedSmsForwardOpt = smsForwardCfg.getSelectedSmsForwardOptions();
        smsForwardSelectedOptionsAdapter = new SmsForwardSelectedOptionsAdapter(getActivity(), selectedSmsForwardOpt);

        ListView listView = new ListView(getActivity());
        listView.setOnItemClickListener(onListItemClick());
        listView.setAdapter(smsForwardSelectedOptionsAdapter);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sms_forward_dialog_title)
                .setView(listView)
                .setPositiveButton(R.string.close, onDialogClose());

        alertDialog = builder.create();

        return alertDialog;
    }

    private DialogInterface.OnClickListener onDialogClose(){
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SmsForwardCfgDialog.this.dismiss();
                ((DeviceConfigActivity)getActivity()).getSmsForwardAdapter().notifyDataSetChanged();
            }
        };
    }

    private AdapterView.OnItemClickListener onListItemClick(){
        return new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                CheckedTextView checkedTextView = (CheckedTextView) view.findViewById(R.id.selectedSmsForwardCheckedTextView);
                // Taps on disabled rows are ignored entirely: no toggle and no change to the
                // collection.
                if (checkedTextView.isEnabled()) {
                    // The view is toggled first, and its new state then decides between adding and
                    // removing.
                    checkedTextView.setChecked(!checkedTextView.isChecked());

                    // The row position is used as the enum ordinal, so adapter rows must be in
                    // declaration order; e.g. row 0 maps to SmsForwardOption.values()[0].
                    SmsForwardOption option =  SmsForwardOption.values()[position];
                    if (checkedTextView.isChecked()) {
                        if (option == SmsForwardOption.ALL){
                            selectAllSmsForwardOptions();
                        } else {
                            // A new entry is added without a presence check; whether a second
                            // entry for the same option is kept depends on the collection type.
                            selectedSmsForwardOpt.add(new SelectedSmsForwards(smsForwardCfg, SmsForwardOption.values()[position]));
                        }
                    } else {
                        // Unchecking ALL removes only the ALL entry, so the other options stay
                        // selected.
                        removeSelectedSmsForwardOpt(getSmsForwardByName(option));
                    }
                    smsForwardSelectedOptionsAdapter.notifyDataSetChanged();
                }
            }

            // Returns the option itself when some entry holds it, otherwise null; with null the
            // removal then matches only an entry whose option is null.
            private SmsForwardOption getSmsForwardByName(SmsForwardOption smsForwardOption) {
                SmsForwardOption foundOption = null;
                Iterator<SelectedSmsForwards> iter = selectedSmsForwardOpt.iterator();
                while (iter.hasNext()) {
                    SelectedSmsForwards forwards = iter.next();
                    if (forwards.getSmsForwardOption() == smsForwardOption) {
                        foundOption = forwards.getSmsForwardOption();
                        break;
                    }
                }
                return foundOption;
            }

            private void selectAllSmsForwardOptions() {
                // Clearing first leaves exactly one entry per enum value, ALL included; e.g. an
                // enum with N values gives N entries.
                selectedSmsForwardOpt.clear();

                for(SmsForwardOption smsForwardOption : SmsForwardOption.values()){
                    selectedSmsForwardOpt.add(new SelectedSmsForwards(smsForwardCfg, smsForwardOption));
                }
            }
        };
    }

    /**
     * Removes only the first matching entry, through the iterator so the collection is changed
     * while it is being walked.
     */
    private void removeSelectedSmsForwardOpt(SmsForwardOption option) {
        Iterator<SelectedSmsForwards> iter = selectedSmsForwardOpt.iterator();
        while (iter.hasNext()) {
            SelectedSmsForwards forwards = iter.next();

            if (forwards.getSmsForwardOption() == option) {
                iter.remove();
                break;
            }
        }
    }

    /**
     * True when any entry holds ALL; an empty collection gives false.
     */
    public static boolean hasSelectedSmsFowardAll(Collection<SelectedSmsForwards> selectedSmsForwardOpt){
        for (SelectedSmsForwards selectedSmsForward : selectedSmsForwardOpt) {
            if (selectedSmsForward.getSmsForwardOption() == SmsForwardOption.ALL) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as hasSelectedSmsFowardAll but for any option.
     */
    public static boolean isOptionSelected(SmsForwardOption smsForwardOption, Collection<SelectedSmsForwards> selectedSmsForwardOpt){
        for (SelectedSmsForwards smsForwards : selectedSmsForwardOpt) {
            if(smsForwards.getSmsForwardOption() == smsForwardOption){
                return true;
            }
        }
        return false;
    }

}
