/*
 * Replacement for org.achartengine.chart.LineChart (AChartEngine), written for this project from
 * its callers only; it is not the library's code. Only the chart type name used in combined
 * charts; org.achartengine.GraphicalView does the drawing.
 */
package org.achartengine.chart;

public class LineChart {
	public static final String TYPE = "Line";
}
