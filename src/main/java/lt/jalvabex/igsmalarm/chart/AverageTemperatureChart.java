/*
 * Builds a time-based line chart of temperature readings for one device between two dates, with
 * one series per requested name. execute resets the Y range and picks colors and point styles by
 * cycling fixed arrays. It then builds and styles the renderer and titles it with the date range.
 * Next it loads each series from the database while widening the Y range, and only then fixes the
 * Y axis bounds.
 */
package lt.jalvabex.igsmalarm.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.db.DB;
import lt.jalvabex.igsmalarm.domain.Temperature;
import lt.jalvabex.igsmalarm.utils.DisplayUtils;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class AverageTemperatureChart extends AbstractDemoChart {

	/**
	 * Shared by all instances; formats both ends of the title as a four-digit year and a two-digit
	 * month and day, separated by dots.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy.MM.dd", Locale.getDefault());

	/**
	 * Seeds for the Y range, widened by every reading in buildDateDataset. execute sets them back
	 * to these seeds, so earlier calls on the same instance do not widen the range.
	 */
	private int minY = 50;
	private int maxY = 0;

	/**
	 * Null until execute first runs, then replaced on every call; setChartTitle and getRenderer
	 * read this field.
	 */
	private XYMultipleSeriesRenderer renderer;

	/**
	 * Fourteen colors are handed out in this order, one per series, so the fifteenth series starts
	 * again at RED.
	 */
	private int[] colors = new int[] { GAColor.RED.getColor(),
			GAColor.DARKGREY.getColor(), GAColor.BLUE.getColor(),
			GAColor.TEAL.getColor(), GAColor.BLACK.getColor(),
			GAColor.GRAY.getColor(), GAColor.CYAN.getColor(),
			GAColor.MAGENTA.getColor(), GAColor.DARKGRAY.getColor(),
			GAColor.GREY.getColor(), GAColor.MAROON.getColor(),
			GAColor.NAVY.getColor(), GAColor.OLIVE.getColor(),
			GAColor.PURPLE.getColor() };
	/**
	 * Six styles are cycled the same way, so the seventh series gets CIRCLE again.
	 */
	private PointStyle[] pointStyles = new PointStyle[] { PointStyle.CIRCLE,
			PointStyle.DIAMOND, PointStyle.TRIANGLE, PointStyle.SQUARE,
			PointStyle.POINT, PointStyle.X };

	@Override
	public String getName() {
		return "Average temperature";
	}

	@Override
	public String getDesc() {
		return "The average temperature in 4 Greek islands (line chart)";
	}

	@Override
	public GraphicalView execute(Context context, int deviceId, Calendar dateFrom,
			Calendar dateTo, List<String> temperaturesNames) {
		minY = 50;
		maxY = 0;
		// creates color and point style array
		int[] seriesColors = createColorArray(temperaturesNames);
		PointStyle[] seriesStyles = createStylesArray(temperaturesNames);

		// The renderer must be stored before setChartTitle runs, because that method writes to
		// this field rather than to a parameter. Swapping the order would hit a null on the first
		// call or title a stale renderer.
		renderer = buildRenderer(seriesColors, seriesStyles);
		// configures graph window
		interfaceConfiguration(context, renderer);
		// sets chart title (range of dates)
		setChartTitle(context, dateFrom, dateTo);

		// temperatures names
		String[] titles = getTitles(temperaturesNames);
		// graph view
		GraphicalView graphicalView = ChartFactory.getTimeChartView(
				context,
				buildDateDataset(context, deviceId, titles, dateFrom, dateTo),
				renderer, null);

		// sets y axis min and max
		// Both Y bounds are set only after the dataset is built, because that build is what moves
		// minY and maxY. On a fresh chart, readings from 18 to 24 give an axis from 17 to 26. With
		// no readings in the range both stay unset, so the axis is not turned upside down.
		if (minY <= maxY) {
			renderer.setYAxisMin(minY - 1);
			renderer.setYAxisMax(maxY + 2);
		}
		return graphicalView;
	}

	private void setChartTitle(Context conext, Calendar dateFrom,
			Calendar dateTo) {
		renderer.setChartTitle(DATE_FORMAT.format(dateFrom.getTime()) + " - "
				+ DATE_FORMAT.format(dateTo.getTime()));
		renderer.setChartTitleTextSize(16 * conext.getResources()
				.getDisplayMetrics().density);
	}

	/**
	 * Index j follows i and is pulled back by the array length once it passes the end, which maps
	 * i to i modulo the color count. With 16 names, indexes 14 and 15 get RED and DARKGREY. An
	 * empty list gives an empty array.
	 */
	private int[] createColorArray(List<String> temperaturesNames) {
		int[] seriesColors = new int[temperaturesNames.size()];

		for (int i = 0, j = 0; i < temperaturesNames.size(); i++, j++) {
			if (j > colors.length - 1) {
				j = j - colors.length;
			}

			seriesColors[i] = colors[j];
		}

		return seriesColors;
	}

	private PointStyle[] createStylesArray(List<String> temperaturesNames) {
		PointStyle[] seriesStyles = new PointStyle[temperaturesNames.size()];

		for (int i = 0, j = 0; i < temperaturesNames.size(); i++, j++) {
			if (j > pointStyles.length - 1) {
				j = j - pointStyles.length;
			}

			seriesStyles[i] = pointStyles[j];
		}
		return seriesStyles;
	}

	/**
	 * Runs one database query per title, so there is one series per name at the same index as its
	 * color and style. A name with no readings still adds an empty series. Each reading becomes a
	 * point with its timestamp in milliseconds as X and its degrees as Y, and it moves minY or
	 * maxY when it lies outside them.
	 */
	private XYMultipleSeriesDataset buildDateDataset(Context context,
			int deviceId, String[] titles, Calendar dateFrom, Calendar dateTo) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

		List<Temperature> temperaturesList;

		for (String tempName : titles) {

			temperaturesList = DB.instance(context).getTemperaturesByName(
					deviceId, tempName, dateFrom, dateTo);

			// add temperature names
			TimeSeries series = new TimeSeries(titles[0]);
			// set series title
			series.setTitle(tempName);
			for (Temperature temperature : temperaturesList) {
				series.add(temperature.getTimeStamp().getTime(),
						temperature.getDegrees());
				if (temperature.getDegrees() > maxY) {
					maxY = temperature.getDegrees();
				}
				if (temperature.getDegrees() < minY) {
					minY = temperature.getDegrees();
				}
			}
			dataset.addSeries(series);
		}

		return dataset;
	}

	/**
	 * Keeps the list order, which ties each title to the color and style at the same index.
	 */
	private String[] getTitles(List<String> tempNamesList) {
		String[] titles = new String[tempNamesList.size()];

		for (int i = 0; i < tempNamesList.size(); i++) {
			titles[i] = tempNamesList.get(i);
		}

		return titles;
	}

	private void interfaceConfiguration(Context context,
			XYMultipleSeriesRenderer renderer) {
		// Every size below is multiplied by the screen density. At density 2 the lines are 4 wide,
		// chart values 20 and labels 32, and the margins come out as 4, 60, 50 and 4.
		float density = DisplayUtils.getDensity(context);

		// Only series renderers already present are styled, so this must run after buildRenderer
		// has created them.
		int length = renderer.getSeriesRendererCount();
		for (int i = 0; i < length; i++) {
			((XYSeriesRenderer) renderer.getSeriesRendererAt(i))
					.setFillPoints(true);
			((XYSeriesRenderer) renderer.getSeriesRendererAt(i))
					.setLineWidth(2 * density);
			((XYSeriesRenderer) renderer.getSeriesRendererAt(i))
					.setDisplayChartValues(true);
			((XYSeriesRenderer) renderer.getSeriesRendererAt(i))
					.setChartValuesTextSize(10 * density);
		}
		renderer.setAxesColor(Color.GRAY);
		renderer.setXLabelsColor(Color.DKGRAY);
		renderer.setYLabelsColor(0, Color.DKGRAY);
		renderer.setShowGrid(true);
		renderer.setLabelsTextSize(16 * density);
		renderer.setLabelsColor(Color.DKGRAY);
		renderer.setXLabelsAlign(Paint.Align.RIGHT);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setYLabels(14);
		renderer.setZoomButtonsVisible(true);
		renderer.setMarginsColor(context.getResources().getColor(
				R.color.abs__background_holo_light));
		renderer.setMargins(new int[] {
				(int) (2 * density),
				(int) (30 * density),
				(int) (40 * density) - 30,
				(int) (2 * density) });
		// make legend text bigger
		renderer.setLegendTextSize(16 * density);
		// fit legend into chart
		renderer.setFitLegend(true);

		// Zoom is allowed along the time axis only, so the Y range set in execute stays fixed.
		renderer.setZoomEnabled(true, false);
	}

	@Override
	public XYMultipleSeriesRenderer getRenderer() {
		return renderer;
	}
}
