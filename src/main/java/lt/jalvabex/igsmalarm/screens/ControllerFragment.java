/*
 * Builds the page shown for one device, whose id comes from the DEVICE_ID argument, picking one of
 * four layouts in onCreateView. A split device with no current partition and no partition names
 * gets a warning page; a gate-control device gets the gate layout with its last event date; a
 * device without controllers gets an empty notice; otherwise a list backed by ControllersAdapter.
 * All but the warning page can get a SIM expiry banner inserted at the top, sized by
 * getDaysLeftUntilSimExpire.
 */
package lt.jalvabex.igsmalarm.screens;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.adapters.ControllersAdapter;
import lt.jalvabex.igsmalarm.domain.enums.DeviceWorkingMode;
import lt.jalvabex.igsmalarm.utils.DeviceConfig;
import lt.jalvabex.igsmalarm.utils.L;

public class ControllerFragment extends Fragment {

  private static final String TAG = ControllerFragment.class.getSimpleName();

  private int deviceId;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The fragment expects to be created with an arguments bundle carrying DEVICE_ID.
    this.deviceId = getArguments().getInt("DEVICE_ID");
    L.d(TAG, "Controller Fragment has been created for for device: " + deviceId);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View pageView;
    // Conditions are tried in order, so the partition warning wins over gate-control mode and over
    // the controller count.
    if (DeviceConfig.isSplited(getActivity(), deviceId) && DeviceConfig.getCurretnPartitionNumber(getActivity(), deviceId) == -1 && DeviceConfig.getPartitionsNames(getActivity(), deviceId).isEmpty()) {
      pageView = inflater.inflate(R.layout.fragment_warning_message, null);
    } else if (DeviceConfig.getWorkingMode(getActivity(), deviceId) == DeviceWorkingMode.GATE_CONTROL) {
      pageView = inflater.inflate(R.layout.fragment_gate_control, null);
      
      TextView lastCall = (TextView) pageView.findViewById(R.id.itemControllerLastEventTextView);
      lastCall.setText(DeviceConfig.getLastEventDate(getActivity(), deviceId));
      
      injectSimExpirationView(inflater, (ViewGroup) pageView);
    } else if(DeviceConfig.getControllersCountByDeviceId(getActivity(), deviceId) == 0) {
      pageView = inflater.inflate(R.layout.fragment_controllers_empty, null);
      ((LinearLayout)pageView).setGravity(Gravity.CENTER);
      injectSimExpirationView(inflater, (ViewGroup) pageView);
    }
    else {
      pageView = inflater.inflate(R.layout.fragment_controllers, null);
      loadDeviceControllersListView(pageView, deviceId);
      injectSimExpirationView(inflater, (ViewGroup) pageView);
    }
    return pageView;
  }
  
  private void injectSimExpirationView(LayoutInflater inflater, ViewGroup pageView) {
    int daysLeft = getDaysLeftUntilSimExpire(getActivity(), deviceId);
    // The banner appears only within 14 days of expiry and when the device has SIM expiry
    // notifications turned on; index 0 puts it above the page content.
    if (daysLeft <= 14 && DeviceConfig.isNotifyAboutSimExpiration(getActivity(), deviceId)) {
      pageView.addView(loadSimExpirationView(inflater, daysLeft), 0);
    }
  }

  private void loadDeviceControllersListView(View pageView, int deviceId) {
    ListView controllersListView = (ListView) pageView.findViewById(R.id.deviceControllersListView);

    ControllersAdapter controllersAdapter = new ControllersAdapter(getActivity(), deviceId);
    controllersListView.setAdapter(controllersAdapter);
  }

  private View loadSimExpirationView(LayoutInflater inflater, int daysLeft) {
    View simExpireView = inflater.inflate(R.layout.fragment_sim_expire_warning, null);
    LinearLayout layout = (LinearLayout) simExpireView.findViewById(R.id.controllersSimExpirationWarningLayout);
    layout.setVisibility(LinearLayout.VISIBLE);
    String messageText = getString(R.string.nm_sim_expiration_message_text_with_time);

    // Under 1 day, which includes a past date or no stored date, gets the red expired message; 1
    // to 6 days red with the count; 7 to 14 the status colour with the count.
    if (daysLeft < 1) {
      layout.setBackgroundColor(getResources().getColor(R.color.red));
      /*
       * SIM EXPERIED WARNING MESSAGE
       */
      messageText = getString(R.string.nm_sim_expiration_message_text_expired);
    } else if (daysLeft < 7) {
      layout.setBackgroundColor(getResources().getColor(R.color.red));
      messageText = String.format(messageText, daysLeft);
    } else if (daysLeft <= 14) {
      layout.setBackgroundColor(getResources().getColor(R.color.switch_status_on_with_alpha));
      messageText = String.format(messageText, daysLeft);
    }

    TextView titleView = (TextView) simExpireView.findViewById(R.id.controllersSimExpirationWarningTitle);
    String titleText = getActivity().getString(R.string.nm_sim_expiration_message_title);
    // The device name fills the title's format placeholder.
    titleText = String.format(titleText, new Object[]{DeviceConfig.getName(getActivity(), deviceId)});
    titleView.setText(titleText);
    
    TextView messageView = (TextView) simExpireView.findViewById(R.id.controllersSimExpirationWarningMessage);
    messageView.setText(messageText);

    return simExpireView;
  }

  public static int getDaysLeftUntilSimExpire(Context context, int deviceId) {
    int daysLeft = 0;

    // Result is the count of whole days left plus one: e.g. 36 hours left gives 129,600,000 ms /
    // 86,400,000 = 1, so 2 days; a past date or no stored date leaves 0.
    Long simExpiration = DeviceConfig.getSimExpirationTimeInMillis(context, deviceId);
    if (simExpiration != null) {
      Calendar today = Calendar.getInstance();
      long diffinMilis = simExpiration - today.getTimeInMillis();
      if (diffinMilis >= 0) {
        Long days = diffinMilis / (1000 * 60 * 60 * 24);
        daysLeft = days.intValue() + 1;
      }
    }

    return daysLeft;
  }

  public int getDeviceId() {
    return deviceId;
  }

}
