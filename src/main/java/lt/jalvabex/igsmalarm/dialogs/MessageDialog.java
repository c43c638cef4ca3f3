/*
 * Shows an info, warning or error message with an OK button. Both showMessageDialog overloads
 * store the title and text, the second resolving them from resource ids first. Both end in
 * showMessage, which stores the severity and shows the fragment only when the context is a
 * FragmentActivity; with any other context nothing is shown. onCreateDialog restores the three
 * values after recreation, picks the icon from the severity and builds the dialog. Because the
 * fields are static, the latest call or restore decides what any instance shows.
 */
package lt.jalvabex.igsmalarm.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.domain.enums.MessageSeverity;
import lt.jalvabex.igsmalarm.tasks.RNCTask;
import lt.jalvabex.igsmalarm.utils.L;

/**
 * Title, text and severity are static, and the saved state keeps them, so a recreated dialog,
 * also one restored after the process was killed, shows its own message.
 */
public class MessageDialog extends DialogFragment {

    private static final String TAG = MessageDialog.class.getSimpleName();
    private static String messageTitle;
    private static String messageText;
    private static MessageSeverity messageSeverity;
    private static final String KEY_SEVERITY = "KEY_SEVERITY";
    private static final String KEY_TITLE = "KEY_TITLE";
    private static final String KEY_TEXT = "KEY_TEXT";

    public void showMessageDialog(Context context, MessageSeverity severity,  String title, String text) {
        messageTitle = title;
        messageText = text;
        // title and text are passed on, but showMessage uses them only for its log line.
        showMessage(context, severity, title, text);
    }

    public void showMessageDialog(Context context, MessageSeverity severity, int titleId, int messageId) {
        messageTitle = context.getResources().getString(titleId);
        messageText = context.getResources().getString(messageId);
        showMessage(context, severity, messageTitle, messageText);
    }
    
    /**
     * Show message dialog
     * @param context
     * @param severity
     * @param title
     * @param text
     */
    private void showMessage(Context context, MessageSeverity severity, String title, String text) {
        L.d(TAG, "showMessage("+severity.toString()+", "+title+", "+text+")");
        // Severity must be set before show(), since onCreateDialog switches on it.
        messageSeverity = severity;
        if(context instanceof  FragmentActivity) {
            FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
            show(fm, "fragment_message_dialog");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            messageSeverity = (MessageSeverity) savedInstanceState.getSerializable(KEY_SEVERITY);
            messageTitle = savedInstanceState.getString(KEY_TITLE);
            messageText = savedInstanceState.getString(KEY_TEXT);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // ERROR also stops the SMS processing dialog and RNCTask, and does so again whenever an
        // error dialog is recreated.
        switch (messageSeverity) {
            case INFO:
                builder.setIcon(android.R.drawable.ic_dialog_info);
                break;
            case WARNING:
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                break;
            case ERROR:
                builder.setIcon(R.drawable.dialog_alert_icon);
                SmsProcessingDialog.stopAndClose();
                RNCTask.stop();
                break;
        }

        
        builder.setTitle(messageTitle)
               .setMessage(messageText)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // Dismisses explicitly; nothing else follows OK.
                       MessageDialog.this.dismiss();
                   }
               });
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The enum is stored as a Serializable and cast back in onCreateDialog.
        outState.putSerializable(KEY_SEVERITY, messageSeverity);
        outState.putString(KEY_TITLE, messageTitle);
        outState.putString(KEY_TEXT, messageText);
        super.onSaveInstanceState(outState);
    }
}
