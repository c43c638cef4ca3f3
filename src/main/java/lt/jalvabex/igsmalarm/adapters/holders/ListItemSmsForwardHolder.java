/*
 * Keeps the views of one list row: the layout, three image buttons for search, delete and
 * configuration, and text views for the name, the phone and the selected options. The constructor
 * finds each one by id once, so filling the row later needs no further lookups. The getters and
 * setters only read or replace these stored references.
 */
package lt.jalvabex.igsmalarm.adapters.holders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import lt.jalvabex.igsmalarm.R;

public class ListItemSmsForwardHolder {
	private LinearLayout layoutItem;
	private ImageButton buttonSearch;
	private ImageButton buttonDelete;
	private ImageButton buttonConfig;
	private TextView textViewName;
	private TextView textViewPhone;
	private TextView textViewSelectOptions;

	/**
	 * Each view is cast to its field's type. An id that is not found leaves the field null, so any
	 * later call on that getter's result would fail, and a mismatched widget type throws
	 * ClassCastException here.
	 */
	public ListItemSmsForwardHolder(View view) {
		layoutItem = (LinearLayout) view
				.findViewById(R.id.smsForwardListItemLayout);
		buttonSearch = (ImageButton) view
				.findViewById(R.id.smsForwardListItemSearch);
		buttonDelete = (ImageButton) view
				.findViewById(R.id.smsForwardListItemDelete);
		buttonConfig = (ImageButton) view
				.findViewById(R.id.smsForwardListItemConfig);
		textViewName = (TextView) view
				.findViewById(R.id.smsForwardListItemName);
		textViewPhone = (TextView) view
				.findViewById(R.id.smsForwardListItemPhone);
		textViewSelectOptions = (TextView) view
				.findViewById(R.id.smsForwardListItemSelectOptionsTextView);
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

	public ImageButton getConfig() {
		return buttonConfig;
	}

	public void setConfig(ImageButton buttonConfig) {
		this.buttonConfig = buttonConfig;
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

	public TextView getSelectedOptions() {
		return textViewSelectOptions;
	}

	public void setSelectedOptions(TextView textViewSelectOptions) {
		this.textViewSelectOptions = textViewSelectOptions;
	}
}
