/*
 * Replacement for org.achartengine.GraphicalView (AChartEngine), written for this project from its
 * callers only; it is not the library's code. A plain chart view: it draws the chart title, the
 * series of an XY chart as bars or lines (Y labels, x text labels, grid lines) or a category series
 * as pie slices, in the series renderers' colours, with a legend of the series names. It remembers
 * where each bar, point or slice was drawn, so that getCurrentSeriesAndPoint() tells which one lies
 * under the last touch. It does not zoom or pan.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class GraphicalView extends View {
	/** How far from a line point, in pixels, a touch still selects it. */
	private static final float HIT_DISTANCE = 20;

	private final XYMultipleSeriesDataset mDataset;
	private final String[] mTypes;
	private final boolean mOverlapBars;
	private final CategorySeries mCategories;
	private final DefaultRenderer mRenderer;
	private final Paint mPaint = new Paint();
	// Where each bar or point was drawn at the last draw, in drawing order.
	private final List<RectF> mHitRects = new ArrayList<RectF>();
	private final List<SeriesSelection> mHits = new ArrayList<SeriesSelection>();
	private float mTouchX = -1, mTouchY = -1;
	private float mLeft, mTop, mRight, mBottom;
	private float mPieX, mPieY, mPieRadius;
	private double[] mMinX, mMaxX, mMinY, mMaxY;

	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
			String[] types, boolean overlapBars) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
		mTypes = types;
		mOverlapBars = overlapBars;
		mCategories = null;
	}

	GraphicalView(Context context, CategorySeries series, DefaultRenderer renderer) {
		super(context);
		mDataset = null;
		mTypes = null;
		mOverlapBars = false;
		mCategories = series;
		mRenderer = renderer;
	}

	public void repaint() {
		postInvalidate();
	}

	/** Draws the chart at the view's current size into a new bitmap. */
	public Bitmap toBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Every touch event, moves and the final lift included, updates the remembered position, so
	 * getCurrentSeriesAndPoint() tests where the finger last was. AChartEngine records the
	 * position only on ACTION_DOWN, and it also passes touches to its pan and zoom handling when
	 * the renderer enables them.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mTouchX = event.getX();
		mTouchY = event.getY();
		return super.onTouchEvent(event);
	}

	/** The series and point (for a pie: series 0 and the slice) under the last touch, or null. */
	public SeriesSelection getCurrentSeriesAndPoint() {
		if (mCategories != null) {
			float dx = mTouchX - mPieX, dy = mTouchY - mPieY;
			if (dx * dx + dy * dy > mPieRadius * mPieRadius)
				return null;
			double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360, end = 0;
			for (int i = 0; i < mCategories.getItemCount(); i++) {
				end += Math.abs(mCategories.getValue(i)) * 360 / pieTotal();
				if (angle < end)
					return new SeriesSelection(0, i);
			}
			return null;
		}
		for (int i = mHitRects.size() - 1; i >= 0; i--)
			if (mHitRects.get(i).contains(mTouchX, mTouchY))
				return mHits.get(i);
		return null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mHitRects.clear();
		mHits.clear();
		mPaint.reset();
		mPaint.setAntiAlias(mRenderer.isAntialiasing());
		int[] m = mRenderer.getMargins();
		mTop = m[0];
		mLeft = m[1];
		mBottom = getHeight() - m[2];
		mRight = getWidth() - m[3];
		if (mDataset != null)
			canvas.drawColor(((XYMultipleSeriesRenderer) mRenderer).getMarginsColor());

		String title = mRenderer.getChartTitle();
		if ((title == null || title.length() == 0) && mCategories != null)
			title = mCategories.getTitle();
		if (title != null && title.length() > 0) {
			text(mRenderer.getChartTitleTextSize(), mRenderer.getLabelsColor(), Paint.Align.CENTER);
			canvas.drawText(title, getWidth() / 2f, mTop + mRenderer.getChartTitleTextSize(), mPaint);
			mTop += mRenderer.getChartTitleTextSize() * 1.5f;
		}

		List<String> names = new ArrayList<String>();
		int count = mDataset != null ? mDataset.getSeriesCount() : mCategories.getItemCount();
		for (int i = 0; i < count; i++)
			names.add(mDataset != null ? mDataset.getSeriesAt(i).getTitle() : mCategories.getCategory(i));
		if (mRenderer.isShowLegend() && count > 0) {
			float height = legend(canvas, names, 0, false);
			legend(canvas, names, getHeight() - height, true);
			mBottom -= height;
		}

		if (mRenderer.isApplyBackgroundColor()) {
			paint(null, mRenderer.getBackgroundColor(), Paint.Style.FILL);
			canvas.drawRect(mLeft, mTop, mRight, mBottom, mPaint);
		}
		if (mCategories != null)
			drawPie(canvas);
		else
			drawXY(canvas, (XYMultipleSeriesRenderer) mRenderer);
	}

	private SimpleSeriesRenderer rendererAt(int index) {
		int n = mRenderer.getSeriesRendererCount();
		return n == 0 ? new SimpleSeriesRenderer() : mRenderer.getSeriesRendererAt(index % n);
	}

	private void paint(SimpleSeriesRenderer sr, int color, Paint.Style style) {
		mPaint.setShader(null);
		mPaint.setPathEffect(sr != null && sr.getStroke() != null && style == Paint.Style.STROKE
				? new DashPathEffect(sr.getStroke().getIntervals(), 0) : null);
		mPaint.setStyle(style);
		mPaint.setColor(color);
		mPaint.setStrokeWidth(1);
	}

	private void text(float size, int color, Paint.Align align) {
		paint(null, color, Paint.Style.FILL);
		mPaint.setTextSize(size);
		mPaint.setTextAlign(align);
	}

	private void line(Canvas canvas, float x0, float y0, float x1, float y1, int color) {
		paint(null, color, Paint.Style.STROKE);
		canvas.drawLine(x0, y0, x1, y1, mPaint);
	}

	private static String format(double value) {
		return new DecimalFormat("0.####").format(value);
	}

	/** Lays the legend out in rows from y, drawing it when draw is set; gives its height. */
	private float legend(Canvas canvas, List<String> names, float y, boolean draw) {
		float size = mRenderer.getLegendTextSize(), x = mLeft;
		int rows = 1;
		text(size, mRenderer.getLabelsColor(), Paint.Align.LEFT);
		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i) == null ? "" : names.get(i).replace('\n', ' ');
			float width = size * 1.2f + mPaint.measureText(name);
			if (x > mLeft && x + width > mRight) {
				x = mLeft;
				rows++;
			}
			if (draw) {
				float base = y + rows * size * 1.4f;
				mPaint.setColor(rendererAt(i).getColor());
				canvas.drawRect(x, base - size * 0.8f, x + size * 0.8f, base, mPaint);
				mPaint.setColor(mRenderer.getLabelsColor());
				canvas.drawText(name, x + size * 1.2f, base, mPaint);
			}
			x += width + size;
		}
		return rows * size * 1.4f + size * 0.4f;
	}

	private double pieTotal() {
		double total = 0;
		for (int i = 0; i < mCategories.getItemCount(); i++)
			total += Math.abs(mCategories.getValue(i));
		return total;
	}

	private void drawPie(Canvas canvas) {
		double total = pieTotal();
		float size = mRenderer.getLabelsTextSize(), start = 0;
		mPieX = (mLeft + mRight) / 2;
		mPieY = (mTop + mBottom) / 2;
		mPieRadius = Math.min(mRight - mLeft, mBottom - mTop) / 2 * (mRenderer.isShowLabels() ? 0.7f : 0.95f);
		RectF oval = new RectF(mPieX - mPieRadius, mPieY - mPieRadius, mPieX + mPieRadius, mPieY + mPieRadius);
		for (int i = 0; total > 0 && i < mCategories.getItemCount(); i++) {
			float sweep = (float) (Math.abs(mCategories.getValue(i)) * 360 / total);
			paint(null, rendererAt(i).getColor(), Paint.Style.FILL);
			canvas.drawArc(oval, start, sweep, true, mPaint);
			if (mRenderer.isShowLabels()) {
				double mid = Math.toRadians(start + sweep / 2);
				float x = mPieX + (float) Math.cos(mid) * (mPieRadius + 8);
				float y = mPieY + (float) Math.sin(mid) * (mPieRadius + 8);
				text(size, mRenderer.getLabelsColor(), Math.cos(mid) >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
				for (String part : mCategories.getCategory(i).split("\n")) {
					canvas.drawText(part, x, y, mPaint);
					y += size;
				}
			}
			start += sweep;
		}
	}

	private int scaleOf(XYSeries series) {
		return Math.min(series.getScaleNumber(), mMinX.length - 1);
	}

	private boolean isBar(int series) {
		return series < mTypes.length && BarChart.TYPE.equals(mTypes[series]);
	}

	private float px(double x, int scale) {
		return (float) (mLeft + (x - mMinX[scale]) / (mMaxX[scale] - mMinX[scale]) * (mRight - mLeft));
	}

	private float py(double y, int scale) {
		return (float) (mBottom - (y - mMinY[scale]) / (mMaxY[scale] - mMinY[scale]) * (mBottom - mTop));
	}

	/** The renderer's bound when set, else the data's, else the fallback. */
	private static double bound(double set, double data, double fallback) {
		return !Double.isNaN(set) ? set : Math.abs(data) != Double.MAX_VALUE ? data : fallback;
	}

	private void drawXY(Canvas canvas, XYMultipleSeriesRenderer r) {
		int scales = r.getScalesCount(), n = mDataset.getSeriesCount();
		mMinX = new double[scales];
		mMaxX = new double[scales];
		mMinY = new double[scales];
		mMaxY = new double[scales];
		boolean[] used = new boolean[scales];
		for (int k = 0; k < scales; k++) {
			double[] b = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
			for (int s = 0; s < n; s++) {
				XYSeries series = mDataset.getSeriesAt(s);
				if (scaleOf(series) != k || series.getItemCount() == 0)
					continue;
				used[k] = true;
				b[0] = Math.min(b[0], series.getMinX());
				b[1] = Math.max(b[1], series.getMaxX());
				b[2] = Math.min(b[2], series.getMinY());
				b[3] = Math.max(b[3], series.getMaxY());
			}
			mMinX[k] = bound(r.getXAxisMin(k), b[0], 0);
			mMaxX[k] = bound(r.getXAxisMax(k), b[1], 1);
			mMinY[k] = bound(r.getYAxisMin(k), b[2], 0);
			mMaxY[k] = bound(r.getYAxisMax(k), b[3], 1);
			if (mMaxX[k] <= mMinX[k])
				mMaxX[k] = mMinX[k] + 1;
			if (mMaxY[k] <= mMinY[k])
				mMaxY[k] = mMinY[k] + 1;
		}

		// Axes, Y labels of each used scale (scale 0 on the left, others on the right), grid lines.
		int grid = (r.getAxesColor() & 0xffffff) | 0x40000000, steps = r.getYLabels();
		float size = r.getLabelsTextSize();
		for (int k = 0; k < scales; k++) {
			if (k > 0 && !used[k])
				continue;
			float x = k == 0 ? mLeft : mRight;
			line(canvas, x, mTop, x, mBottom, r.getAxesColor());
			for (int i = 0; steps > 0 && i <= steps; i++) {
				double v = mMinY[k] + (mMaxY[k] - mMinY[k]) * i / steps;
				if (k == 0 && r.isShowGridX())
					line(canvas, mLeft, py(v, k), mRight, py(v, k), grid);
				text(size, r.getYLabelsColor(k), k == 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
				canvas.drawText(format(v), k == 0 ? mLeft - 4 : mRight + 4, py(v, k) + size / 3, mPaint);
			}
		}
		line(canvas, mLeft, mBottom, mRight, mBottom, r.getAxesColor());
		for (Map.Entry<Double, String> label : r.getXTextLabels().entrySet()) {
			float x = px(label.getKey(), 0), y = mBottom + size * 1.2f;
			if (x < mLeft || x > mRight)
				continue;
			if (r.isShowGridY())
				line(canvas, x, mTop, x, mBottom, grid);
			text(size, r.getXLabelsColor(), r.getXLabelsAlign());
			canvas.save();
			canvas.rotate(r.getXLabelsAngle(), x, y);
			canvas.drawText(label.getValue(), x, y, mPaint);
			canvas.restore();
		}

		// Bars of several series at one x share its slot side by side, unless they overlap.
		Map<Float, Integer> perX = new HashMap<Float, Integer>();
		List<Map<Float, Integer>> places = new ArrayList<Map<Float, Integer>>();
		for (int s = 0; s < n; s++) {
			XYSeries series = mDataset.getSeriesAt(s);
			Map<Float, Integer> place = new HashMap<Float, Integer>();
			for (int i = 0; isBar(s) && i < series.getItemCount(); i++) {
				float x = px(series.getX(i), scaleOf(series));
				if (place.containsKey(x))
					continue;
				int c = perX.containsKey(x) ? perX.get(x) : 0;
				place.put(x, mOverlapBars ? 0 : c);
				perX.put(x, c + 1);
			}
			places.add(place);
		}
		float slot = (mRight - mLeft) / 4;
		Float previous = null;
		for (Float x : new TreeSet<Float>(perX.keySet())) {
			if (previous != null && x - previous > 0.5f)
				slot = Math.min(slot, x - previous);
			previous = x;
		}
		float width = (float) (r.getBarSpacing() > 0 ? slot / (1 + r.getBarSpacing()) : slot);

		canvas.save();
		canvas.clipRect(mLeft, mTop, mRight, mBottom);
		for (int s = 0; s < n; s++) {
			XYSeries series = mDataset.getSeriesAt(s);
			int k = scaleOf(series), items = series.getItemCount();
			SimpleSeriesRenderer sr = rendererAt(s);
			XYSeriesRenderer xr = sr instanceof XYSeriesRenderer ? (XYSeriesRenderer) sr : null;
			float base = py(Math.max(mMinY[k], Math.min(mMaxY[k], 0)), k);
			Path path = new Path();
			for (int i = 0; i < items; i++) {
				float x = px(series.getX(i), k), y = py(series.getY(i), k);
				RectF rect;
				if (isBar(s)) {
					float w = width / (mOverlapBars ? 1 : perX.get(x)), x0 = x - width / 2 + places.get(s).get(x) * w;
					rect = new RectF(x0, Math.min(y, base), x0 + w, Math.max(y, base));
					paint(sr, sr.getColor(), Paint.Style.FILL);
					if (sr.isGradientEnabled())
						mPaint.setShader(new LinearGradient(0, py(sr.getGradientStartValue(), k), 0,
								py(sr.getGradientStopValue(), k), sr.getGradientStartColor(),
								sr.getGradientStopColor(), Shader.TileMode.CLAMP));
					canvas.drawRect(rect, mPaint);
				} else {
					// Around each line point the hit area reaches a fixed HIT_DISTANCE in every
					// direction. In AChartEngine that distance comes from the renderer's
					// selectable buffer (setSelectableBuffer).
					rect = new RectF(x - HIT_DISTANCE, y - HIT_DISTANCE, x + HIT_DISTANCE, y + HIT_DISTANCE);
					if (i == 0)
						path.moveTo(x, y);
					else
						path.lineTo(x, y);
				}
				mHitRects.add(rect);
				mHits.add(new SeriesSelection(s, i));
			}
			if (!isBar(s) && items > 0) {
				if (xr != null && xr.isFillBelowLine()) {
					Path fill = new Path(path);
					fill.lineTo(px(series.getX(items - 1), k), base);
					fill.lineTo(px(series.getX(0), k), base);
					fill.close();
					paint(null, xr.getFillBelowLineColor(), Paint.Style.FILL);
					canvas.drawPath(fill, mPaint);
				}
				paint(sr, sr.getColor(), Paint.Style.STROKE);
				mPaint.setStrokeWidth(xr != null ? xr.getLineWidth() : 1);
				canvas.drawPath(path, mPaint);
			}
			for (int i = 0; xr != null && i < items; i++) {
				float x = px(series.getX(i), k), y = py(series.getY(i), k);
				if (xr.getPointStyle() != null && !isBar(s))
					marker(canvas, xr, x, y);
				if (xr.isDisplayChartValues()) {
					text(xr.getChartValuesTextSize(), xr.getColor(), Paint.Align.CENTER);
					canvas.drawText(format(series.getY(i)), x, Math.min(y, base) - 6, mPaint);
				}
			}
		}
		canvas.restore();
	}

	private void marker(Canvas canvas, XYSeriesRenderer xr, float x, float y) {
		float r = Math.max(3, xr.getLineWidth() * 2);
		paint(null, xr.getColor(), xr.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
		if (xr.getPointStyle() == PointStyle.CIRCLE) {
			canvas.drawCircle(x, y, r, mPaint);
			return;
		}
		Path p = new Path();
		p.moveTo(x, y - r);
		if (xr.getPointStyle() == PointStyle.DIAMOND) {
			p.lineTo(x + r, y);
			p.lineTo(x, y + r);
			p.lineTo(x - r, y);
		} else {
			p.lineTo(x + r, y + r);
			p.lineTo(x - r, y + r);
		}
		p.close();
		canvas.drawPath(p, mPaint);
	}
}
