/*
 * Builds view animation effects: a blinking alpha animation, and a touch listener that shows a
 * transition background while a view is pressed. Both come from static factories. The listener
 * swaps the view's background on press and restores the list selector when the finger lifts or
 * moves. It puts the padding back each time, because a new background can change it.
 */
package lt.jalvabex.igsmalarm.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import lt.jalvabex.igsmalarm.R;

public final class AnimationUtils {
	private static final String TAG = AnimationUtils.class.getSimpleName();

	private AnimationUtils() {
		L.e(TAG, "No instances allowed to create outside this class");
	}

	/**
	 * Fades from opaque to transparent over 500 ms, then repeats 3 times in reverse. That makes 4
	 * passes (1→0, 0→1, 1→0, 0→1), about 2000 ms in all, ending fully opaque.
	 */
	public static Animation controllerUpdateAnimation() {
		Animation aAnimation = new AlphaAnimation(1f, 0f);
		aAnimation.setDuration(500);
		aAnimation.setInterpolator(new LinearInterpolator());
		aAnimation.setRepeatCount(3);
		aAnimation.setRepeatMode(Animation.REVERSE);

		aAnimation.setDetachWallpaper(true);
		aAnimation.setFillAfter(true);
		aAnimation.setFillBefore(false);
		aAnimation.setFillEnabled(false);

		return aAnimation;
	}

	public static OnTouchListener onTouchLongPressAnimEffect(final Context context) {
		return new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent me) {
				// Padding is read before any background change so it can be put back afterwards,
				// since setting a drawable background can apply that drawable's own padding.
				int oldPaddingLeft = v.getPaddingLeft();
				int oldPaddingTop = v.getPaddingTop();
				int oldPaddingRight = v.getPaddingRight();
				int oldPaddingBottom = v.getPaddingBottom();

				if (me.getAction() == MotionEvent.ACTION_DOWN) {
					L.i(TAG, "Action Down");
					TransitionDrawable transition = (TransitionDrawable) context.getResources().getDrawable(
							R.drawable.long_click_transition);
					aplayTransitionBackground(v, transition);
					// Runs the transition from its first layer to its second over 530 ms, starting
					// from the moment of the press.
					transition.startTransition(530);
					v.setPadding(oldPaddingLeft, oldPaddingTop, oldPaddingRight, oldPaddingBottom);
				} else if (me.getAction() == MotionEvent.ACTION_UP) {
					restoreViewSelector(v, oldPaddingLeft, oldPaddingTop, oldPaddingRight, oldPaddingBottom);
				} else if (me.getAction() == MotionEvent.ACTION_MOVE) {
					restoreViewSelector(v, oldPaddingLeft, oldPaddingTop, oldPaddingRight, oldPaddingBottom);
				} else if (me.getAction() == MotionEvent.ACTION_CANCEL) {
				}
				// Returning false leaves the event unconsumed, so the view's own click and
				// long-click handling still runs.
				return false;
			}

			private void restoreViewSelector(View v, int oldPaddingLeft, int oldPaddingTop, int oldPaddingRight,
					int oldPaddingBottom) {
				v.setBackgroundResource(R.drawable.abs__list_selector_holo_light);
				v.setPadding(oldPaddingLeft, oldPaddingTop, oldPaddingRight, oldPaddingBottom);
			}

			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			private void aplayTransitionBackground(View v, TransitionDrawable transition) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					v.setBackgroundDrawable(transition);
				} else {
					v.setBackground(transition);
				}
			}
		};
	}
}
