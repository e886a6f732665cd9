/*
 * Replacement for org.achartengine.chart.BarChart (AChartEngine), written for this project from
 * its callers only; it is not the library's code. Only the chart type name used in combined charts
 * and the bar layout kinds; org.achartengine.GraphicalView does the drawing.
 */
package org.achartengine.chart;

public class BarChart {
	public static final String TYPE = "Bar";

	/** DEFAULT puts the bars of several series at one x side by side, STACKED draws them over each other. */
	public enum Type {
		DEFAULT, STACKED
	}
}
