package lt.jalvabex.igsmalarm.chart;

import android.content.Context;

import java.util.Calendar;
import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public interface IDemoChart {
	public static final String NAME = "name";
	public static final String DESC = "desc";

	public String getName();

	public String getDesc();

	/*
	 * Builds the chart view
	 * 
	 * @Param context for graph
	 * @Param device id
	 * @Param date from
	 * @Param date to
	 * @Param temperature names to show
	 * 
	 * @Return GraphicalView
	 */
	public GraphicalView execute(Context context, int deviceId, Calendar dateFrom,
			Calendar dateTo, List<String> temperaturesNames);
	
	/**
	 * Returns the renderer built by the last execute call. AverageTemperatureChart returns null
	 * until execute has run.
	 */
	public XYMultipleSeriesRenderer getRenderer();
}
