/*
 * Replacement for org.achartengine.renderer.XYMultipleSeriesRenderer (AChartEngine), written for
 * this project from its callers only; it is not the library's code. The settings of an XY chart:
 * axis ranges for each Y scale (an unset bound is taken from the data), label counts, colours and
 * angle, text labels placed at chosen x values, grid lines and bar spacing.
 */
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.Arrays;
import java.util.SortedMap;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer extends DefaultRenderer {
	private final int mScales;
	private final double[] mXMin, mXMax, mYMin, mYMax;
	private final String[] mYTitle;
	private final Paint.Align[] mYAxisAlign, mYLabelsAlign;
	private final Integer[] mYLabelsColor;
	private final SortedMap<Double, String> mXTextLabels = new TreeMap<Double, String>();
	private String mXTitle = "";
	private Integer mXLabelsColor;
	private int mXLabels = 5;
	private int mYLabels = 5;
	private float mXLabelsAngle;
	private Paint.Align mXLabelsAlign = Paint.Align.CENTER;
	private float mAxisTitleTextSize = 12;
	private double mBarSpacing;
	private int mMarginsColor;
	private boolean mShowGridX, mShowGridY, mShowCustomTextGrid;
	private boolean mPanX = true, mPanY = true, mZoomX = true, mZoomY = true;

	public XYMultipleSeriesRenderer() {
		this(1);
	}

	public XYMultipleSeriesRenderer(int scaleNumber) {
		mScales = scaleNumber;
		mXMin = nan(scaleNumber);
		mXMax = nan(scaleNumber);
		mYMin = nan(scaleNumber);
		mYMax = nan(scaleNumber);
		mYTitle = new String[scaleNumber];
		mYAxisAlign = new Paint.Align[scaleNumber];
		mYLabelsAlign = new Paint.Align[scaleNumber];
		mYLabelsColor = new Integer[scaleNumber];
	}

	private static double[] nan(int n) {
		double[] a = new double[n];
		Arrays.fill(a, Double.NaN);
		return a;
	}

	public int getScalesCount() {
		return mScales;
	}

	/** NaN when not set. */
	public double getXAxisMin(int scale) {
		return mXMin[scale];
	}

	public void setXAxisMin(double min) {
		setXAxisMin(min, 0);
	}

	public void setXAxisMin(double min, int scale) {
		mXMin[scale] = min;
	}

	public double getXAxisMax(int scale) {
		return mXMax[scale];
	}

	public void setXAxisMax(double max) {
		setXAxisMax(max, 0);
	}

	public void setXAxisMax(double max, int scale) {
		mXMax[scale] = max;
	}

	public double getYAxisMin(int scale) {
		return mYMin[scale];
	}

	public void setYAxisMin(double min) {
		setYAxisMin(min, 0);
	}

	public void setYAxisMin(double min, int scale) {
		mYMin[scale] = min;
	}

	public double getYAxisMax(int scale) {
		return mYMax[scale];
	}

	public void setYAxisMax(double max) {
		setYAxisMax(max, 0);
	}

	public void setYAxisMax(double max, int scale) {
		mYMax[scale] = max;
	}

	public void setXTitle(String title) {
		mXTitle = title;
	}

	public void setYTitle(String title) {
		setYTitle(title, 0);
	}

	public void setYTitle(String title, int scale) {
		mYTitle[scale] = title;
	}

	public void setYAxisAlign(Paint.Align align, int scale) {
		mYAxisAlign[scale] = align;
	}

	public void setYLabelsAlign(Paint.Align align, int scale) {
		mYLabelsAlign[scale] = align;
	}

	/** The colour of the labels of one Y scale; the labels colour when not set. */
	public int getYLabelsColor(int scale) {
		return mYLabelsColor[scale] != null ? mYLabelsColor[scale] : getLabelsColor();
	}

	public void setYLabelsColor(int scale, int color) {
		mYLabelsColor[scale] = color;
	}

	public int getXLabelsColor() {
		return mXLabelsColor != null ? mXLabelsColor : getLabelsColor();
	}

	public void setXLabelsColor(int color) {
		mXLabelsColor = color;
	}

	public void setXLabels(int count) {
		mXLabels = count;
	}

	/** How many steps the Y range is split into for labels and grid lines. */
	public int getYLabels() {
		return mYLabels;
	}

	public void setYLabels(int count) {
		mYLabels = count;
	}

	public float getXLabelsAngle() {
		return mXLabelsAngle;
	}

	public void setXLabelsAngle(float angle) {
		mXLabelsAngle = angle;
	}

	public Paint.Align getXLabelsAlign() {
		return mXLabelsAlign;
	}

	public void setXLabelsAlign(Paint.Align align) {
		mXLabelsAlign = align;
	}

	public SortedMap<Double, String> getXTextLabels() {
		return mXTextLabels;
	}

	public void addXTextLabel(double x, String text) {
		mXTextLabels.put(x, text);
	}

	public void clearXTextLabels() {
		mXTextLabels.clear();
	}

	public void setAxisTitleTextSize(float size) {
		mAxisTitleTextSize = size;
	}

	/** Space between bars as a share of a bar's width; negative lets bars fill their slot. */
	public double getBarSpacing() {
		return mBarSpacing;
	}

	public void setBarSpacing(double spacing) {
		mBarSpacing = spacing;
	}

	public int getMarginsColor() {
		return mMarginsColor;
	}

	public void setMarginsColor(int color) {
		mMarginsColor = color;
	}

	public void setShowGrid(boolean show) {
		mShowGridX = show;
		mShowGridY = show;
	}

	/** Horizontal lines at the Y label steps. */
	public boolean isShowGridX() {
		return mShowGridX;
	}

	public void setShowGridX(boolean show) {
		mShowGridX = show;
	}

	/** Vertical lines at the x text labels. */
	public boolean isShowGridY() {
		return mShowGridY || mShowCustomTextGrid;
	}

	public void setShowGridY(boolean show) {
		mShowGridY = show;
	}

	public void setShowCustomTextGrid(boolean show) {
		mShowCustomTextGrid = show;
	}

	public void setPanEnabled(boolean x, boolean y) {
		mPanX = x;
		mPanY = y;
	}

	public void setZoomEnabled(boolean x, boolean y) {
		mZoomX = x;
		mZoomY = y;
	}
}
