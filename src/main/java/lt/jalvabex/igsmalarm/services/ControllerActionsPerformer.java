/*
 * Turns a user action on a controller into an SMS command and starts background timers that send
 * follow-up status requests after a delay. doAction picks the follow-up by controller type and
 * model, then calls request. request looks up the SMS text, swapping ON and OFF for inverted
 * controllers, shows a processing dialog or a toast, and sends it. The context stored by doAction
 * is read later by the timer threads and by showSmsProcessingDialog, so doAction must run first.
 * The static flag and counter are shared by every instance, so setting the flag ends all pending
 * security and zone timers at once.
 */
package lt.jalvabex.igsmalarm.services;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import java.util.Calendar;
import java.util.EnumSet;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.db.DB;
import lt.jalvabex.igsmalarm.dialogs.SmsProcessingDialog;
import lt.jalvabex.igsmalarm.domain.SmsCommand;
import lt.jalvabex.igsmalarm.domain.enums.CAction;
import lt.jalvabex.igsmalarm.domain.enums.CConnectionName;
import lt.jalvabex.igsmalarm.domain.enums.CStatus;
import lt.jalvabex.igsmalarm.domain.enums.CType;
import lt.jalvabex.igsmalarm.domain.enums.CWorkingMode;
import lt.jalvabex.igsmalarm.domain.enums.DeviceModel;
import lt.jalvabex.igsmalarm.tasks.RevertControllerStatusTask;
import lt.jalvabex.igsmalarm.utils.CallUtils;
import lt.jalvabex.igsmalarm.utils.ControllerConfig;
import lt.jalvabex.igsmalarm.utils.DeviceConfig;
import lt.jalvabex.igsmalarm.utils.L;
import lt.jalvabex.igsmalarm.utils.MediaUtils;
import lt.jalvabex.igsmalarm.utils.SmsRequestUtils;

import org.jetbrains.annotations.NotNull;

public class ControllerActionsPerformer {
    private static final String TAG = ControllerActionsPerformer.class.getSimpleName();

    /**
     * Set on each doAction call and read when a timer fires, so a timer started earlier sends with
     * the context of the latest doAction call.
     */
    private Context context;

    /**
     * Setting this true makes every running security-status or activated-zones timer finish
     * without sending. The next delayed request resets it to false.
     */
    public static volatile boolean interruptSecurityStatusRequest = false;

    /**
     * Counts the stops that a new delayed request found set before resetting the flag. A timer
     * started before such a stop stays stopped, though the flag is false again.
     */
    private static volatile int securityStatusRequestStops = 0;

