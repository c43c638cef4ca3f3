package lt.jalvabex.igsmalarm.chart;

import org.achartengine.chart.PointStyle;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Base of the charts. Subclasses implement IDemoChart and share the renderer setup below.
 */
public abstract class AbstractDemoChart implements IDemoChart {

	/**
	 * One series renderer per colour, in order; styles[i] goes with colors[i], so styles must be
	 * at least as long as colors.
	 */
	protected XYMultipleSeriesRenderer buildRenderer(int[] colors, PointStyle[] styles) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		for (int i = 0; i < colors.length; i++) {
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(colors[i]);
			r.setPointStyle(styles[i]);
			renderer.addSeriesRenderer(r);
		}
		return renderer;
	}
}
