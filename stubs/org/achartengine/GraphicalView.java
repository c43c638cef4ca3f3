// Stand-in for the achartengine charting library, which no package registry serves: only the
// members this app calls.
package org.achartengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Draws a time chart: title, axes, labels, optional grid, one line with point marks per series and
 * a legend in the top left corner of the plot. The renderer is read at every draw.
 */
public class GraphicalView extends View {

    private static final int DEFAULT_WIDTH = 800;
    private static final int DEFAULT_HEIGHT = 600;
    private static final long HOUR = 60L * 60 * 1000;
    private static final long DAY = 24 * HOUR;
    private static final float GAP = 4;

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final String format;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat valueFormat = new DecimalFormat("#.##");

    /**
     * No touch handling is set up here, so the chart cannot be panned or zoomed, unlike the real
     * GraphicalView, which handles touch to pan and zoom.
     */
    GraphicalView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, String format) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.format = format;
    }

    /** The chart as a picture, at the view's size or 800 x 600 before the view is laid out. */
    public Bitmap toBitmap() {
        // The real library returns the view's drawing cache. This stub instead draws onto a new
        // bitmap, so it also works before layout.
        int width = getWidth() > 0 ? getWidth() : DEFAULT_WIDTH;
        int height = getHeight() > 0 ? getHeight() : DEFAULT_HEIGHT;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable background = getBackground();
        if (background != null) {
            background.setBounds(0, 0, width, height);
            background.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        drawChart(canvas, width, height);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawChart(canvas, getWidth(), getHeight());
    }

    private void drawChart(Canvas canvas, int width, int height) {
        int[] margins = renderer.getMargins();
        String title = renderer.getChartTitle();
        boolean hasTitle = title != null && title.length() > 0;
        float titleSize = renderer.getChartTitleTextSize();
        float left = margins[1];
        float top = margins[0] + (hasTitle ? titleSize + 2 * GAP : 0);
        float right = width - margins[3];
        float bottom = height - margins[2];

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getMarginsColor());
        canvas.drawRect(0, 0, width, top, paint);
        canvas.drawRect(0, bottom, width, height, paint);
        canvas.drawRect(0, top, left, bottom, paint);
        canvas.drawRect(right, top, width, bottom, paint);

        if (hasTitle) {
            paint.setColor(renderer.getLabelsColor());
            paint.setTextSize(titleSize);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(title, width / 2f, margins[0] + titleSize, paint);
        }
        if (right <= left || bottom <= top) {
            return;
        }

        // Data range; an unset Y bound of the renderer follows the data.
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            TimeSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                minX = Math.min(minX, series.getX(i));
                maxX = Math.max(maxX, series.getX(i));
                minY = Math.min(minY, series.getY(i));
                maxY = Math.max(maxY, series.getY(i));
            }
        }
        if (minX > maxX) {
            minX = maxX = System.currentTimeMillis();
            minY = 0;
            maxY = 1;
        }
        if (minX == maxX) {
            minX -= HOUR / 2;
            maxX += HOUR / 2;
        }
        if (!Double.isNaN(renderer.getYAxisMin())) {
            minY = renderer.getYAxisMin();
        }
        if (!Double.isNaN(renderer.getYAxisMax())) {
            maxY = renderer.getYAxisMax();
        }
        if (minY >= maxY) {
            minY -= 1;
            maxY += 1;
        }
        float xScale = (float) ((right - left) / (maxX - minX));
        float yScale = (float) ((bottom - top) / (maxY - minY));

        float labelsSize = renderer.getLabelsTextSize();
        paint.setTextSize(labelsSize);
        paint.setStrokeWidth(1);

        // Y labels and horizontal grid lines, at a round step.
        double step = roundStep((maxY - minY) / Math.max(1, renderer.getYLabels() - 1));
        double first = Math.ceil(minY / step) * step;
        Paint.Align yAlign = renderer.getYLabelsAlign();
        float yLabelX = yAlign == Paint.Align.RIGHT ? left - GAP
                : yAlign == Paint.Align.LEFT ? left + GAP : left;
        for (int i = 0; first + i * step <= maxY + step / 1000; i++) {
            double value = first + i * step;
            float y = bottom - (float) (value - minY) * yScale;
            if (renderer.isShowGrid()) {
                paint.setColor(gridColor());
                canvas.drawLine(left, y, right, y, paint);
            }
            paint.setColor(renderer.getYLabelsColor());
            paint.setTextAlign(yAlign);
            canvas.drawText(valueFormat.format(value), yLabelX, y + labelsSize / 3, paint);
        }

        // X labels and vertical grid lines, as many as fit side by side. Without a format, dates
        // get times too when labels would be less than a day apart.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                format != null ? format : maxX - minX <= DAY ? "HH:mm" : "MM-dd", Locale.getDefault());
        // The renderer's X label setting is not read here. The real library takes the approximate
        // X label count from that setting, while this count depends only on label width.
        int xLabels = xLabelCount(dateFormat, maxX, right - left);
        if (format == null && maxX - minX > DAY && (maxX - minX) / (xLabels - 1) < DAY) {
            dateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
            xLabels = xLabelCount(dateFormat, maxX, right - left);
        }
        Paint.Align xAlign = renderer.getXLabelsAlign();
        paint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < xLabels; i++) {
            double value = minX + i * (maxX - minX) / (xLabels - 1);
            float x = left + (float) (value - minX) * xScale;
            if (renderer.isShowGrid()) {
                paint.setColor(gridColor());
                canvas.drawLine(x, top, x, bottom, paint);
            }
            // Aligned to the tick as the renderer says, but kept inside the picture.
            String label = dateFormat.format(new Date((long) value));
            float labelWidth = paint.measureText(label);
            float start = xAlign == Paint.Align.RIGHT ? x - labelWidth
                    : xAlign == Paint.Align.CENTER ? x - labelWidth / 2 : x;
            start = Math.max(0, Math.min(start, width - labelWidth));
            paint.setColor(renderer.getXLabelsColor());
            canvas.drawText(label, start, bottom + GAP + labelsSize, paint);
        }

        paint.setColor(renderer.getAxesColor());
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);

        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            TimeSeries series = dataset.getSeriesAt(s);
            XYSeriesRenderer seriesRenderer = seriesRenderer(s);
            int count = series.getItemCount();
            float[] xs = new float[count];
            float[] ys = new float[count];
            Path line = new Path();
            for (int i = 0; i < count; i++) {
                xs[i] = left + (float) (series.getX(i) - minX) * xScale;
                ys[i] = bottom - (float) (series.getY(i) - minY) * yScale;
                if (i == 0) {
                    line.moveTo(xs[i], ys[i]);
                } else {
                    line.lineTo(xs[i], ys[i]);
                }
            }
            float radius = seriesRenderer.getLineWidth() + 2;
            paint.setColor(seriesRenderer.getColor());
            paint.setStrokeWidth(seriesRenderer.getLineWidth());
            paint.setStyle(Paint.Style.STROKE);
            canvas.save();
            canvas.clipRect(left - radius, top - radius, right + radius, bottom + radius);
            canvas.drawPath(line, paint);
            for (int i = 0; i < count; i++) {
                drawPoint(canvas, seriesRenderer, xs[i], ys[i], radius);
            }
            canvas.restore();

            if (seriesRenderer.isDisplayChartValues()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(seriesRenderer.getChartValuesTextSize());
                paint.setTextAlign(Paint.Align.CENTER);
                for (int i = 0; i < count; i++) {
                    if (ys[i] >= top && ys[i] <= bottom) {
                        canvas.drawText(valueFormat.format(series.getY(i)), xs[i],
                                ys[i] - radius - GAP, paint);
                    }
                }
            }
        }

        // The real library draws the legend in a band below the plot, not over its corner.
        drawLegend(canvas, left + 2 * GAP, top + 2 * GAP);
    }

    private void drawPoint(Canvas canvas, XYSeriesRenderer seriesRenderer, float x, float y,
            float radius) {
        paint.setStyle(seriesRenderer.isFillPoints() ? Paint.Style.FILL_AND_STROKE
                : Paint.Style.STROKE);
        Path path = new Path();
        switch (seriesRenderer.getPointStyle()) {
        case CIRCLE:
            canvas.drawCircle(x, y, radius, paint);
            break;
        case SQUARE:
            canvas.drawRect(x - radius, y - radius, x + radius, y + radius, paint);
            break;
        case DIAMOND:
            path.moveTo(x, y - radius);
            path.lineTo(x + radius, y);
            path.lineTo(x, y + radius);
            path.lineTo(x - radius, y);
            path.close();
            canvas.drawPath(path, paint);
            break;
        case TRIANGLE:
            path.moveTo(x, y - radius);
            path.lineTo(x + radius, y + radius);
            path.lineTo(x - radius, y + radius);
            path.close();
            canvas.drawPath(path, paint);
            break;
        case X:
            canvas.drawLine(x - radius, y - radius, x + radius, y + radius, paint);
            canvas.drawLine(x - radius, y + radius, x + radius, y - radius, paint);
            break;
        default:
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(x, y, radius / 2, paint);
            break;
        }
    }

    /** One row per series: a short line in its colour, then its title. */
    private void drawLegend(Canvas canvas, float x, float y) {
        float size = renderer.getLegendTextSize();
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.LEFT);
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            String title = dataset.getSeriesAt(s).getTitle();
            float baseline = y + (s + 1) * size * 1.2f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(seriesRenderer(s).getLineWidth());
            paint.setColor(seriesRenderer(s).getColor());
            canvas.drawLine(x, baseline - size / 3, x + size, baseline - size / 3, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.getLabelsColor());
            canvas.drawText(title != null ? title : "", x + size + GAP, baseline, paint);
        }
    }

    private XYSeriesRenderer seriesRenderer(int index) {
        return index < renderer.getSeriesRendererCount() ? renderer.getSeriesRendererAt(index)
                : new XYSeriesRenderer();
    }

    private int gridColor() {
        int color = renderer.getAxesColor();
        return Color.argb(64, Color.red(color), Color.green(color), Color.blue(color));
    }

    /** The step rounded up to 1, 2 or 5 times a power of ten. */
    private static double roundStep(double step) {
        double power = Math.pow(10, Math.floor(Math.log10(step)));
        double digit = step / power;
        return (digit <= 1 ? 1 : digit <= 2 ? 2 : digit <= 5 ? 5 : 10) * power;
    }

    private int xLabelCount(SimpleDateFormat dateFormat, double maxX, float plotWidth) {
        float labelWidth = paint.measureText(dateFormat.format(new Date((long) maxX)));
        return Math.max(2, (int) (plotWidth / (labelWidth * 1.5f)));
    }
}
