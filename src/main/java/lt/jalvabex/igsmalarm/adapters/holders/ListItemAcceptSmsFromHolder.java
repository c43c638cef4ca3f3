/*
 * Finds the row layout, the two image buttons and the name and phone text views of one list row by
 * their ids once, and keeps them so later code can read or fill that row without searching its
 * view tree again. The getters and setters only hand out or swap these stored references.
 */
package lt.jalvabex.igsmalarm.adapters.holders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import lt.jalvabex.igsmalarm.R;

public class ListItemAcceptSmsFromHolder {
	private LinearLayout layoutItem;
	private ImageButton buttonSearch;
	private ImageButton buttonDelete;
	private TextView textViewName;
	private TextView textViewPhone;

	/**
	 * Each found view is cast to its field's type, so a widget of another type under one of these
	 * ids throws ClassCastException here, and an id absent from the row leaves its field null.
	 */
	public ListItemAcceptSmsFromHolder(View view) {
		layoutItem = (LinearLayout) view
				.findViewById(R.id.acceptSmsFromListItemLayout);
		buttonSearch = (ImageButton) view
				.findViewById(R.id.acceptSmsFromListItemSearch);
		buttonDelete = (ImageButton) view
				.findViewById(R.id.acceptSmsFromListItemDelete);
		textViewName = (TextView) view
				.findViewById(R.id.acceptSmsFromListItemName);
		textViewPhone = (TextView) view
				.findViewById(R.id.acceptSmsFromListItemPhone);

	}

	public LinearLayout getItemLayout() {
		return layoutItem;
	}

	public void setItemLayout(LinearLayout layoutItem) {
		this.layoutItem = layoutItem;
	}

	public ImageButton getContactSearch() {
		return buttonSearch;
	}

	public void setContactSearch(ImageButton buttonSearch) {
		this.buttonSearch = buttonSearch;
	}

	public ImageButton getDelete() {
		return buttonDelete;
	}

	public void setDelete(ImageButton buttonDelete) {
		this.buttonDelete = buttonDelete;
	}

	public TextView getName() {
		return textViewName;
	}

	public void setName(TextView textViewName) {
		this.textViewName = textViewName;
	}

	public TextView getPhone() {
		return textViewPhone;
	}

	public void setPhone(TextView textViewPhone) {
		this.textViewPhone = textViewPhone;
	}
}
