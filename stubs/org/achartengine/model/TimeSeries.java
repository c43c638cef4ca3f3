// Stand-in for the achartengine charting library, which no package registry serves: only the
// members this app calls.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** A titled series of (time in milliseconds, value) points, kept in time order. */
public class TimeSeries {

    private String title;
    private final List<Double> xs = new ArrayList<Double>();
    private final List<Double> ys = new ArrayList<Double>();

    public TimeSeries(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void add(double x, double y) {
        int index = xs.size();
        while (index > 0 && x < xs.get(index - 1)) {
            index--;
        }
        xs.add(index, x);
        ys.add(index, y);
    }

    public int getItemCount() {
        return xs.size();
    }

    public double getX(int index) {
        return xs.get(index);
    }

    public double getY(int index) {
        return ys.get(index);
    }
}
