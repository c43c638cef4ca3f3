/*
 * Renders SMS history entries as chat-style bubbles: received messages sit on the left, sent and
 * forwarded ones on the right, and alarm or warning messages get a solid red or orange fill. Each
 * row shows the message with every "%s" replaced by a mask string chosen at construction, plus a
 * timestamp from a shared date pattern. Rows are recycled through ListItemHistoryHolder, so
 * getView resets the header, background and colours before applying the entry's own. A long click
 * copies the same masked text to the clipboard, finding the entry through a position tag set while
 * binding.
 */
package lt.jalvabex.igsmalarm.adapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.adapters.holders.ListItemHistoryHolder;
import lt.jalvabex.igsmalarm.domain.Activities;
import lt.jalvabex.igsmalarm.domain.enums.SmsImportance;
import lt.jalvabex.igsmalarm.utils.DisplayUtils;
import lt.jalvabex.igsmalarm.utils.L;

public class HistoryAdapter extends BaseAdapter {
	
	public static final String TAG = HistoryAdapter.class.getSimpleName();
    /**
     * Shared by all instances; the pattern yields 16 characters, the length that the minimum-width
     * check below compares message text with.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());
	private final LayoutInflater mInflater;
	private final Context context;
	private final List<Activities> activities;
	/**
	 * Replaces each "%s" in message text: the R.string.password text when the device has a
	 * password, otherwise empty, so "%s ARM" becomes " ARM".
	 */
	private final String passwordMaskString; 

