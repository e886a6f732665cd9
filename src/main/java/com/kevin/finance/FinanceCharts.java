/*
 * Builds AChartEngine chart views (bar and pie) and a calendar view from financial data for
 * display. Amounts arrive as longs scaled by 10000 and are divided down before plotting, and most
 * charts plot the magnitude of negative amounts. Bar charts get a renderer from buildBarRenderer
 * and then shared axis settings from setChartSettings. Pie charts get their renderer from
 * buildCategoryRenderer, and both builders color series by cycling through mColors. The category
 * charts give the first nine entries with a resolvable name their own bar or slice and fold later
 * ones into a single "other" entry.
 */
package com.kevin.finance;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class FinanceCharts {
    final static String TAG = "FinanceCharts";
    /**
     * The counter is incremented before it is compared with this limit, so only the first nine
     * named entries get their own bar or slice. The tenth and later ones are summed into "other",
     * so at most ten entries are drawn.
     */
    private static final int MAX_ITEM_IN_CHART = 10;
    private static final int CHART_TITLE_TEXT_SIZE = 20;
    private static final int CHART_LABEL_TEXT_SIZE = 20;
    private static final int CHART_LEGEND_TEXT_SIZE = 20;
    private static final int CHART_AXIS_TEXT_SIZE = 14;

    /**
     * Selects which FinanceUtility lookup turns an entry key into a label in the category charts;
     * any other value falls back to the category lookup.
     */
    public static final int TYPE_CATEGORY     = 0x00;
    public static final int TYPE_PAYEE        = 0x01;
    public static final int TYPE_CLASS        = 0x02;

    /**
     * Indexed by series position modulo its length, so with more than eighteen series the colors
     * repeat from the start.
     */
    static int[] mColors = {
        0xff32CD32,   // lime green
        0xffff0000,   // red
        0xffffD700,   // gold
        0xff00ffff,   // aqua
        0xffff00ff,   // light purple
        0xffcccccc,   // light gray
        0xff8FBC8F,   // dark sea green
        0xffB8860B,   // dark gold
        0xff8B0000,   // dark red
        0xff6495ED,   // corn flower blue
        0xffBDB76B,   // dark khaki color
        0xff888888,   // gray color
        0xff004F00,   // dark green color
        0xff4F0000,   // dark maroon
        0xff4F4F00,   // dark olive
        0xffADFF2F,   // green yellow
        0xffDAA520,   // goldenrod
        0xff4F004F,   // dark purple
    };

    /**
     * Applies the shared axis, grid, legend and white background settings to a bar renderer. The y
     * range is widened by 10% at both ends: yMin -50 and yMax 200 give an axis from -55 to 220,
     * while a yMin of 0 stays 0. Setting the x label count to 0 turns off automatic x labels, so
     * only text labels added explicitly appear.
     */
    static void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle,
                                 String yTitle, double xMin, double xMax, double yMin, double yMax, int axesColor, int labelsColor) {

        renderer.setChartTitle("");
        renderer.setYTitle(yTitle);
        renderer.setXAxisMin(xMin);
        renderer.setXAxisMax(xMax);
        renderer.setYAxisMin(yMin * 1.1);
        renderer.setYAxisMax(yMax * 1.1);
        renderer.setXLabels(0);
        renderer.setYLabels(5);
        renderer.setAxesColor(axesColor);
        renderer.setShowLegend(true);
        renderer.setShowGrid(true);
        renderer.setShowCustomTextGrid(false);
        renderer.setLabelsColor(labelsColor);
        renderer.setZoomButtonsVisible(false);
        renderer.setMarginsColor(0xffffffff);
        renderer.setClickEnabled(false);

        renderer.setShowGridX(true);
        renderer.setShowGridY(true);
        renderer.setApplyBackgroundColor(true);
        renderer.setBackgroundColor(0xffffffff);
    }


    /**
     * Expects mList keyed 0, 1 and 2 for income, expense and difference. Each key holds a
     * non-empty list whose first map carries a "val" amount scaled by 10000. Each amount becomes
     * its own single-point series at x 0, 0.3 and 0.6, so the bars get separate colors and legend
     * entries.
     */
    public static View drawIncomeExpenseBarChart(Context ctx, HashMap<Integer, Object> mList, long mStartTime, long mEndTime) {
        // 设置统计相关的参数
        long dblTmp;
        long maxY = Long.MIN_VALUE;
        long minY = Long.MAX_VALUE;
        XYMultipleSeriesDataset dataSet = new XYMultipleSeriesDataset();
        List<HashMap<String, Long>> data;
        HashMap<String, Long> tmp;

        for (int i = 0; i < mList.size(); i++) {
            // The value must be a list of maps; only its first map is read below.
            data = (ArrayList<HashMap<String, Long>>) mList.get(i);
            XYSeries series = null;

            switch (i) {
                case 0: { // income
                    series = new XYSeries(ctx.getText(R.string.string_income).toString());
                    break;
                }
                case 1: { // expense 支出栏
                    series = new XYSeries(ctx.getText(R.string.string_expense).toString());
                    break;
                }
                case 2: { // difference
                    series = new XYSeries(ctx.getText(R.string.string_difference).toString());
                    break;
                }
            }

            tmp = data.get(0);

            // Long division truncates toward zero: 1234567 becomes 123 and -1234567 becomes -123.
            // The difference series can therefore be negative.
            dblTmp = tmp.get("val") / 10000L;

            series.add(i*0.3, dblTmp);

            if (maxY < dblTmp)
                maxY = dblTmp;
            if (minY >= dblTmp)
                minY = dblTmp;

            dataSet.addSeries(series);
        }

        XYMultipleSeriesRenderer renderer = buildBarRenderer(dataSet, false);

        String title = ctx.getText(R.string.income_expense).toString();
        String xTitle = ctx.getText(R.string.string_time).toString();
        String yTitle = ctx.getText(R.string.string_amount).toString();

        // Caps minY at zero so an all-positive chart still starts at zero, while a negative
        // difference keeps its own minimum.
        if (minY > 0)
            minY = 0;

        // An x range of -1 to 1.9 leaves room around the three bars placed at 0 to 0.6.
        setChartSettings(renderer, title, xTitle, yTitle, -1, 1.9, minY, maxY, Color.BLACK, Color.BLACK);
        return ChartFactory.getBarChartView(ctx, dataSet, renderer, BarChart.Type.DEFAULT);
    }

    /**
     * Creates one SimpleSeriesRenderer per series already in the dataset, in the same order. Call
     * it only after every series has been added, or the renderer and series counts will differ.
     */
    static XYMultipleSeriesRenderer buildBarRenderer(XYMultipleSeriesDataset xyMultipleSeriesDataset, boolean useGradient) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        renderer.setAxisTitleTextSize(CHART_AXIS_TEXT_SIZE);
        renderer.setChartTitleTextSize(CHART_TITLE_TEXT_SIZE);
        renderer.setLabelsTextSize(CHART_LABEL_TEXT_SIZE);
        renderer.setLegendTextSize(CHART_LEGEND_TEXT_SIZE);
        int[] margins = { 10, 35, 10, 10 };
        renderer.setMargins(margins);

        // This is the default; drawCategoryBarChart and drawBudgetBarChart overwrite it after the
        // call.
        renderer.setBarSpacing(-0.9);

        for (int i = 0; i < xyMultipleSeriesDataset.getSeriesCount(); i++) {
            SimpleSeriesRenderer r = new SimpleSeriesRenderer();
            r.setColor(mColors[i % mColors.length]);

            // The gradient fades from white at startValue to the series color at yValue. One
            // positive point of 500 gives a start of -400. One point of -300 runs from -300 to 0.
            // A range of 100..500 starts at 20, and a range of -100..500 starts at -120.
            if (useGradient) {
                XYSeries dataSeries = xyMultipleSeriesDataset.getSeriesAt(i);
                double yValue = dataSeries.getMaxY();
                double minValue = dataSeries.getMinY();
                double startValue;

                if (yValue == minValue) {
                    if (yValue > 0) {
                        startValue = yValue * -0.8;
                    }
                    else {
                        startValue = yValue;
                        yValue = 0;
                    }
                }
                else {
                    if (minValue > 0) {
                        startValue = minValue * 0.2;
                    }
                    else {
                        startValue = minValue * 1.2;
                    }
                }
                r.setStroke(BasicStroke.DASHED);

                r.setGradientStart(startValue, Color.WHITE);
                r.setGradientStop(yValue, mColors[i % mColors.length]);
                r.setGradientEnabled(true);
            }
            renderer.addSeriesRenderer(r);
        }

        return renderer;
    }


    /**
     * Each row needs "seq", turned into a name by FinanceUtility.getAccountName, and
     * "rated_balance" scaled by 10000. Each account becomes its own series at x = i, so every bar
     * gets its own color and legend entry.
     */
    public static View drawAccountBalanceBarChart(Context ctx, List<Map<String, Long>> list) {
        Map<String, Long> row;
        XYMultipleSeriesDataset dataSet = new XYMultipleSeriesDataset();
        long maxY = Long.MIN_VALUE;
        long minY = Long.MAX_VALUE;

        // add balance
        for (int i = 0; i < list.size(); i++) {
            row = list.get(i);
            XYSeries series = new XYSeries(FinanceUtility.getAccountName(row.get("seq").intValue()));
            long dblTmp = row.get("rated_balance")/ 10000L;

            // the data might be negative
            // make sure the chart is rendered correctly
            if (dblTmp < 0)
                dblTmp = dblTmp * -1;

            series.add(i, dblTmp);

            if (maxY < dblTmp)
                maxY = dblTmp;
            if (minY >= dblTmp)
                minY = dblTmp;

            dataSet.addSeries(series);
        }

        XYMultipleSeriesRenderer renderer = buildBarRenderer(dataSet, false);
        // The magnitudes are never negative, so minY always ends at zero here.
        if (minY > 0)
            minY = 0;
        // The x range runs from -6 to 1.4 times the row count, for example -6 to 7 for five
        // accounts.
        setChartSettings(renderer, "",
                         ctx.getText(R.string.string_time).toString(),
                         ctx.getText(R.string.string_amount).toString(),
                         -6, list.size() *1.4, minY, maxY, Color.BLACK, Color.BLACK);

        return ChartFactory.getBarChartView(ctx, dataSet, renderer, BarChart.Type.DEFAULT);
    }

    /**
     * Makes two passes over the map: the first totals the magnitudes, and the second adds a slice
     * labeled with the type name and its percentage. Each key indexes the account_type_new string
     * array, so it must be a valid index. For example, 30000 and -10000 become 3 and 1, with a
     * total of 4, labeled 75.00% and 25.00%.
     */
    public static View drawAccountTypePieChart(Context ctx, Map<Integer, Long> list) {
        long maxY = Long.MIN_VALUE;
        long minY = Long.MAX_VALUE;

        CategorySeries dataSet = new CategorySeries(null);

        // Calculate total value of account
        long dblTotal = 0;
        long dblTmp = 0;
        for (Map.Entry<Integer, Long> entry : list.entrySet()) {
            dblTmp = entry.getValue() / 10000L;
            if (dblTmp < 0)
                dblTmp = -dblTmp;

            dblTotal += dblTmp;
        }

        String [] categories = ctx.getResources().getStringArray(R.array.account_type_new);
        for (Map.Entry<Integer, Long> entry : list.entrySet()) {
            dblTmp = entry.getValue() / 10000L;
            if (dblTmp < 0)
                dblTmp = dblTmp * -1;

            // When every magnitude truncates to zero, each slice gets weight 1 and shows 0.00%, so
            // the pie is split evenly instead of being empty.
            if (dblTotal == 0) {
                // The "%2$" specifier explicitly picks the second format argument, the percentage,
                // after the name.
                dataSet.add(String.format("%s\n%2$.2f%%", categories[entry.getKey()], 0.0), 1);
            }
            else {
                dataSet.add(String.format("%s\n%2$.2f%%", categories[entry.getKey()],
                        dblTmp * 100.f / dblTotal), dblTmp);
            }


            if (maxY < dblTmp)
                maxY = dblTmp;
            if (minY >= dblTmp)
                minY = dblTmp;
        }

        // Every map entry adds exactly one slice, so the map size matches the slice count.
        DefaultRenderer renderer = buildCategoryRenderer(list.size());

        return ChartFactory.getPieChartView(ctx, dataSet, renderer);
    }


    /**
     * Works like drawAccountTypePieChart but per account row, naming slices through
     * FinanceUtility.getAccountName from "seq" and sizing them from the magnitude of
     * "rated_balance" divided by 10000.
     */
    public static View drawAccountBalancePieChart(Context ctx, List<Map<String, Long>> list) {
        Map<String, Long> row;
        long maxY = Long.MIN_VALUE;
        long minY = Long.MAX_VALUE;

        CategorySeries dataSet = new CategorySeries(null);

        // Calculate total value of account
        long dblTotal = 0;
        long dblTmp = 0;
        for (int i = 0; i < list.size(); i++) {
            row = list.get(i);
            dblTmp = row.get("rated_balance")/ 10000L;
            if (dblTmp < 0)
                dblTmp = -dblTmp;

            dblTotal += dblTmp;
        }

        for (int i = 0; i < list.size(); i++) {
            row = list.get(i);

            dblTmp = row.get("rated_balance")/10000L;
            if (dblTmp < 0)
                dblTmp = dblTmp * -1;

            if (dblTotal == 0) {
                dataSet.add(String.format("%s\n%2$.2f%%", FinanceUtility.getAccountName(row.get("seq").intValue()),
                        0.0), 1);
            }
            else {
                // The cast to float keeps the percentage fractional; 1 of a total of 3 gives
                // 33.33% instead of the truncated long result 33.
                dataSet.add(String.format("%s\n%2$.2f%%", FinanceUtility.getAccountName(row.get("seq").intValue()),
                        (float)dblTmp * 100.f / dblTotal), dblTmp);
            }

            if (maxY < dblTmp)
                maxY = dblTmp;
            if (minY >= dblTmp)
                minY = dblTmp;
        }

        DefaultRenderer renderer = buildCategoryRenderer(list.size());

        return ChartFactory.getPieChartView(ctx, dataSet, renderer);
    }

    /**
     * The count must equal the number of slices so each slice gets a color from mColors in order.
     * Labels are drawn on the slices instead of a legend.
     */
    protected static DefaultRenderer buildCategoryRenderer(int count) {
        DefaultRenderer renderer = new DefaultRenderer();
        renderer.setLabelsTextSize(18);
        renderer.setLegendTextSize(CHART_LEGEND_TEXT_SIZE);

        renderer.setMargins(new int[]{0,0,0,0});
        renderer.setShowLegend(false);
        renderer.setShowLabels(true);
        renderer.setAntialiasing(true);
        renderer.setLabelsColor(Color.BLACK);

        for (int i = 0; i < count; i++) {
            SimpleSeriesRenderer r = new SimpleSeriesRenderer();
            r.setColor(mColors[i % mColors.length]);
            renderer.addSeriesRenderer(r);
        }

        renderer.setZoomRate(1.1f);
        return renderer;
    }

    /**
     * Each named entry becomes its own series, placed at x values 1, 1.2, 1.4 and so on. The list
     * order decides which entries get their own bars, since the code does not sort it. Amounts are
     * scaled by 10000 and plotted as magnitudes.
     */
    public static View drawCategoryBarChart(Context ctx, List<Map.Entry<Integer, Long>> list, int category_type) {
        double maxY = 0;
        String s;
        XYMultipleSeriesDataset dataSet = new XYMultipleSeriesDataset();
        double index = 1;
        double sumScaleUpper = 0;

        int iCount = 0;
        for (Map.Entry<Integer, Long> entry : list) {
            switch (category_type) {
                case TYPE_CATEGORY:
                default:
                    s = FinanceUtility.getCategoryStringBySeq(entry.getKey());
                    break;
                case TYPE_CLASS:
                    s = FinanceUtility.getClassStringById(entry.getKey());
                    break;
                case TYPE_PAYEE:
                    s = FinanceUtility.getPayeeStringById(entry.getKey());
                    break;
            }
            // An entry whose name does not resolve is skipped before the counter, so it takes no
            // slot and adds nothing to "other".
            if (s == null)
                continue;

            iCount++;

            // Only render top MAX_ITEM_IN_CHART items, the other of categories is treaded as "other" sum together
            // This behavior must like pie chart behavior
            if (iCount >= MAX_ITEM_IN_CHART) {
                // This adds the raw signed amounts, so the sign is removed only from the final
                // total below.
                sumScaleUpper += entry.getValue();
                continue;
            }

            XYSeries series = new XYSeries(s);

            long dblTmp = entry.getValue();
            double y;
            // The long division runs before the conversion to double, so 12345678 plots as 1234.0.
            if (dblTmp < 0)
                y = dblTmp/10000L * -1;
            else
                y = dblTmp/10000L;

            if (y > maxY)
                maxY = y;

            series.add(index, y);
            // After nine bars index reaches about 2.8, and that is where the "other" bar is
            // placed.
            index += 0.2;

            dataSet.addSeries(series);

        }

        // Add other items to chart
        if (iCount >= MAX_ITEM_IN_CHART) {
            XYSeries series = new XYSeries(ctx.getText(R.string.string_other).toString());
            // The "other" sum keeps its fractional part, unlike the named bars, and it raises
            // maxY when it is the largest bar.
            sumScaleUpper = sumScaleUpper/10000.0;
            if (sumScaleUpper < 0)
                sumScaleUpper = -sumScaleUpper;
            if (sumScaleUpper > maxY)
                maxY = sumScaleUpper;
            series.add(index, sumScaleUpper);

            dataSet.addSeries(series);
        }


        // The x range grows with the bar positions: three bars leave index at 1.6, giving an x
        // maximum of about 4.22. Passing 0 as yMin keeps the axis starting at zero.
        XYMultipleSeriesRenderer renderer = buildBarRenderer(dataSet, true);
        setChartSettings(renderer,
                ctx.getText(R.string.string_category_bar_view).toString(),
                ctx.getText(R.string.string_category).toString(),
                ctx.getText(R.string.string_amount).toString(),
                -2.5, index * 1.7 + 1.5, 0, maxY, Color.GRAY, Color.LTGRAY);
        renderer.setBarSpacing(-0.93f);

        return ChartFactory.getBarChartView(ctx, dataSet, renderer, BarChart.Type.DEFAULT);
    }

    /**
     * Sums the magnitudes of all entries with a non-null key, still scaled by 10000. It does not
     * look up names, so it also counts entries that the pie chart skips.
     */
    public static long getSum(List<Map.Entry<Integer, Long>> list) {
        long dblSum = 0;
        for (Map.Entry<Integer, Long> entry : list) {
            if (entry.getKey() == null) {
                continue;
            }

            double dblTmp= entry.getValue();
            if (dblTmp < 0)
                dblTmp = dblTmp * -1;

            dblSum += dblTmp;
        }

        return dblSum;
    }

    /**
     * Each slice weight is the entry's percentage of getSum rather than its raw amount. For
     * example, a sum of 50000 and an entry of -20000 give a slice of 40 labeled "name:40.00%".
     * Entries are grouped into nine named slices and one "other" slice, as in
     * drawCategoryBarChart.
     */
    public static View drawCategoryPieChart(Context ctx, List<Map.Entry<Integer, Long>> list, int type) {
        double sum = getSum(list);
        String s = "";

        CategorySeries dataSet = new CategorySeries(ctx.getText(R.string.string_category_pie_chart).toString());
        double y;
        int iCount = 0;
        double scaleUpper = 0;

        for (Map.Entry<Integer, Long> entry : list) {
            switch (type) {
                case TYPE_CLASS:
                    s = FinanceUtility.getClassStringById(entry.getKey());
                    break;
                case TYPE_PAYEE:
                    s = FinanceUtility.getPayeeStringById(entry.getKey());
                    break;
                case TYPE_CATEGORY:
                default:
                    s = FinanceUtility.getCategoryStringBySeq(entry.getKey());
                    break;
            }

            // category has been deleted by user
            if (s == null)
                continue;

            y = entry.getValue();
            if (y < 0)
                y = y * -1;

            iCount ++;
            // Only render top MAX_ITEM_IN_CHART items, the other of categories is treaded as "other" sum together
            if (iCount >= MAX_ITEM_IN_CHART) {
                scaleUpper += y;
                continue;
            }

            y = y * 100/sum;
            dataSet.add(String.format("%s:%2$.2f%%", s, y), y);
        }

        // Add other items to pie chart
        if (iCount >= MAX_ITEM_IN_CHART) {
            // Both the sum and scaleUpper are in the scaled units, so the ratio needs no extra
            // division by 10000.
            scaleUpper = scaleUpper*100/sum;
            dataSet.add(String.format("%s:%2$.2f%%", ctx.getText(R.string.string_other).toString(), scaleUpper), scaleUpper);
        }

        // Capping the count at ten matches nine named slices plus "other"; with fewer entries the
        // count already equals the number of slices.
        if (iCount > MAX_ITEM_IN_CHART)
            iCount = MAX_ITEM_IN_CHART;

        DefaultRenderer renderer = buildCategoryRenderer(iCount);
        renderer.setZoomRate(1.1f);

        View v = ChartFactory.getPieChartView(ctx, dataSet, renderer);

        return v;
    }


    /**
     * Each map gives string values "budget_raw" and "used_raw" scaled by 10000, plus a category
     * "_id". They are drawn as two series over the same x positions with the STACKED type.
     * Dividing by 10000.0 keeps fractions, so "123456" becomes 12.3456.
     */
    public static View drawBudgetBarChart(Context ctx, List<HashMap<String, String>> list) {
        XYMultipleSeriesDataset dataSet = new XYMultipleSeriesDataset();
        HashMap<String, String> map;

        XYSeries series = new XYSeries(ctx.getText(R.string.budget).toString());

        for (int i = 0; i < list.size(); i++) {
            map = list.get(i);

            series.add(i, Long.valueOf(map.get("budget_raw")) / 10000.0);
        }
        dataSet.addSeries(series);

        XYSeries usedSeries = new XYSeries(ctx.getText(R.string.budget_used).toString());
        for (int i = 0; i < list.size(); i++) {
            map = list.get(i);

            usedSeries.add(i, Long.valueOf(map.get("used_raw")) / 10000.0);
        }

        dataSet.addSeries(usedSeries);

        // rendering
        XYMultipleSeriesRenderer renderer = buildBarRenderer(dataSet, false);

        // Overrides the palette colors picked in buildBarRenderer; the budget series becomes a
        // half-transparent green through its 0x80 alpha byte.
        SimpleSeriesRenderer r = renderer.getSeriesRendererAt(0);
        r.setColor(0x8000FF00); // 设置柱状图颜色
        r = renderer.getSeriesRendererAt(1);
        r.setColor(-R.attr.collapsed_height);

        // The axis runs from 0 to 1.1 times the larger of the two series maxima.
        double dblMax;
        if (series.getMaxY() > usedSeries.getMaxY()) {
            dblMax = series.getMaxY();
        } else {
            dblMax = usedSeries.getMaxY();
        }

        setChartSettings(renderer, "", "",
                ctx.getText(R.string.string_amount).toString(),
                -1, list.size() + 1, 0, dblMax, Color.BLACK, Color.BLACK);

        renderer.setXLabels(0);
        renderer.setShowGridX(true);
        renderer.setShowGridY(true);
        // These settings overwrite the bar spacing and margins set in buildBarRenderer; the larger
        // third margin leaves room for the tilted labels.
        renderer.setBarSpacing(0.5);
        int[] margins = { 10, 35, 40, 10 };
        renderer.setMargins(margins);

        //
        // Set label angle
        //
        for (int i = 0; i < list.size(); i++) {
            map = list.get(i);

            int id = Integer.valueOf(map.get("_id"));

            // The x labels were turned off in setChartSettings, so each bar position gets a
            // category name as an explicit text label. The angle and alignment calls set the same
            // values on every pass.
            renderer.addXTextLabel(i, FinanceUtility.getCategoryStringBySeq(id));
            renderer.setXLabelsAngle(330);
            renderer.setXLabelsAlign(Paint.Align.RIGHT);
        }

        return ChartFactory.getBarChartView(ctx, dataSet, renderer, BarChart.Type.STACKED);
    }

    /**
     * Builds a FinanceCalendarView limited to the time range mStartTime to mEndTime and opened at
     * its start. The list is passed as the calendar's custom data, and the marks from setMarkList
     * are then added. The view is invalidated before it is returned.
     */
    public static View DrawCalendarView(Context ctx, List<HashMap<String, String>> list, long mStartTime, long mEndTime) {
        FinanceCalendarView calendar = new FinanceCalendarView(ctx);
        Calendar startDate = Calendar.getInstance();
        // 设置时间必须倒序，否则日期不对
        calendar.setMaxDate(mEndTime);
        calendar.setMinDate(mStartTime);
        calendar.setHideUnfocusAmount(false);
        // 设置当前日期在最小日期的时间（已达到修改农历日期显示）
        // 注意startdate必须在以上时间范围内才能正常显示
        calendar.setDate(calendar.getMinDate());
        // 设置日期字体大小
        calendar.setDateTextSize(18);

        // 设置农历字体大小
        calendar.setCustomTextSize(12);

        // 设置日历控件一周起始日
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);

        // 如果CustomData不为空，则calendar显示自定义label以及对应日期
        // 其中日期必需是时间，
        // 同时可以设置highlight或者是todoicon
        // 如果为高亮设置了当前时间，则日期背景会以高亮.
        // 如果设置了todoicon的时间，则日期下面会显示一个圆点.
        calendar.setCustomData(list);

        setMarkList(calendar, ctx);

        // 设置是否显示星期和周数
        calendar.setShowWeekNumber(false);

        // 以下对应颜色控制如果不设置，将不显示
        // 设置背景颜色
        calendar.setDateBackGroundColor(Color.LTGRAY);
        // 设置当前月们日期字体颜色 所有控件都会有一个默认颜色，其中6个月控件都为黑色了
        calendar.setFocusedMonthDateColor(Color.BLACK);
        // 设置非当前月份日期字体颜色
        calendar.setUnfocusedMonthDateColor(Color.BLACK);
        // 设置头部字体颜色
        calendar.setHeaderTextColor(Color.BLACK);

        // 显示几周
        calendar.setShownWeekCount(6);

        // 强制重画，刷新标志，否则不显示
        calendar.invalidate();

        return calendar;
    }

    /**
     * Reads up to five float thresholds from the keys "options-calendar mark1" to "mark5", each
     * paired with a weather drawable. A missing key defaults to -1 and, like any negative value,
     * is skipped. Each threshold is multiplied by 10000 to match the amount scale, so 50.5 becomes
     * 505000.
     */
    static void setMarkList(FinanceCalendarView calendarView, Context ctx) {
        SharedPreferences preferences = FinanceUtility.getPreferences();
        ArrayList<Long> customMarkList = new ArrayList<Long>();
        ArrayList<Drawable> mDrawableList = new ArrayList<Drawable>();
        HashMap<Long, Integer> helpMap = new HashMap<Long, Integer>();
        float limit;

        limit = preferences.getFloat("options-calendar mark1", -1);
        if (limit >= 0) {
            customMarkList.add((long)(limit*10000.0f));
            // The map links each scaled threshold to its drawable. If two thresholds are equal,
            // the later drawable replaces the earlier one for both list entries.
            helpMap.put((long)(limit*10000.0f), R.drawable.weather_sun);
        }

        limit = preferences.getFloat("options-calendar mark2", -1);
        if (limit >= 0) {
            customMarkList.add((long)(limit*10000.0f));
            helpMap.put((long)(limit*10000.0f), R.drawable.weather_cloudy);
        }

        limit = preferences.getFloat("options-calendar mark3", -1);
        if (limit >= 0) {
            customMarkList.add((long)(limit*10000.0f));
            helpMap.put((long)(limit*10000.0f), R.drawable.weather_clouds);
        }

        limit = preferences.getFloat("options-calendar mark4", -1);
        if (limit >= 0) {
            customMarkList.add((long)(limit*10000.0f));
            helpMap.put((long)(limit*10000.0f), R.drawable.weather_rain);
        }

        limit = preferences.getFloat("options-calendar mark5", -1);
        if (limit >= 0) {
            customMarkList.add((long)(limit*10000.0f));
            helpMap.put((long)(limit*10000.0f), R.drawable.weather_thunder);
        }

        // Sorting reorders the thresholds ascending, so the drawable list is built afterwards from
        // the map to stay in the same order.
        Collections.sort(customMarkList);

        for (int i = 0; i < customMarkList.size(); i++) {
            mDrawableList.add(ctx.getResources().getDrawable(helpMap.get(customMarkList.get(i))));
        }

        if ((customMarkList != null) && (mDrawableList != null))
            calendarView.setMark(customMarkList, mDrawableList);
    }
}
