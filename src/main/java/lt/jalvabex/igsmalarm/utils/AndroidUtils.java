/*
 * Static Android helpers that read the app's version name and size a ListView or GridView to the
 * full height of its adapter's items, so it can sit inside a scrolling parent without scrolling
 * itself. Both sizers build every item from the adapter, measure it, and add padding and dividers
 * or spacing. They then write the total into the view's existing layout params, so the view must
 * already have an adapter and layout params.
 */
package lt.jalvabex.igsmalarm.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

public final class AndroidUtils {
	private static final String TAG = AndroidUtils.class.getSimpleName();

	/**
	 * Reachable only from inside the class or by reflection; it logs an error and does not throw.
	 */
	private AndroidUtils() {
		L.e(TAG, "No instances allowed to create outside this class");
	}

	/**
	 * The versionName from the manifest, or "" if the package info cannot be read.
	 */
	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			L.e(TAG, "Package info not found");
			return "";
		}
	}

	/**
	 * Makes a list inside a ScrollView as tall as all of its rows, so it does not scroll on its
	 * own. Call it again after the adapter's data changes. Before the first layout the list has no
	 * width yet, so rows are then measured at their natural width.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		// Once the list is laid out, rows are measured at exactly its width so wrapping text gets
		// its real height.
		int widthSpec = listView.getWidth() > 0
				? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row each time, so the cost grows
			// with the item count.
			View row = adapter.getView(i, null, listView);
			row.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += row.getMeasuredHeight();
		}
		// Dividers sit only between rows, so n rows add n-1 dividers: 3 rows with 2 px dividers
		// add 4 px, and 0 or 1 row adds none.
		if (adapter.getCount() > 1) {
			totalHeight += listView.getDividerHeight() * (adapter.getCount() - 1);
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight;
		listView.setLayoutParams(params);
	}

	/**
	 * Makes a grid inside a ScrollView as tall as all of its rows. columns is the grid's column
	 * count; 0 fits as many cells across as the width allows. density is the screen density
	 * (DisplayUtils.getDensity): before the first layout the grid has no width yet, so the window
	 * width, known only in dp, is converted to pixels with it. Every row is as tall as the
	 * tallest cell.
	 */
	public static void setGridViewHeightBasedOnChildren(GridView gridView, int columns, float density) {
		ListAdapter adapter = gridView.getAdapter();
		int count = adapter.getCount();
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int cellWidth = 0;
		int cellHeight = 0;
		for (int i = 0; i < count; i++) {
			View cell = adapter.getView(i, null, gridView);
			// Cells are measured unconstrained in both directions, and the widest and tallest
			// sizes seen stand for every cell.
			cell.measure(unspecified, unspecified);
			cellWidth = Math.max(cellWidth, cell.getMeasuredWidth());
			cellHeight = Math.max(cellHeight, cell.getMeasuredHeight());
		}
		// The spacing getters exist from API 16; older versions count no spacing.
		int horizontalSpacing = 0;
		int verticalSpacing = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			horizontalSpacing = gridView.getHorizontalSpacing();
			verticalSpacing = gridView.getVerticalSpacing();
		}
		if (columns <= 0) {
			int width = gridView.getWidth() > 0 ? gridView.getWidth()
					: (int) (gridView.getResources().getConfiguration().screenWidthDp * density);
			width -= gridView.getPaddingLeft() + gridView.getPaddingRight();
			// The column count is how many cells plus their spacing fit, counting one extra
			// spacing for the last cell. For example, width 1000, spacing 10 and cell width 240
			// give (1000 + 10) / 250 = 4 columns. Both Math.max calls keep zero-width cells and
			// very narrow grids at one column instead of dividing by zero.
			columns = Math.max(1, (width + horizontalSpacing) / Math.max(1, cellWidth + horizontalSpacing));
		}
		// Ceiling division: 10 cells in 4 columns give 3 rows. With no items, rows is 0 and the
		// height is only the padding.
		int rows = (count + columns - 1) / columns;
		ViewGroup.LayoutParams params = gridView.getLayoutParams();
		// Spacing sits only between rows: 3 rows of 100 px with 8 px spacing give 300 + 16 px,
		// plus top and bottom padding.
		params.height = rows * cellHeight + Math.max(0, rows - 1) * verticalSpacing
				+ gridView.getPaddingTop() + gridView.getPaddingBottom();
		gridView.setLayoutParams(params);
	}
}
