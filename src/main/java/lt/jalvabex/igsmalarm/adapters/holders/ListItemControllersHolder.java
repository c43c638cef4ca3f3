/*
 * Holds the views of one controller row, found by id in the constructor, together with the
 * controller type passed in by the caller. Besides plain getters and setters it has two helpers
 * that act on the held views: one reports whether the spinner area is showing, the other sets the
 * layout weight of the arm buttons area. Both helpers check for null first, so a row layout
 * lacking those views does not fail there.
 */
package lt.jalvabex.igsmalarm.adapters.holders;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.domain.enums.CType;

public class ListItemControllersHolder {
	private LinearLayout itemController;
	private ImageView controllerIcon;
	private TextView controllerIconLabel;
	private TextView controllerName;
	private TextView controllerLastEventLabel;
	private Spinner onSpinner;
	private RelativeLayout spinnerLayout;
	private LinearLayout armButtonsLayout;
	private Button onButton;
	private Button offButton;
	private TextView securityZone;
	/**
	 * Taken from the constructor argument rather than from the view, and kept beside the views so
	 * whoever holds the row can read which controller type it was built for.
	 */
	private CType controllerType;

	/**
	 * An id absent from the given view leaves its field null, and a widget of another type under
	 * an id throws ClassCastException at the cast.
	 */
	public ListItemControllersHolder(View view, CType controllerType) {
		this.itemController = (LinearLayout) view
				.findViewById(R.id.itemController);
		this.controllerIcon = (ImageView) view
				.findViewById(R.id.itemControllerIconImageView);
		this.controllerIconLabel = (TextView) view
				.findViewById(R.id.itemControllerIconTextView);
		this.controllerName = (TextView) view
				.findViewById(R.id.itemControllerNameTextView);
		this.controllerLastEventLabel = (TextView) view
				.findViewById(R.id.itemControllerLastEventLabelTextView);
		this.onSpinner = (Spinner) view
				.findViewById(R.id.itemControllerOnSpinner);
		this.spinnerLayout = (RelativeLayout) view
				.findViewById(R.id.itemControllerSpinnerLayout);
		this.armButtonsLayout = (LinearLayout) view
				.findViewById(R.id.itemControllerArmButtonsLayout);
		this.onButton = (Button) view
				.findViewById(R.id.itemControllerOnButton);
		this.offButton = (Button) view
				.findViewById(R.id.itemControllerOffButton);
		this.securityZone = (TextView) view
				.findViewById(R.id.itemControllerPartiionTextView);
		this.controllerType = controllerType;
	}

	public LinearLayout getItemController() {
		return itemController;
	}

	public void setItemController(LinearLayout itemController) {
		this.itemController = itemController;
	}

	public ImageView getControllerIcon() {
		return controllerIcon;
	}

	public void setControllerIcon(ImageView controllerIcon) {
		this.controllerIcon = controllerIcon;
	}

	public TextView getControllerIconLabel() {
		return controllerIconLabel;
	}

	public TextView getControllerName() {
		return controllerName;
	}

	public void setControllerName(TextView controllerName) {
		this.controllerName = controllerName;
	}

	public TextView getControllerLastEventLabel() {
		return controllerLastEventLabel;
	}

	public void setControllerLastEventLabel(TextView controllerLastEventLabel) {
		this.controllerLastEventLabel = controllerLastEventLabel;
	}

	public Spinner getOnSpinner() {
		return onSpinner;
	}

	public void setOnSpinner(Spinner onSpinner) {
		this.onSpinner = onSpinner;
	}

	public RelativeLayout getSpinnerLayout() {
		return spinnerLayout;
	}

	/**
	 * Returns true only when the spinner area exists and its visibility is VISIBLE; INVISIBLE,
	 * GONE or a missing layout all give false. The result is a boxed Boolean and is never null.
	 */
	public Boolean verifySpinnerLayoutVisible() {
		if (spinnerLayout != null
				&& spinnerLayout.getVisibility() == View.VISIBLE) {
			return true;
		} else {
			return false;
		}
	}

	public LinearLayout getArmButtonsLayout() {
		return armButtonsLayout;
	}

	/**
	 * Writes the weight straight into the LayoutParams object the arm buttons area already holds,
	 * without creating new params. The cast assumes that area sits inside a LinearLayout, whose
	 * children carry LinearLayout.LayoutParams; another parent would throw ClassCastException.
	 * Nothing happens when the area is missing.
	 */
	public void setArmButtonsLayoutWeight(int weight) {
		if (armButtonsLayout != null) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) armButtonsLayout
					.getLayoutParams();
			params.weight = weight;
		}
	}

	public Button getOnButton() {
		return onButton;
	}

	public void setOnButton(Button onButton) {
		this.onButton = onButton;
	}

	public Button getOffButton() {
		return offButton;
	}

	public void setOffButton(Button offButton) {
		this.offButton = offButton;
	}

	public void setControllerType(CType controllerType) {
		this.controllerType = controllerType;
	}

	public TextView getSecurityZone() {
		return securityZone;
	}

	public void setSecurityZone(TextView securityZone) {
		this.securityZone = securityZone;
	}

	public CType getControllerType() {
		return controllerType;
	}

}
