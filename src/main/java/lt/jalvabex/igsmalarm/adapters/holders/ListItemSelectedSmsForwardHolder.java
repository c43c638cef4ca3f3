/*
 * Finds the row layout and the checkable text view of one list row by id once and keeps them. The
 * checked state lives in the CheckedTextView itself, so it is read and set through
 * getCheckedTextView.
 */
package lt.jalvabex.igsmalarm.adapters.holders;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import lt.jalvabex.igsmalarm.R;

public class ListItemSelectedSmsForwardHolder {
	private LinearLayout layoutItem;
	private CheckedTextView checkedTextView;

	public ListItemSelectedSmsForwardHolder(View view) {
		layoutItem = (LinearLayout) view
				.findViewById(R.id.selectedSmsForwardItemLayout);
		checkedTextView = (CheckedTextView) view
				.findViewById(R.id.selectedSmsForwardCheckedTextView);
	}

	public LinearLayout getItemLayout() {
		return layoutItem;
	}

	public void setItemLayout(LinearLayout layoutItem) {
		this.layoutItem = layoutItem;
	}

	public CheckedTextView getCheckedTextView() {
		return checkedTextView;
	}

	public void setCheckedTextView(CheckedTextView checkedTextView) {
		this.checkedTextView = checkedTextView;
	}
}
