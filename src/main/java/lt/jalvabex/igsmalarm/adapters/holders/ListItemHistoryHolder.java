/*
 * Keeps the views of one log row after finding them by id once in the constructor: the outer
 * layout, the text container, and the header, body and time text views. Code that shows a log
 * entry can then reach them directly. The setters only replace the stored references and leave the
 * row's layout unchanged.
 */
package lt.jalvabex.igsmalarm.adapters.holders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lt.jalvabex.igsmalarm.R;

/**
 * Item from History list
 * 
 */
public class ListItemHistoryHolder {
	private RelativeLayout itemLog;
	private LinearLayout layoutItemLogText;
	private TextView textViewLogHeaderText;
	private TextView textViewLogText;
	private TextView textViewLogTime;

	/**
	 * A lookup that finds no view leaves its field null, and a view of another type under one of
	 * these ids throws ClassCastException when cast.
	 */
	public ListItemHistoryHolder(View view) {
		this.itemLog = (RelativeLayout) view.findViewById(R.id.itemLog);
		this.layoutItemLogText = (LinearLayout) view
				.findViewById(R.id.itemLogTextLayout);
		this.textViewLogHeaderText = (TextView) view
				.findViewById(R.id.itemLogHeaderTextView);
		this.textViewLogText = (TextView) view
				.findViewById(R.id.itemLogTextTextView);
		this.textViewLogTime = (TextView) view
				.findViewById(R.id.itemLogTimeTextView);

	}

	public RelativeLayout getItemLog() {
		return itemLog;
	}

	public void setItemLog(RelativeLayout itemLog) {
		this.itemLog = itemLog;
	}

	public LinearLayout getItemLogTextLayout() {
		return layoutItemLogText;
	}

	public void setItemLogTextLayout(LinearLayout layoutItemLogText) {
		this.layoutItemLogText = layoutItemLogText;
	}

	public TextView getLogHeaderText() {
		return textViewLogHeaderText;
	}

	public void setLogHeaderText(TextView textViewLogHeaderText) {
		this.textViewLogHeaderText = textViewLogHeaderText;
	}

	public TextView getLogText() {
		return textViewLogText;
	}

	public void setLogText(TextView textViewLogText) {
		this.textViewLogText = textViewLogText;
	}

	public TextView getLogTime() {
		return textViewLogTime;
	}

	public void setLogTime(TextView textViewLogTime) {
		this.textViewLogTime = textViewLogTime;
	}

}
