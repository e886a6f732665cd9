/*
 * Replacement for org.achartengine.renderer.DefaultRenderer (AChartEngine), written for this
 * project from its callers only; it is not the library's code. The settings of a whole chart: its
 * series renderers (matched to the series or pie slices by index), title, text sizes, colours,
 * margins and what is shown. Zoom, pan and click settings are kept but the plain chart view does
 * not zoom or pan.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {
	private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();
	private String mChartTitle = "";
	private float mChartTitleTextSize = 15;
	private float mLabelsTextSize = 10;
	private float mLegendTextSize = 12;
	private int mLabelsColor = Color.GRAY;
	private int mAxesColor = Color.GRAY;
	private int mBackgroundColor = Color.BLACK;
	private boolean mApplyBackgroundColor;
	private int[] mMargins = { 20, 30, 10, 20 };
	private boolean mShowLabels = true;
	private boolean mShowLegend = true;
	private boolean mFitLegend;
	private boolean mAntialiasing = true;
	private boolean mClickEnabled;
	private boolean mZoomButtonsVisible;
	private float mZoomRate = 1.5f;

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	public int getSeriesRendererCount() {
		return mRenderers.size();
	}

	public String getChartTitle() {
		return mChartTitle;
	}

	public void setChartTitle(String title) {
		mChartTitle = title;
	}

	public float getChartTitleTextSize() {
		return mChartTitleTextSize;
	}

	public void setChartTitleTextSize(float size) {
		mChartTitleTextSize = size;
	}

	public float getLabelsTextSize() {
		return mLabelsTextSize;
	}

	public void setLabelsTextSize(float size) {
		mLabelsTextSize = size;
	}

	public float getLegendTextSize() {
		return mLegendTextSize;
	}

	public void setLegendTextSize(float size) {
		mLegendTextSize = size;
	}

	public int getLabelsColor() {
		return mLabelsColor;
	}

	public void setLabelsColor(int color) {
		mLabelsColor = color;
	}

	public int getAxesColor() {
		return mAxesColor;
	}

	public void setAxesColor(int color) {
		mAxesColor = color;
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	public boolean isApplyBackgroundColor() {
		return mApplyBackgroundColor;
	}

	public void setApplyBackgroundColor(boolean apply) {
		mApplyBackgroundColor = apply;
	}

	/** Top, left, bottom and right, in pixels. */
	public int[] getMargins() {
		return mMargins;
	}

	public void setMargins(int[] margins) {
		mMargins = margins;
	}

	public boolean isShowLabels() {
		return mShowLabels;
	}

	public void setShowLabels(boolean show) {
		mShowLabels = show;
	}

	public boolean isShowLegend() {
		return mShowLegend;
	}

	public void setShowLegend(boolean show) {
		mShowLegend = show;
	}

	public void setFitLegend(boolean fit) {
		mFitLegend = fit;
	}

	public boolean isAntialiasing() {
		return mAntialiasing;
	}

	public void setAntialiasing(boolean antialiasing) {
		mAntialiasing = antialiasing;
	}

	public boolean isClickEnabled() {
		return mClickEnabled;
	}

	public void setClickEnabled(boolean enabled) {
		mClickEnabled = enabled;
	}

	public void setZoomButtonsVisible(boolean visible) {
		mZoomButtonsVisible = visible;
	}

	public void setZoomRate(float rate) {
		mZoomRate = rate;
	}
}
