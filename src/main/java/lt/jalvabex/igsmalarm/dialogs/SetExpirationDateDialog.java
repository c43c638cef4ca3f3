package lt.jalvabex.igsmalarm.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.utils.L;

/**
 * Date picker for the SIM card expiration date. The host activity must implement both
 * DatePickerDialog.OnDateSetListener, which gets the picked date, and
 * DoSimExpirationNegativeClickDialogListener, which is told when the dialog is left without one.
 */
public class SetExpirationDateDialog extends DialogFragment {

    private static final String TAG = SetExpirationDateDialog.class.getSimpleName();
    private static final String YEAR = "YEAR";
    private static final String MONTH = "MONTH";
    private static final String DAY = "DAY";

    public interface DoSimExpirationNegativeClickDialogListener {
        void doSimExpirationNegativeClickDialogListener();
    }

    /**
     * month is zero-based, as in Calendar.MONTH.
     */
    public static SetExpirationDateDialog newInstance(int year, int month, int day) {
        SetExpirationDateDialog dialog = new SetExpirationDateDialog();
        Bundle args = new Bundle();
        args.putInt(YEAR, year);
        args.putInt(MONTH, month);
        args.putInt(DAY, day);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                (DatePickerDialog.OnDateSetListener) getActivity(), getArguments().getInt(YEAR),
                getArguments().getInt(MONTH), getArguments().getInt(DAY));
        // Replaces the picker's own cancel button, so the host hears of it on every version.
        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.menu_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        notifyNegativeClick();
                    }
                });
        return datePickerDialog;
    }

    /**
     * Back or a touch outside the dialog counts as cancel too.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        notifyNegativeClick();
    }

    private void notifyNegativeClick() {
        L.d(TAG, "SIM expiration date not set");
        ((DoSimExpirationNegativeClickDialogListener) getActivity()).doSimExpirationNegativeClickDialogListener();
    }
}
