// Stand-in for the achartengine charting library, which no package registry serves: only the
// members this app calls.
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public final class ChartFactory {

    private ChartFactory() {
    }

    /**
     * A line chart whose X values are times in milliseconds. The format is a SimpleDateFormat
     * pattern for the X labels; null picks one from the time range shown.
     */
    public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, String format) {
        return new GraphicalView(context, dataset, renderer, format);
    }
}
