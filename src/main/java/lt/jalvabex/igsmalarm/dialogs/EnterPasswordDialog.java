/*
 * Shows a password field, compares the entry with the stored security code, and on a match
 * dismisses itself and runs the one follow-up it was built for. Each static confirmPassword
 * overload picks a constructor and shows the fragment from a context that must be a
 * FragmentActivity. onCreateDialog restores saved fields, builds the AlertDialog and rewires its
 * OK button, and onActivityCreated brings up the keyboard. The Done key and the OK button both
 * lead to checkPasswordAndStartActivity. onCancel and the Cancel button may finish the host
 * activity when stopActivityOnCancel is set.
 */
package lt.jalvabex.igsmalarm.dialogs;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.domain.enums.CAction;
import lt.jalvabex.igsmalarm.screens.SettingsActivity;
import lt.jalvabex.igsmalarm.services.ControllerActionsPerformer;
import lt.jalvabex.igsmalarm.utils.DeviceUtils;
import lt.jalvabex.igsmalarm.utils.L;

/**
 * Asks for the security code before one follow-up: starting a stored Intent, showing a given
 * AlertDialog, or running a controller action. Only the fields written in onSaveInstanceState are
 * restored on recreation.
 */
@SuppressLint("ValidFragment")
public class EnterPasswordDialog extends DialogFragment {

    private static final String TAG = EnterPasswordDialog.class.getSimpleName();
    /**
     * Activity to start after a correct code; it comes before the other follow-ups and is cleared
     * once started.
     */
    private Intent activityIntent;
    private AlertDialog passwordDialog;
    private EditText passwordEditText;
    /**
     * When true, leaving without the right code finishes the host activity.
     */
    private boolean stopActivityOnCancel = false;
    /**
     * -1 means no controller action; checkPasswordAndStartActivity runs one only for another
     * value.
     */
    private int deviceId = -1;
    private CAction action;
    private int controllerId;
    private AlertDialog alertDialogAsParameter;
    /**
     * Null means startActivity; a value means startActivityForResult with this request code.
     */
    private Integer activityResultId = null;
    private static final String KEY_STOP_ACTIVITY_ON_CANCEL = "KEY_STOP_ACTIVITY_ON_CANCEL";
    private static final String KEY_DEVICE_ID = "KEY_DEVICE_ID";
    private static final String KEY_CONTROLLER_ID = "KEY_CONTROLLER_ID";
    private static final String KEY_ACTION = "KEY_ACTION";
    private static final String KEY_ACTIVITY_INTENT = "KEY_ACTIVITY_INTENT";
    private static final String KEY_ACTIVITY_RESULT_ID = "KEY_ACTIVITY_RESULT_ID";
    private Context context;

    public EnterPasswordDialog() {
        super();
    }


    /**
     * The AlertDialog passed here is never saved, so after recreation this follow-up is gone and a
     * correct code only dismisses.
     */
    public EnterPasswordDialog(AlertDialog alertDialog) {
        super();
        alertDialogAsParameter = alertDialog;
    }

    /**
     * deviceId must not be -1 here, or a correct code runs no action.
     */
    public EnterPasswordDialog(Context context, int deviceId, int controllerId, CAction action) {
        super();
        this.context = context;
        this.deviceId = deviceId;
        this.controllerId = controllerId;
        this.action = action;
    }
    
    public EnterPasswordDialog(Context context, boolean stopActivityOnCancel, Intent activityIntent) {
    	super();
    	this.context = context;
    	this.stopActivityOnCancel = stopActivityOnCancel;
    	this.activityIntent = activityIntent;        
    }
    

    public EnterPasswordDialog(Intent activityIntent) {
        super();
        this.activityIntent = activityIntent;
    }

    /**
     * Each overload builds a new fragment and shows it under the tag enter_password; the context
     * is cast to FragmentActivity, so any other Context throws ClassCastException.
     */
    public static void confirmPassword(Context mainActivity, Intent activityIntent) {
        L.d(TAG, "confirmPassword()");
        DialogFragment newFragment = new EnterPasswordDialog(activityIntent);
        newFragment.show(((FragmentActivity)mainActivity).getSupportFragmentManager(), "enter_password");
    }


    public static void confirmPassword(Context mainActivity, boolean stopActivityOnCancel, Intent controllerIntent) {
        L.d(TAG, "confirmPassword()");
        DialogFragment newFragment = new EnterPasswordDialog(mainActivity, stopActivityOnCancel, controllerIntent);
        newFragment.show(((FragmentActivity)mainActivity).getSupportFragmentManager(), "enter_password");        
    }

