/*
 * Maps a temperature change direction to the drawable that shows it; NOT_DETECTED holds 0 in place
 * of a drawable id.
 */
package lt.jalvabex.igsmalarm.domain.enums;

import lt.jalvabex.igsmalarm.R;

public enum TempDiffStatus {

    GROW_UP(R.drawable.arrow_up),
    GROW_DOWN(R.drawable.arrow_down),
    NO_DIFF(R.drawable.equal),
    NOT_DETECTED(0);

    final int resId;

    TempDiffStatus(int resId) {
        this.resId = resId;
    }

    public int getResId() {
        return resId;
    }
}
