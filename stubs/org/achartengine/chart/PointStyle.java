/*
 * Replacement for org.achartengine.chart.PointStyle (AChartEngine), written for this project from
 * its callers only; it is not the library's code. The marker drawn at each point of a line.
 */
package org.achartengine.chart;

public enum PointStyle {
	CIRCLE, TRIANGLE, DIAMOND
}
