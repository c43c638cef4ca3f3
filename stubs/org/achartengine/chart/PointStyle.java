// Stand-in for the achartengine charting library, which no package registry serves: only the
// members this app calls.
package org.achartengine.chart;

/** The mark drawn at each point of a series. */
public enum PointStyle {
    CIRCLE, DIAMOND, TRIANGLE, SQUARE, POINT, X
}