	public HistoryAdapter(Context context, List<Activities> activities, boolean hasDevicePassword) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.activities = activities;
		if(hasDevicePassword) {
			this.passwordMaskString = context.getString(R.string.password);
		} else {
			this.passwordMaskString = "";
		}
	}

	@Override
	public int getCount() {
		return activities.size();
	}

	@Override
	public Object getItem(int position) {
		// Item and id are both the position; entries are read from the list directly.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemHistoryHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_log, null);
			holder = new ListItemHistoryHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ListItemHistoryHolder) convertView.getTag();
		}

		Activities activity = activities.get(position);
		String sDate = DATE_FORMAT.format(new Date(activity.getTimeStamp()));
		String sText = activity.getSmsText().replace("%s", passwordMaskString);
		holder.getLogTime().setText(sDate);
		holder.getLogText().setText(sText);

		int logHeaderTextColor = context.getResources().getColor(R.color.grey);
		int textColor = context.getResources().getColor(R.color.white);
		int timeTextColor = context.getResources().getColor(R.color.light_grey);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// 60 dp in pixels: at density 2.0 this is 120 px, used as the margin on the side away from
		// the bubble.
		Float blankSpaceDeviderSize = 60 * DisplayUtils.getDensity(context);
		// Hidden by default because only FORWARDED entries show a header, and a recycled row may
		// have shown one.
		holder.getLogHeaderText().setVisibility(View.GONE);
		// A recycled row may also hold an alarm- or warning-coloured bubble. Setting the same
		// resource again would keep it, so the background is dropped and loaded afresh below.
		holder.getItemLogTextLayout().setBackgroundResource(0);

		// RECEIVED bubbles sit left with darker text; SENT and FORWARDED sit right, FORWARDED with
		// its header. Each case loads the bubble shape whose gradient is changed below.
		switch (activity.getAction()) {
		case RECEIVED:
			textColor = context.getResources().getColor(R.color.darkgrey);
			timeTextColor = context.getResources().getColor(R.color.grey_dark);
			holder.getItemLog().setGravity(Gravity.LEFT);
			holder.getLogText().setGravity(Gravity.LEFT);
			holder.getLogTime().setGravity(Gravity.LEFT);
			params.setMargins(0, 0, blankSpaceDeviderSize.intValue(), 0);
			holder.getItemLogTextLayout().setBackgroundResource(R.drawable.customshape_left);
			break;
		case SENT:
			holder.getItemLog().setGravity(Gravity.RIGHT);
			holder.getLogText().setGravity(Gravity.LEFT);
			holder.getLogTime().setGravity(Gravity.RIGHT);
			params.setMargins(blankSpaceDeviderSize.intValue(), 0, 0, 0);
			holder.getItemLogTextLayout().setBackgroundResource(R.drawable.customshape_right);
			break;
		case FORWARDED:
			holder.getLogHeaderText().setGravity(Gravity.RIGHT);
			holder.getLogHeaderText().setVisibility(View.VISIBLE);
			holder.getLogHeaderText().setText(activity.getHeaderText());
			holder.getLogHeaderText().setTextColor(logHeaderTextColor);
			holder.getItemLog().setGravity(Gravity.RIGHT);
			holder.getLogText().setGravity(Gravity.LEFT);
			holder.getLogTime().setGravity(Gravity.RIGHT);
			params.setMargins(blankSpaceDeviderSize.intValue(), 0, 0, 0);
			holder.getItemLogTextLayout().setBackgroundResource(R.drawable.customshape_right);
			break;
		}
		// The params are new on each bind, so margins from a recycled row's previous entry do not
		// carry over.
		holder.getItemLogTextLayout().setLayoutParams(params);

		// Set background gradient colors
		int colorGrad1 = context.getResources().getColor(android.R.color.background_light);
		int colorGrad2 = context.getResources().getColor(R.color.default_grad_2);
		int colorGrad3 = context.getResources().getColor(R.color.default_grad_1);
		int[] gradientColors = { colorGrad2, colorGrad3 };

		// getCurrent takes the drawable the background shows now, and mutate gives it its own
		// state, so setColors here does not recolour other bubbles loaded from the same resource;
		// the cast needs that drawable to be a GradientDrawable.
		GradientDrawable gd = (GradientDrawable) holder.getItemLogTextLayout().getBackground().getCurrent().mutate();

		// Alarm and warning messages get a strong background color
		switch (activity.getType()) {
		case ALARM:
			colorGrad1 = context.getResources().getColor(R.color.red);
			colorGrad2 = context.getResources().getColor(R.color.red_grad_1);
			// Both stops get one colour, so the bubble is filled solid rather than shaded.
			gradientColors = new int[] { colorGrad2, colorGrad2 };
			break;
		case WARNING:
			colorGrad1 = context.getResources().getColor(R.color.orange);
			colorGrad2 = context.getResources().getColor(R.color.orange_grad_2);
			gradientColors = new int[] { colorGrad2, colorGrad2 };
			break;
		}

		// These rows also force white text and a light grey time, overriding the darker RECEIVED
		// colours; other types keep the gradient of the freshly loaded shape.
		if (activity.getType().equals(SmsImportance.ALARM) 
				|| activity.getType().equals(SmsImportance.WARNING)) {
            textColor = context.getResources().getColor(R.color.white);
            timeTextColor = context.getResources().getColor(R.color.light_grey);
			gd.setColors(gradientColors);
		}

		holder.getLogText().setTextColor(textColor);
		holder.getLogTime().setTextColor(timeTextColor);
		
		// The long-click listener reads this position at click time, so it follows the entry bound
		// now, even after recycling.
		holder.getItemLog().setTag(R.string.KEY_ACTIVITY_POSITION, position);

		// Set payload layout to have minimum width of datetime string
        if (sText.length() < sDate.length()) {
            L.d(TAG, "Laikas: [" + DATE_FORMAT.format(new Date(activity.getTimeStamp())) + "]" + 
            		" [" + DATE_FORMAT.format(new Date(activity.getTimeStamp())).length() + "]");
            // Example: "OK" has 2 characters against the date's 16, so the bubble gets a minimum
            // width equal to the date's pixel width in the message paint; the test counts
            // characters, not pixels.
            Rect bounds = new Rect();
            Paint textPaint = holder.getLogText().getPaint();
            textPaint.getTextBounds(sDate, 0, sDate.length(), bounds);
            int width = bounds.width();
            holder.getItemLogTextLayout().setMinimumWidth(width);
        }
        
        holder.getItemLog().setOnLongClickListener(getCopyToClipboardLongClickListener());

		return convertView;
	}
	
    private OnLongClickListener getCopyToClipboardLongClickListener() {
    	return new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
				int idx = (Integer) v.getTag(R.string.KEY_ACTIVITY_POSITION);
	            // Rebuilt with the same mask, so the copy matches the shown text.
	            String sText = activities.get(idx).getSmsText().replace("%s", passwordMaskString);
				copyTextToClipboard(sText);
				
				Toast.makeText(context, 
						context.getString(R.string.history_toast_text_has_been_copied), 
						Toast.LENGTH_SHORT).show();
				
				// Returning false leaves the long click unconsumed, so the view may still fall
				// back to a context menu.
				return false;
			}
		};
    }
    
    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("deprecation")
	private void copyTextToClipboard(String sText) {

		// Before Honeycomb only the text-only clipboard exists; later versions set a ClipData
		// whose label and text are both the message.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) 
					context.getSystemService(Context.CLIPBOARD_SERVICE); 
			clipboard.setText(sText);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) 
					context.getSystemService(Context.CLIPBOARD_SERVICE); 
		    android.content.ClipData clip = android.content.ClipData.newPlainText(sText, sText); 
		    clipboard.setPrimaryClip(clip);
		}
	}

}
