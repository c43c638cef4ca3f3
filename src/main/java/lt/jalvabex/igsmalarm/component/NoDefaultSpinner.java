package lt.jalvabex.igsmalarm.component;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

/**
 * A Spinner that shows no item until one is chosen. After setAdapter, and after setSelection(-1),
 * nothing is selected: getSelectedItemPosition() returns -1, getSelectedItem() returns null and
 * the listener gets onNothingSelected. Choosing any item, the first one included, then calls
 * onItemSelected.
 *
 * The adapter is wrapped with one extra, hidden item after the real ones. "Nothing selected" is
 * that item selected: it is drawn blank in the spinner and takes no room in the drop-down list.
 * The real items keep their positions.
 */
public class NoDefaultSpinner extends Spinner {

    public NoDefaultSpinner(Context context) {
        super(context);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(new NothingSelectedAdapter(adapter));
        super.setSelection(adapter.getCount());
    }

    /**
     * A negative position selects nothing.
     */
    @Override
    public void setSelection(int position) {
        super.setSelection(position < 0 ? getNothingPosition() : position);
    }

    @Override
    public int getSelectedItemPosition() {
        int position = super.getSelectedItemPosition();
        return position == getNothingPosition() ? INVALID_POSITION : position;
    }

    /**
     * The hidden item is the last one; -1 while there is no adapter.
     */
    private int getNothingPosition() {
        return getCount() - 1;
    }

    private static final class NothingSelectedAdapter extends BaseAdapter {

        /**
         * Marks the blank drop-down row, so it is never handed to the real adapter for reuse.
         */
        private static final Object NOTHING_ROW = new Object();

        private final SpinnerAdapter adapter;

        NothingSelectedAdapter(SpinnerAdapter adapter) {
            this.adapter = adapter;
        }

        private boolean isNothing(int position) {
            return position == adapter.getCount();
        }

        @Override
        public int getCount() {
            return adapter.getCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            return isNothing(position) ? null : adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return isNothing(position) ? position : adapter.getItemId(position);
        }

        /**
         * The hidden item is drawn as the first item made invisible, so the spinner keeps its
         * usual height but shows nothing.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (isNothing(position)) {
                View view = adapter.getView(0, null, parent);
                view.setVisibility(View.INVISIBLE);
                return view;
            }
            return adapter.getView(position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (isNothing(position)) {
                View view = new View(parent.getContext());
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
                view.setTag(NOTHING_ROW);
                return view;
            }
            if (convertView != null && convertView.getTag() == NOTHING_ROW) {
                convertView = null;
            }
            return adapter.getDropDownView(position, convertView, parent);
        }

        @Override
        public boolean isEnabled(int position) {
            return !isNothing(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
