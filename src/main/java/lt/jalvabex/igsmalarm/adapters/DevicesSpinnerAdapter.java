/*
 * Binds a list of device ids to a spinner, looking up each device's name, phone number, icon,
 * working mode and alarm state by id in DeviceConfig and ControllerConfig. The collapsed selection
 * shows icon and name, while drop-down rows, built by getCustomView, add phone number, working
 * mode, security status text and an alarm background. Both updateSecuritySwitchStatus overloads
 * share one gate: a status is shown only for a device in SECURITY mode whose security controller
 * id is not -1. That status is then mapped to text and colour or to an icon background.
 */
package lt.jalvabex.igsmalarm.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.List;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.domain.enums.CStatus;
import lt.jalvabex.igsmalarm.domain.enums.DeviceWorkingMode;
import lt.jalvabex.igsmalarm.utils.BitmapUtils;
import lt.jalvabex.igsmalarm.utils.ControllerConfig;
import lt.jalvabex.igsmalarm.utils.DeviceConfig;

/**
 * Count and ids come from devicesIds, not from the String items kept by the ArrayAdapter base.
 */
public class DevicesSpinnerAdapter extends ArrayAdapter<String> implements SpinnerAdapter {

	private final Context context;
	/**
	 * Device ids in position order, stored as given rather than copied.
	 */
	private final List<Integer> devicesIds;
	
	public DevicesSpinnerAdapter(Context context, List<Integer> devicesIds) {
		super(context, android.R.layout.simple_spinner_item);
		this.context = context;
		this.devicesIds = devicesIds;
	}

	@Override
	public int getCount() {
		return devicesIds.size();
	}

	@Override
	public long getItemId(int position) {
		// The item id is the device id itself, widened to long; the callers in this class cast it
		// back to int.
		return devicesIds.get(position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = getCustomView(position, convertView, parent);
		return view;
	}
	
	@Override
	public View getView(int position, View customView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) 
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh compact layout is inflated on each call; the view passed in is not reused.
		View view = inflater.inflate(R.layout.spinner_item_device_selected, null);
		int deviceId = (int) getItemId(position);
		ImageView deviceImageView = (ImageView) view.findViewById(R.id.spinnerSelectedItemDeviceIconImageView);
		deviceImageView.setImageDrawable(BitmapUtils.getDrawable(context, DeviceConfig.getIconPath(context, 
				(int) (getItemId(position)))));
		TextView deviceNameTextView = (TextView) view.findViewById(R.id.spinnerSelectedItemDeviceNameTextView);
		deviceNameTextView.setText(DeviceConfig.getName(context, deviceId));
		// Only the icon overload runs here, so the collapsed view shows the security state as the
		// icon's background.
		updateSecuritySwitchStatus(deviceImageView, deviceId);
		
		return view;
	}

