package lt.jalvabex.igsmalarm.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.utils.L;

/**
 * Yes/no question with a title and a message given as string resource ids. A button with no
 * listener set calls the host activity's doPositiveClick or doNegativeClick, so the host must
 * implement the interface of every button it leaves unset.
 */
public class GAAlertDialog extends DialogFragment {

    private static final String TAG = GAAlertDialog.class.getSimpleName();
    private static final String TITLE_RES_ID = "TITLE_RES_ID";
    private static final String MESSAGE_RES_ID = "MESSAGE_RES_ID";

    /**
     * Plain fields, so they are not kept when the dialog is recreated, for example on rotation.
     * The buttons then fall back to the host activity.
     */
    private DialogInterface.OnClickListener onClickPositiveButtonListener;
    private DialogInterface.OnClickListener onClickNegativeButtonListener;

    public interface DoPositiveClickDialogListener {
        void doPositiveClick();
    }

    public interface DoNegativeClickDialogListener {
        void doNegativeClick();
    }

    public static GAAlertDialog newInstance(int titleResId, int messageResId) {
        GAAlertDialog dialog = new GAAlertDialog();
        Bundle args = new Bundle();
        args.putInt(TITLE_RES_ID, titleResId);
        args.putInt(MESSAGE_RES_ID, messageResId);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnClickPositiveButtonListener(DialogInterface.OnClickListener listener) {
        this.onClickPositiveButtonListener = listener;
    }

    public void setOnClickNegativeButtonListener(DialogInterface.OnClickListener listener) {
        this.onClickNegativeButtonListener = listener;
    }

    public DialogInterface.OnClickListener getOnClickNegativeButtonListener() {
        return onClickNegativeButtonListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getInt(TITLE_RES_ID))
               .setMessage(getArguments().getInt(MESSAGE_RES_ID))
               .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       L.d(TAG, "Positive button clicked");
                       if (onClickPositiveButtonListener != null) {
                           onClickPositiveButtonListener.onClick(dialog, which);
                       } else {
                           ((DoPositiveClickDialogListener) getActivity()).doPositiveClick();
                       }
                   }
               })
               .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       L.d(TAG, "Negative button clicked");
                       if (getOnClickNegativeButtonListener() != null) {
                           getOnClickNegativeButtonListener().onClick(dialog, which);
                       } else {
                           ((DoNegativeClickDialogListener) getActivity()).doNegativeClick();
                       }
                   }
               });
        return builder.create();
    }
}
