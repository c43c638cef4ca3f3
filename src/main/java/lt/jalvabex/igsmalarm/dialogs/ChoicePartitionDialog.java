package lt.jalvabex.igsmalarm.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import java.util.List;

import junit.framework.Assert;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.db.DB;
import lt.jalvabex.igsmalarm.domain.GsmAlarmDevice;
import lt.jalvabex.igsmalarm.screens.ControllersActivity;
import lt.jalvabex.igsmalarm.utils.DeviceConfig;
import lt.jalvabex.igsmalarm.utils.L;

/**
 * Lets the user pick the current security partition of a device. Context and device id are static,
 * so every instance shares the device id set by the last showChoosePartitionDialog call, and the
 * context of the dialog built last.
 */
public class ChoicePartitionDialog extends DialogFragment {
	
	private static final String TAG = ChoicePartitionDialog.class.getSimpleName();
	private static Context context;
    private static int deviceId;
    private static final String KEY_DEVICE_ID = "KEY_DEVICE_ID";
		
	public static interface OnChooseSecurityPartitionListener {
			public void onChooseSecurityPartition();
	}

	public void showChoosePartitionDialog(Context pcontext, int pdeviceId) {
		context = pcontext;
		deviceId = pdeviceId;
		// Both ints are autoboxed. Integers from -128 to 127 are cached, so -1 yields the same
		// reference and the assertion fails for it.
		Assert.assertNotSame("Device ID can't be equal " + pdeviceId, -1, pdeviceId);
		
		show(((FragmentActivity)context).getSupportFragmentManager(), "fragment_message_dialog");
		
		// Called after show(): back and outside touches do not close the dialog, so a choice is
		// required.
		setCancelable(false);
	}
	    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// A dialog restored after a rotation builds on its new activity, not on the destroyed one,
    	// and after the process was killed it reads its device back from the saved state.
    	context = getActivity();
    	if(savedInstanceState != null) {
    		deviceId = savedInstanceState.getInt(KEY_DEVICE_ID);
    	}
    	List<String> partitionsNames = DeviceConfig.getPartitionsNames(context, deviceId);
    	List<GsmAlarmDevice> deviceList = DB.instance(context).getOtherDevicesByNumber(deviceId, DeviceConfig.getPhoneNumber(context, deviceId));
    	// Only the first device sharing this phone number is considered. Removal is by position:
    	// first that device's current partition when it is a single one (1 or 2), then the "all"
    	// entry at index 0.
    	if(deviceList.size() > 0) {
    		int otherDevicePartNr = DeviceConfig.getCurretnPartitionNumber(context, deviceList.get(0).getId());
    		if(otherDevicePartNr > 0) {
    			partitionsNames.remove(otherDevicePartNr);
    		}
    		partitionsNames.remove(0);
    	}
    	final CharSequence[] csPartitionsNames = partitionsNames.toArray(new CharSequence[partitionsNames.size()]);
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(DeviceConfig.getName(context, deviceId) + "\n" + context.getString(R.string.dialog_choise_security_zone_title))
               .setItems(csPartitionsNames, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                	   L.d(TAG, "Selected item: " + which);
                   	// The shown list can be shorter than the full one, so which is not a partition
                   	// number. The name is looked up again in the full list, and the first match
                   	// wins.
                   	DeviceConfig.setCurrentPartitionNumber(context, deviceId, getPartitionIndexByName(csPartitionsNames[which].toString()));
                   	notifyControllersListView();
                	   ChoicePartitionDialog.this.dismiss();
                   }
               });
        return builder.create();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	outState.putInt(KEY_DEVICE_ID, deviceId);
    	super.onSaveInstanceState(outState);
    }

    private int getPartitionIndexByName(String partName) {
    	return DeviceConfig.getPartitionsNames(context, deviceId).indexOf(partName);
	}

	private void notifyControllersListView() {
    	// Only ControllersActivity is notified, and it must implement
    	// OnChooseSecurityPartitionListener or the cast throws.
    	if(getActivity() instanceof ControllersActivity) {
    		OnChooseSecurityPartitionListener activity = (OnChooseSecurityPartitionListener) getActivity();
    		activity.onChooseSecurityPartition();
    	}
    }
}
