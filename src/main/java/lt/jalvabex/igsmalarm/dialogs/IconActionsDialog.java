/*
 * Lets the user pick an action for an image file from the string array dialog_icons_actions.
 * showDialog stores the path and shows the fragment from a context that must be a
 * FragmentActivity. onCreateDialog restores the path after recreation and builds a themed
 * AlertDialog. Where the themed Builder constructor is missing, it builds a plain one with a
 * hand-made title instead. A list click calls the host activity's listener with the path and the
 * item's position; Cancel only dismisses.
 */
package lt.jalvabex.igsmalarm.dialogs;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.utils.L;

/**
 * Shows a list of actions for the icon at imagePath and passes the chosen index to the host
 * activity. imagePath is kept in the instance state for recreation.
 */
public class IconActionsDialog extends DialogFragment {

    /**
     * Null until showDialog sets it or the saved state restores it.
     */
    private String imagePath;
    private static final String TAG = IconActionsDialog.class.getSimpleName();
    private static final String KEY_IMAGE_PATH = "KEY_IMAGE_PATH";

    public static interface OnSelectIconActionsDialogListener {
        public void onSelectActionIconActionsDialog(String iconPath, int choice);
    }

    /**
     * The path is set before show(), since onCreateDialog runs later and reads it.
     */
    public void showDialog(Context context, String path){
        this.imagePath = path;
        FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
        show(fm, "fragment_icon_action_dialog");
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString(KEY_IMAGE_PATH);
        }

        AlertDialog.Builder b;
        try{
            // The Builder(Context, int) constructor exists from API 11; where it is missing, the
            // call fails with NoSuchMethodError, handled below.
            b = new AlertDialog.Builder(getActivity(), R.style.IconsActionDialogTheme);
        	// You can use styles or listSelector to affect the style of the list view

            b.setTitle(R.string.dialog_icon_title);
        } catch (NoSuchMethodError  e) {
            L.e(TAG, "Older SDK, using old Builder");
            // Use an older version of the Builder ...
            b = new AlertDialog.Builder(getActivity());
            //Set Background of title bar
            b.setInverseBackgroundForced(true);

            //Setting custom title bar
            TextView customTitleTextView = new TextView(getActivity());
            customTitleTextView.setBackgroundResource(R.color.darkgrey);
            customTitleTextView.setLayoutParams(
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT));
            customTitleTextView.setTextSize(24);
            customTitleTextView.setText(R.string.dialog_icon_title);
            // setTextSize(float) above takes scaled pixels, while these padding values are plain
            // pixels.
            customTitleTextView.setPadding(40, 14, 0, 14);
            customTitleTextView.setGravity(Gravity.CENTER_VERTICAL);
            b.setCustomTitle(customTitleTextView);
        }

        // Both branches continue here with the cancel button and the action list.
        b.setTitle(R.string.dialog_icon_title)
            .setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int id) {
                    IconActionsDialog.this.dismiss();
                }
            })
            .setItems(R.array.dialog_icons_actions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The host activity must implement OnSelectIconActionsDialogListener or this
                    // cast throws ClassCastException; which is the item's position in the array,
                    // starting at 0.
                    OnSelectIconActionsDialogListener activity = ((OnSelectIconActionsDialogListener)getActivity());
                    activity.onSelectActionIconActionsDialog(imagePath, which);
                }
            });

        return b.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A null path is stored too and comes back as null.
        outState.putString(KEY_IMAGE_PATH, imagePath);
        super.onSaveInstanceState(outState);
    }
}
