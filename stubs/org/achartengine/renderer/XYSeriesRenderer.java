/*
 * Replacement for org.achartengine.renderer.XYSeriesRenderer (AChartEngine), written for this
 * project from its callers only; it is not the library's code. The look of one XY series: line
 * width, point markers, the area below the line and printed values.
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
	private float mLineWidth = 1;
	private PointStyle mPointStyle;
	private boolean mFillPoints;
	private boolean mFillBelowLine;
	private int mFillBelowLineColor;
	private boolean mDisplayChartValues;
	private float mChartValuesTextSize = 10;

	public float getLineWidth() {
		return mLineWidth;
	}

	public void setLineWidth(float width) {
		mLineWidth = width;
	}

	/** null (the default) draws no markers. */
	public PointStyle getPointStyle() {
		return mPointStyle;
	}

	public void setPointStyle(PointStyle style) {
		mPointStyle = style;
	}

	public boolean isFillPoints() {
		return mFillPoints;
	}

	public void setFillPoints(boolean fill) {
		mFillPoints = fill;
	}

	public boolean isFillBelowLine() {
		return mFillBelowLine;
	}

	public void setFillBelowLine(boolean fill) {
		mFillBelowLine = fill;
	}

	public int getFillBelowLineColor() {
		return mFillBelowLineColor;
	}

	public void setFillBelowLineColor(int color) {
		mFillBelowLineColor = color;
	}

	public boolean isDisplayChartValues() {
		return mDisplayChartValues;
	}

	public void setDisplayChartValues(boolean display) {
		mDisplayChartValues = display;
	}

	public float getChartValuesTextSize() {
		return mChartValuesTextSize;
	}

	public void setChartValuesTextSize(float size) {
		mChartValuesTextSize = size;
	}
}