    /**
     * The follow-up timer is started before the command itself is sent, so its countdown includes
     * the time taken to send.
     */
    public void doAction(@NotNull Context context, @NotNull int deviceId, @NotNull int controllerId, @NotNull CAction action) {
        this.context = context;
        L.d(TAG, "doAction(deviceId: " + deviceId + "; controllerId:" + controllerId + "; CAction: " + action + ")");
        
        DeviceModel model = DeviceConfig.getModel(context, deviceId);
        CType controllerType = ControllerConfig.getType(context, deviceId, controllerId);

        switch (controllerType) {
            case SECURITY:
                if (action == CAction.ON) {
                    // Delays are in seconds, counted as one-second sleeps on a separate thread.
                    requestSecurityStatusDelayed(deviceId, 90);
                } else if (action == CAction.OFF) {
                    // An E parameter of 0 gives a 10 s delay; any other value gives 60 s.
                    if (DeviceConfig.getEParam(context, deviceId) == 0) {
                        requestSecurityStatusDelayed(deviceId, 10);
                    } else {
                        requestSecurityStatusDelayed(deviceId, 60);
                    }
                } else if (model == DeviceModel.GSMALARM_600){
                    int defaultTimeout = 60;
                    // ON is already handled by the first branch, so here only the partition
                    // actions reach 90 s. For example, ON_PARTITION_2 on a GSMALARM_600 waits 90 s
                    // before asking for activated zones, and any other action waits 60 s.
                    if (EnumSet.of(CAction.ON, CAction.ON_PARTITION_1, CAction.ON_PARTITION_2, CAction.ON_PARTITION_1_AND_2).contains(action)) {
                        defaultTimeout = 90;
                    }
                    requestOnlyActivatedZonesDelayed(deviceId, defaultTimeout);
                }
                request(context, deviceId, controllerId, action);
                break;
            case SECURITY_LOCAL:
                request(context, deviceId, controllerId, action);
                break;
            case CONTROL:
                CWorkingMode cwm = ControllerConfig.getWorkingMode(context, deviceId, controllerId);
                // Only working mode M06 with a positive duration marks the status ON locally and
                // schedules the revert to OFF. A duration of 0 or less leaves the stored status
                // untouched.
                if (cwm == CWorkingMode.M06){
                    int duration = ControllerConfig.getWorkingDuration(context, deviceId, controllerId);
                    boolean shouldCorrectStatus = duration > 0;
                    if (shouldCorrectStatus){
                        // If time till status automatically changes to "off" is set, change status to on, so would be possible
                        // calculate future time change
                        ControllerConfig.setStatus(context, deviceId, controllerId, CStatus.ON);
                        new RevertControllerStatusTask(context, deviceId, controllerId, duration);
                    }
                }
                
                //send general control command
                request(context, deviceId, controllerId, action);
                
                // These three models get a separate status request 10 s later. For other models,
                // request appends the STATUS text to the command instead.
                if (model == DeviceModel.GSMALARM_220 || model == DeviceModel.GSMALARM_500
                        || model == DeviceModel.GSMALARM_600){
                	
                	requestControllerStatusDelayed(deviceId, 10);
                }
                break;

        }
    }

    /**
     * The inversion must come before the DB lookup, so the command fetched matches the inverted
     * action.
     */
    private void request(Context context, int deviceId, int controllerId, CAction action) {

        CType controllerType = ControllerConfig.getType(context, deviceId, controllerId);
        DeviceModel model = DeviceConfig.getModel(context, deviceId);
        CConnectionName connectionName = ControllerConfig.getConnectionName(context, deviceId, controllerId);
        boolean isInvertActionRequired = ControllerConfig.isInverted(context, deviceId, controllerId);

        if (isInvertActionRequired) {
            action = getInvertedAction(action);
        }
        // smsAction may be null; the append below checks for it, and sendSms is still called with
        // whatever came back.
        SmsCommand smsAction = DB.instance(context).getSmsAction(model, controllerType, connectionName, action);

        // Shows the processing dialog when a reply is expected, otherwise a toast that the command
        // was sent.
        if (CWorkingMode.isResponseRequired(context, deviceId, controllerId, action)) {
            showSmsProcessingDialog();

            //Forthy execute request to update all controllers statuses
            if (controllerType == CType.CONTROL && model != DeviceModel.GSMALARM_220
                    && model != DeviceModel.GSMALARM_500 && model != DeviceModel.GSMALARM_600) {

                // Example: a command text "ON1" and a STATUS text "ST%s" become one SMS "ON1ST",
                // so a single message both switches the controller and asks for all statuses.
                SmsCommand smsControllerStatuses = DB.instance(context).getSmsAction(model, CType.CONTROL, null, CAction.STATUS);
                if (smsControllerStatuses != null && smsAction != null) {
                    //append STATUS sms with %s replaced by ""
                    smsAction.setSmsText(smsAction.getSmsText() + smsControllerStatuses.getSmsText().replace("%s", ""));
                }
            }
        } else {
            Toast.makeText(context, context.getString(R.string.toast_message_command_sent), Toast.LENGTH_SHORT).show();
        }
        SmsRequestUtils.sendSms(context, deviceId, smsAction);
    }

    /**
     * Only ON and OFF swap; every other action is returned unchanged.
     */
    private CAction getInvertedAction(CAction action) {
        if (action == CAction.ON) {
            action = CAction.OFF;
        } else if (action == CAction.OFF) {
            action = CAction.ON;
        }
        return action;
    }

