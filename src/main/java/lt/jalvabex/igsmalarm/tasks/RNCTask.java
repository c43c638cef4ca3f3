/*
 * Waits the given number of seconds in the background. If it was not cancelled, it closes the SMS
 * processing dialog and opens RNCActivity. Each constructor call stores itself in a static field,
 * so stop() cancels only the most recently created task.
 */
package lt.jalvabex.igsmalarm.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import lt.jalvabex.igsmalarm.GsmAlarmApp;
import lt.jalvabex.igsmalarm.dialogs.SmsProcessingDialog;
import lt.jalvabex.igsmalarm.screens.RNCActivity;
import lt.jalvabex.igsmalarm.utils.L;

public class RNCTask extends AsyncTask<Integer,Void,Void> {
	
	private static final String TAG = RNCTask.class.getSimpleName();
	
	private static RNCTask instance;
	private final Context context;
	private boolean isCancelled = false;
	
	public RNCTask(Context context){
		super();
		this.context = context;
		instance = this;
	}
	
	@Override
	protected Void doInBackground(Integer... timeOuts) {
		// Only the first argument is read, as a count of one-second sleeps. For example, 30 gives
		// about 30 s, with cancellation checked once per second.
		int repeatCount = timeOuts[0];
		int currentSecond = 0;
    	while(currentSecond < repeatCount) { 
			if (currentSecond < repeatCount && !isCancelled) {
				try {
					Thread.sleep(1000);
					L.d(TAG, "RNCTask() time until timeOut: " + (repeatCount - currentSecond) + " sec.");	
				} catch (InterruptedException e) {}
				currentSecond++;
			}
			else {
				break;
			}
		}
		return null;
	}
	
	
	@Override 
	protected void onPostExecute(Void aVoid) { 
		super.onPostExecute(aVoid);
		if (!isCancelled){
			SmsProcessingDialog.stopAndClose();
			showRequestNotCompletedDialog();
		}
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		isCancelled = true;
	}
	
	private void stopTask() {
		L.d(TAG, "stopTask()");
		isCancelled = true;
		this.cancel(true);
	}
	
	public static void stop() {
		if (getInstance() != null) {
			getInstance().stopTask();
		}
	}
	
    private void showRequestNotCompletedDialog(){
    	L.d(TAG, "showRequestNotCompletedDialog()");
        Intent intent = new Intent(context, RNCActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        GsmAlarmApp.getContext().startActivity(intent);
    }
    public static RNCTask getInstance() {
		return instance;
	}

}
