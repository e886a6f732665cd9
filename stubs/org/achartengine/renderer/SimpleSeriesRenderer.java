/*
 * Replacement for org.achartengine.renderer.SimpleSeriesRenderer (AChartEngine), written for this
 * project from its callers only; it is not the library's code. The look of one series (or one pie
 * slice): its colour, an optional vertical gradient between two values, and its line style.
 */
package org.achartengine.renderer;

import android.graphics.Color;

public class SimpleSeriesRenderer {
	private int mColor = Color.BLUE;
	private BasicStroke mStroke;
	private boolean mGradientEnabled;
	private double mGradientStartValue;
	private int mGradientStartColor;
	private double mGradientStopValue;
	private int mGradientStopColor;

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public BasicStroke getStroke() {
		return mStroke;
	}

	public void setStroke(BasicStroke stroke) {
		mStroke = stroke;
	}

	public boolean isGradientEnabled() {
		return mGradientEnabled;
	}

	public void setGradientEnabled(boolean enabled) {
		mGradientEnabled = enabled;
	}

	public double getGradientStartValue() {
		return mGradientStartValue;
	}

	public int getGradientStartColor() {
		return mGradientStartColor;
	}

	public void setGradientStart(double value, int color) {
		mGradientStartValue = value;
		mGradientStartColor = color;
	}

	public double getGradientStopValue() {
		return mGradientStopValue;
	}

	public int getGradientStopColor() {
		return mGradientStopColor;
	}

	public void setGradientStop(double value, int color) {
		mGradientStopValue = value;
		mGradientStopColor = color;
	}
}