	/**
	 * Fills a detailed row for the device at position; a row from convertView may have shown
	 * another device, so every field, the background included, is set again.
	 */
	View getCustomView(final int position, final View convertView, final ViewGroup parent) {
		View row;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) 
					context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.spinner_item_device, null);
		} else {
			row = convertView;
		}

		int deviceId = (int) getItemId(position);

		TextView deviceNameTextView = (TextView) row.findViewById(R.id.spinnerItemDeviceNameTextView);
		deviceNameTextView.setPadding(0, 0, 0, 0);
		deviceNameTextView.setText(DeviceConfig.getName(context, deviceId) + " ");
		// The id goes on the name view as a string tag, e.g. device 7 gets "7", so it can be read
		// back from the row.
		deviceNameTextView.setTag(String.valueOf(deviceId));

		TextView devicePhoneNumberTextView = (TextView) row.findViewById(R.id.spinnerItemDevicePhoneNumberTextView);
		devicePhoneNumberTextView.setText(DeviceConfig.getPhoneNumber(context, deviceId));

		ImageView deviceImageView = (ImageView) row.findViewById(R.id.spinnerItemDeviceIconImageView);
		Drawable image = BitmapUtils.getDrawable(context, DeviceConfig.getIconPath(context, deviceId));
		deviceImageView.setImageDrawable(image);

		TextView deviceWorkingModeTextView = (TextView) row.findViewById(R.id.spinnerItemDeviceWorkingModeTextView);
		DeviceWorkingMode deviceWorkingMode = DeviceConfig.getWorkingMode(context, deviceId);
		// This cast needs the adapter's context to be an Activity; any other Context throws
		// ClassCastException when a drop-down row is built.
		deviceWorkingModeTextView.setText(deviceWorkingMode.getText((Activity)context));

		final TextView deviceSecurityStatus = (TextView) row.findViewById(R.id.spinnerItemDeviceSecurityStatusTextView);
		
		// Must run after the working-mode text is set, since it appends to that text: a mode label
		// such as "Mode" with status ON becomes "Mode: ", and the on-status string appears in the
		// status view.
		updateSecuritySwitchStatus(deviceWorkingModeTextView, deviceSecurityStatus, deviceId);
		updateSecuritySwitchStatus(deviceImageView, deviceId);

		final LinearLayout deviceLayout = (LinearLayout) row.findViewById(R.id.spinnerItemDeviceLayout);
		deviceLayout.setAnimationCacheEnabled(false);

		// Reset first so a recycled row that blinked for another device loses the alarm colour.
		deviceLayout.setBackgroundResource(android.R.color.transparent);
		if(DeviceConfig.isShowAlarmBlinking(context, deviceId)) {
			deviceLayout.setBackgroundResource(R.color.alarm_blinking_with_alpha);
		}
		return row;
	}
	
	/**
	 * Starts from empty tertiary-coloured text with a black shadow of radius 1, then fills it only
	 * past the SECURITY and controller-id gate. ON, ON_STAY, ON_SLEEP and OFF each append ": " to
	 * the mode text and set their own string; ON_STAY and ON_SLEEP share one colour. Any other
	 * status, or an id of -1, leaves the reset values and the mode text unchanged.
	 */
	private void updateSecuritySwitchStatus(final TextView deviceWorkingModeTextView, 
			final TextView deviceSecurityStatus, int deviceId) {
		deviceSecurityStatus.setText("");
		deviceSecurityStatus.setTextColor(context.getResources().getColor(android.R.color.tertiary_text_light));
		deviceSecurityStatus.setShadowLayer(1, 0, 0, Color.BLACK);
		CStatus toggleStatus;
		if(DeviceConfig.getWorkingMode(context, deviceId) == DeviceWorkingMode.SECURITY) {
			int securityControllerId = DeviceConfig.getSecurityControllerId(context, deviceId);
			if(securityControllerId != -1) {
				toggleStatus = ControllerConfig.getStatus(context, deviceId, securityControllerId);
				if (toggleStatus == CStatus.ON) {
					deviceWorkingModeTextView.setText(deviceWorkingModeTextView.getText() + ": ");
					deviceSecurityStatus.setText(context.getResources().getString(R.string.controller_security_status_on));
					deviceSecurityStatus.setTextColor(context.getResources().getColor(R.color.switch_status_on));
				} else if (toggleStatus == CStatus.ON_STAY) {
					deviceWorkingModeTextView.setText(deviceWorkingModeTextView.getText() + ": ");
					deviceSecurityStatus.setText(context.getResources().getString(R.string.controller_security_status_on_stay));
					deviceSecurityStatus.setTextColor(context.getResources().getColor(R.color.switch_status_on_stay_sleep));
				} else if (toggleStatus == CStatus.ON_SLEEP) {
					deviceWorkingModeTextView.setText(deviceWorkingModeTextView.getText() + ": ");
					deviceSecurityStatus.setText(context.getResources().getString(R.string.controller_security_status_on_sleep));
					deviceSecurityStatus.setTextColor(context.getResources().getColor(R.color.switch_status_on_stay_sleep));
				} else if (toggleStatus == CStatus.OFF) {
					deviceWorkingModeTextView.setText(deviceWorkingModeTextView.getText() + ": ");
					deviceSecurityStatus.setText(context.getResources().getString(R.string.controller_security_status_off));
					deviceSecurityStatus.setTextColor(context.getResources().getColor(R.color.switch_status_off));
				}
			}
		}
	}
	
	/**
	 * Clears the background to transparent, then, past the same gate, sets one of three shapes:
	 * ON, ON_STAY or ON_SLEEP together, or OFF; any other status keeps it transparent.
	 */
	private void updateSecuritySwitchStatus(final ImageView deviceImageView, int deviceId) {
		deviceImageView.setBackgroundResource(android.R.color.transparent);
		CStatus toggleStatus;
		if(DeviceConfig.getWorkingMode(context, deviceId) == DeviceWorkingMode.SECURITY) {
			int securityControllerId = DeviceConfig.getSecurityControllerId(context, deviceId);
			if(securityControllerId != -1) {
				toggleStatus = ControllerConfig.getStatus(context, deviceId, securityControllerId);
	
				if (toggleStatus == CStatus.ON) {
					deviceImageView.setBackgroundResource(R.drawable.shape_switch_on);
				} else if (toggleStatus == CStatus.ON_STAY || toggleStatus == CStatus.ON_SLEEP) {
					deviceImageView.setBackgroundResource(R.drawable.shape_switch_on_stay_sleep);
				} else if (toggleStatus == CStatus.OFF) {
					deviceImageView.setBackgroundResource(R.drawable.shape_switch_off);
				}
			}
		}
	}
}