    public static void confirmPassword(Context mainActivity, AlertDialog alertDialog) {
        L.d(TAG, "confirmPassword()");
        DialogFragment newFragment = new EnterPasswordDialog(alertDialog);
        newFragment.show(((FragmentActivity)mainActivity).getSupportFragmentManager(), "enter_password");
    }
    

    public static void confirmPassword(Context context, int deviceId, int controllerId, CAction action) {
        L.d(TAG, "confirmPassword()");
        DialogFragment newFragment = new EnterPasswordDialog(context, deviceId, controllerId, action);
        newFragment.show(((FragmentActivity)context).getSupportFragmentManager(), "enter_password");
    }

    /**
     * Only adds a log line, as onStart, onStop, onDestroyView, onHiddenChanged, onDestroy,
     * onDismiss, onAttach and onDetach below do.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        L.d(TAG, "show()");
        super.show(manager, tag);
    }


	@Override
	public void onStart() {
        L.d(TAG, "onStart()");
		super.onStart();
	}


	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling with a wrong or empty entry clears the intent so nothing starts, then
		// finishes the host activity; with the right code typed but not confirmed, the activity
		// stays.
		if(stopActivityOnCancel && !isPasswordCorrect()) {
			activityIntent = null;
			getActivity().finish();
		}
		super.onCancel(dialog);
	}


	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        L.d(TAG, "onCreateDialog()");
        
        // Context and alertDialogAsParameter are not saved, so they are not restored here. The
        // action and activityResultId are saved only when non-null, hence the null checks.
        if(savedInstanceState != null){
        	stopActivityOnCancel = savedInstanceState.getBoolean(KEY_STOP_ACTIVITY_ON_CANCEL);
        	deviceId = savedInstanceState.getInt(KEY_DEVICE_ID);
        	controllerId = savedInstanceState.getInt(KEY_CONTROLLER_ID);
        	String cAtionAsStr = savedInstanceState.getString(KEY_ACTION);
        	if(cAtionAsStr != null) {
        		// The name saved from action.toString() is read back with valueOf, so the two must
        		// agree on the constant's name.
        		action = CAction.valueOf(savedInstanceState.getString(KEY_ACTION));
        	}
        	activityIntent = savedInstanceState.getParcelable(KEY_ACTIVITY_INTENT);
        	if(savedInstanceState.containsKey(KEY_ACTIVITY_RESULT_ID)) {
        		activityResultId = savedInstanceState.getInt(KEY_ACTIVITY_RESULT_ID);
        	}
        }
        
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_enter_password, null);
        passwordEditText = (EditText) dialogView.findViewById(R.id.dialogPassPasswordEditText);
        
        // Press Done button on keyboard
        passwordEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // Every editor action is reported as handled, but only Done runs the check.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                	checkPasswordAndStartActivity();
                }
                return true;
            }
		});


			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getResources().getString(R.string.dialog_password_enter_password))
	        .setView(dialogView)
	        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int id) {
	                // setPositiveButton() need declaration here, but it will be override in setOnShowListener
	            	checkPasswordAndStartActivity();
	            }
	        })
	        .setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int id) {
	                // cancel() runs onCancel above as well.
	                dialog.cancel();
	                if(stopActivityOnCancel) {
	                	getActivity().finish();
	                }
	            }
	        });
			passwordDialog = builder.create();
			
			// AlertDialog's own button handler dismisses the dialog after a click; a View listener
			// set once the button exists keeps the dialog open on a wrong code so the user can
			// retry.
			passwordDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			        @Override
			        public void onShow(DialogInterface dialog) {

			            Button positiveButton = passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			            positiveButton.setOnClickListener(new View.OnClickListener() {

			                @Override
			                public void onClick(View view) {
			                	checkPasswordAndStartActivity();
			                }
			            });
			        }
			    });
			

        // Runs after passwordEditText is assigned, since it sets that field's input type.
        setPasswordInputType();
        
        return passwordDialog;
    }
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setPasswordInputType() {
        // An empty code does not match the pattern and gets the text keyboard.
        String securityCode = SettingsActivity.getSecurityCode(getActivity());
        // Only a code of plain digits gives the number pad, which cannot type signs, points or
        // letters.
        if (securityCode.matches("[0-9]+")) {
            passwordEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        } else {
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
	}
    
    /**
     * Asks for the keyboard 200 ms after scheduling, from the Timer's task. The Timer's thread
     * ends after that one task.
     */
    private void showKeyboardTask() {
            final Timer timer = new Timer();
    		TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // getActivity() is read when the task runs, 200 ms later, on the Timer's own
                    // thread.
                    DeviceUtils.showKeyboard(getActivity(), passwordEditText);
                    timer.cancel();
                }
            };
            timer.schedule(task, 200);
    }


	@Override
	public void onSaveInstanceState(Bundle outState) {
        L.d(TAG, "onSaveInstanceState()");
		outState.putBoolean(KEY_STOP_ACTIVITY_ON_CANCEL, stopActivityOnCancel);
		outState.putInt(KEY_DEVICE_ID, deviceId);
		outState.putInt(KEY_CONTROLLER_ID, controllerId);
		// action is written only when set; onCreateDialog reads it back only when the string is
		// there.
		if(action != null) {
			outState.putString(KEY_ACTION, action.toString());
		}
		// A null intent is stored too and reads back as null.
		outState.putParcelable(KEY_ACTIVITY_INTENT, activityIntent);
		if(activityResultId != null) {
			outState.putInt(KEY_ACTIVITY_RESULT_ID, activityResultId);
		}
		DeviceUtils.hideKeyboard(getActivity());
		super.onSaveInstanceState(outState);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        L.d(TAG, "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
		// On first creation the window keeps the soft keyboard visible; after recreation the
		// keyboard is requested through the delayed task instead.
		if(savedInstanceState == null) {
	        passwordDialog.getWindow().setSoftInputMode(
	        	    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);        
		} else {
			showKeyboardTask();
		}
	}


	@Override
	public void onStop() {
        L.d(TAG, "onStop()");
		super.onStop();
	}


	@Override
	public void onDestroyView() {
        L.d(TAG, "onDestroyView()");
		super.onDestroyView();
	}


	@Override
	public void onHiddenChanged(boolean hidden) {
        L.d(TAG, "onHiddenChanged("+hidden+")");
		super.onHiddenChanged(hidden);
	}


	@Override
	public void onDestroy() {
        L.d(TAG, "onDestroy()");
		super.onDestroy();
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
        L.d(TAG, "onDismiss()");
		super.onDismiss(dialog);
	}


	@Override
	public void onAttach(Activity activity) {
        L.d(TAG, "onAttach()");
		super.onAttach(activity);
	}


	@Override
	public void onDetach() {
        L.d(TAG, "onDetach()");
		super.onDetach();
	}


	private void checkPasswordAndStartActivity() {
        // Follow-ups are tried in order: intent, then the passed AlertDialog, then the controller
        // action. Only the first one present runs, and dismiss() comes first in each case.
        if(isPasswordCorrect()) {
        	dismiss();
        	if(activityIntent != null) {
        		L.d(TAG, "Start activity: " + activityIntent.getDataString());
        		if(activityResultId == null) {
        			getActivity().startActivity(activityIntent);
        		} else {
        			getActivity().startActivityForResult(activityIntent, activityResultId);
        		}
        		// Cleared so a later check or onCancel cannot act on an intent already started.
        		activityIntent = null;
        		
        	} else if(alertDialogAsParameter != null) {
        		alertDialogAsParameter.show();
        	} else if(deviceId != -1) {
        		new ControllerActionsPerformer().doAction(getActivity(), deviceId, controllerId, action);
        	}
        }else {
            Toast.makeText(getActivity(), R.string.dialog_password_wrong_password_message, Toast.LENGTH_SHORT).show();
        }
        // Runs after both outcomes; after a wrong entry such as 1243 for a code of 1234, the whole
        // entry is selected so the next keystroke replaces it.
        selectAllTextInEditField();
	}


	private void selectAllTextInEditField() {
        passwordEditText.selectAll();
	}
	
    private boolean isPasswordCorrect() {
    	boolean correct;
        // Exact, case-sensitive comparison with no trimming, so a trailing space fails; the
        // keyboard is hidden only on a match.
        if(SettingsActivity.getSecurityCode(getActivity()).equals(passwordEditText.getText().toString())) {
            L.d(TAG, "isPasswordCorrect(): TRUE");
            DeviceUtils.hideKeyboard(getActivity());
            correct = true;
        } else {
            L.d(TAG, "isPasswordCorrect(): FALSE");
            correct = false;
        }
        
		return correct;
	}


	/**
	 * Must be set before the check runs to get startActivityForResult; it is saved only when
	 * non-null.
	 */
	public void setActivityResultId(Integer activityResultId) {
		this.activityResultId = activityResultId;
	}

}