    /**
     * Opens the gates by phoning the device number rather than by SMS, then stores the current
     * time as the last event date and plays a click sound.
     */
    public void actionOpenGates(Context context, int deviceId) {
        CallUtils.call(context, DeviceConfig.getPhoneNumber(context, deviceId));
        String date = ControllerConfig.LAST_EVENT_DATE_FORMAT.format(Calendar.getInstance().getTime());
        DeviceConfig.setLastEventDate(context, deviceId, date);
        MediaUtils.playClickSound(context);
    }

    // Send security status request sms after the given number of seconds
    private void requestSecurityStatusDelayed(final int deviceId, final int repeatCount ) {
        // A set flag here means a stop was requested. Incrementing the counter keeps the timers
        // started before it stopped, even after the flag is cleared below.
        if (interruptSecurityStatusRequest) {
            securityStatusRequestStops++;
        }
        interruptSecurityStatusRequest = false;
        // Each timer captures the counter value. It may fire only while the counter is unchanged
        // and the flag is false.
        final int stopsBefore = securityStatusRequestStops;
		Thread timerThread = new Thread(new Runnable() { 
			public void run() {
				int currentSecond = 0;
				while(true) {
					try { 
						// An interrupted sleep is swallowed and not counted, so that second is
						// retried. For repeatCount 90 the SMS goes out after about 90 s.
						if (currentSecond < repeatCount  && !interruptSecurityStatusRequest && stopsBefore == securityStatusRequestStops) {
							Thread.sleep(1000);
							currentSecond++;
							L.d(TAG, "Send security status request SMS after: " + (repeatCount - currentSecond) + " seconds");
						}else {
							break;
						}
					} catch (InterruptedException e) { 
					} 
				}
				// The loop also exits on a stop, so the conditions are checked again before
				// sending.
				if (!interruptSecurityStatusRequest && stopsBefore == securityStatusRequestStops) {
					SmsRequestUtils.requestSecurityStatus(context, deviceId);
				}
			} 
		}); 

		timerThread.start();
    }

    // Send controller status request sms after the given number of seconds
    private void requestControllerStatusDelayed(final int deviceId, final int repeatCount ) {

		Thread timerThread = new Thread(new Runnable() { 
			public void run() {
				int currentSecond = 0;

				// This timer has no stop check: once started it always sends the controllers
				// status request after repeatCount seconds.
				while(currentSecond < repeatCount) {

					try { 
						if (currentSecond < repeatCount ) {
							Thread.sleep(1000);
							currentSecond++;
							L.d(TAG, "Send controller status request SMS after: " + (repeatCount - currentSecond) + " seconds");
						}
					} catch (InterruptedException e) { 
					} 
				}

				SmsRequestUtils.requestControllersStatuses(context, deviceId);
			} 
		}); 

		timerThread.start();
    }
    
    
    // Send activated zones request sms after the given number of seconds
    private void requestOnlyActivatedZonesDelayed(final int deviceId, final int repeatCount ) {
    	// This method shares the same flag and counter as the security-status timer, so a stop
    	// cancels both kinds of pending request.
    	if (interruptSecurityStatusRequest) {
    		securityStatusRequestStops++;
    	}
    	interruptSecurityStatusRequest = false;
    	final int stopsBefore = securityStatusRequestStops;
    	Thread timerThread = new Thread(new Runnable() { 
    		public void run() {
    			int currentSecond = 0;
    			while(true) {
    				try { 
    					if (currentSecond < repeatCount && !interruptSecurityStatusRequest && stopsBefore == securityStatusRequestStops) {
    						Thread.sleep(1000);
    						currentSecond++;
    						L.d(TAG, "Send security status request SMS after: " + (repeatCount - currentSecond) + " seconds");
    					}else {
    						break;
    					}
    				} catch (InterruptedException e) { 
    				} 
    			}
    			if (!interruptSecurityStatusRequest && stopsBefore == securityStatusRequestStops) {
    				SmsRequestUtils.requestOnlyActivatedZones(context, deviceId);
    			}
    		}
    	});
    	
    	timerThread.start();
    }

    void showSmsProcessingDialog() {
        // The stored context must be a FragmentActivity, or the cast throws ClassCastException.
        FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
        SmsProcessingDialog dialog = new SmsProcessingDialog();
        dialog.show(fm, "fragment_sms_processing_dialog");
    }
}
