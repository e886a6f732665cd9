/*
 * Shows one currency's exchange-rate history as a chart, together with how much of it is held and
 * the running average rate paid, and writes summary figures below the chart. onCreate reads the
 * currency seq from the intent and asks getChartView to build the chart from the history cursor,
 * and the radio group rebuilds it the same way. getChartView builds the rate series and takes the
 * holdings from getCurrencyAmount, then derives the average series, styles the chart with
 * buildLineRenderer and setChartSettings, and calls updateResult. The fields pass data along this
 * path: getCurrencyAmount fills mAccountList, which getProfitLoss reads later during updateResult,
 * and updateResult reads the series from mDataset by position.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.achartengine.ChartFactory;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class FinanceCurrencyChart extends Activity{
    private static final String TAG = "FinanceCurrencyChart ";
    RadioGroup mRadioGroup;
    XYMultipleSeriesDataset mDataset;
    /**
     * Currency seq from the "seq" extra, used in every query filter.
     */
    int mSeq;
    /**
     * Seqs of the accounts in this currency, as strings, filled by getCurrencyAmount and read by
     * getProfitLoss.
     */
    List<String> mAccountList;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();

        // The theme has to be applied before setContentView, or the inflated layout would not use
        // it.
        if (b.containsKey("themeId")) {
            setTheme(b.getInt("themeId"));
        }
        setContentView(R.layout.currency_history_chart);
        if(Build.VERSION.SDK_INT >= 11) {
            // The action bar is set up only on API 11 and later, and only when this activity is
            // not hosted inside a parent activity.
            if(getParent() == null) {
                getActionBar().setDisplayShowTitleEnabled(false);
                getActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        mSeq = b.getInt("seq");
        LinearLayout ll = (LinearLayout)findViewById( R.id.linearLayout2 );
        Cursor c = FinanceUtility.myManagedQuery(this,
                FinanceDatabase.URI_CURRENCY_HISTORY,
                new String[]{"time", "rate"},
                "currency_idx=" + mSeq, null, "time asc");
        View chartView = getChartView( c );
        ll.addView( chartView);

        c = FinanceUtility.myManagedQuery(this, FinanceDatabase.URI_CURRENCY,
                new String[]{"name", "symbol"},
                "seq=" + mSeq, null, null);
        // Assumes the currency row exists; the title shows as name(symbol).
        c.moveToFirst();
        TextView tv = (TextView)findViewById( R.id.tvMsg);
        tv.setText( c.getString(0) + "(" + c.getString(1) + ")");

        Button btn = (Button)findViewById( R.id.button1 );
        btn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mRadioGroup = (RadioGroup)findViewById( R.id.radioGroup1 );
        // Changing the radio selection rebuilds the chart from a fresh history cursor, because
        // getChartView reads the radio0 state to decide whether rates are inverted.
        mRadioGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                LinearLayout ll = (LinearLayout)findViewById( R.id.linearLayout2 );
                ll.removeAllViews();
                Cursor c = FinanceUtility.myManagedQuery(FinanceCurrencyChart.this,
                        FinanceDatabase.URI_CURRENCY_HISTORY,
                        new String[]{"time", "rate"},
                        "currency_idx=" + mSeq, null, "time asc");
                View chartView = getChartView( c );
                ll.addView( chartView);
            }
        });
    }

    /**
     * Scale count 2 gives the holdings series its own right-hand Y axis. Series renderers are
     * matched by index to dataset series: 0 is the rate (yellow circles), 1 the holdings (green,
     * filled below), and 2 the average (red triangles with values printed).
     */
    protected XYMultipleSeriesRenderer buildLineRenderer(int length){
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer(2);

        renderer.setAxisTitleTextSize(16);
        renderer.setChartTitleTextSize(20);
        renderer.setLabelsTextSize(15);
        renderer.setLegendTextSize(15);
        // Margins in top, left, bottom, right order.
        renderer.setMargins( new int[] {20, 35, 20, 45});
        // Theme type 0 gets black labels; any other theme gets light gray.
        if( FinanceUtility.getThemeType() == FinanceUtility.THEME_WHITE) {
            renderer.setXLabelsColor(Color.BLACK);
            renderer.setYLabelsColor(0, Color.BLACK); //first Y axis
            renderer.setYLabelsColor(1, Color.BLACK); //second Y axis
        } else {
            renderer.setXLabelsColor(Color.LTGRAY);
            renderer.setYLabelsColor(0, Color.LTGRAY); //first Y axis
            renderer.setYLabelsColor(1, Color.LTGRAY); //second Y axis
        }
        for( int i = 0; i < length; i++ ) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setLineWidth(2);
            if( i == 0 ) {
                r.setColor( getResources().getColor(R.color.dark_yellow));
                r.setLineWidth(1.5f);
                r.setFillPoints(true);
                r.setPointStyle(PointStyle.CIRCLE);
            } else if( i == 1 ) {
                r.setColor(Color.GREEN);
                r.setFillBelowLine( true );
                r.setFillBelowLineColor( 0x7000FF00 );
            } else if( i == 2 ) {
                r.setColor( Color.RED);
                r.setChartValuesTextSize(14);
                r.setDisplayChartValues(true);
                r.setFillPoints(true);
                r.setLineWidth(1);
                r.setPointStyle(PointStyle.TRIANGLE);
                r.setFillBelowLine( false );
            }
            renderer.addSeriesRenderer(r);
        }
        return renderer;
    }

    protected void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle, String yTitle,
            XYSeries s1, XYSeries s2,
            int axesColor, int labelsColor)
    {
        renderer.setChartTitle(title);
        renderer.setXTitle(xTitle);
        renderer.setYTitle(yTitle);

        // Each axis spans from one day (86,400,000 ms) before the series' second point (or its only
        // point) to one day after its last point. The holdings axis, set only when there are
        // holdings, starts at 0 and tops out 10% above the peak.
        renderer.setXAxisMin( s1.getX(Math.min(1, s1.getItemCount() - 1)) - FinanceUtility.MILIS_IN_DAY, 0);
        renderer.setXAxisMax( s1.getMaxX() + FinanceUtility.MILIS_IN_DAY, 0);
        renderer.setYAxisMin( s1.getMinY(), 0);
        renderer.setYAxisMax( s1.getMaxY()* 1.1, 0);

        if( s2.getItemCount() > 1 ) {
        renderer.setXAxisMin( s2.getX(1)-FinanceUtility.MILIS_IN_DAY, 1);
        renderer.setXAxisMax( s2.getMaxX() + FinanceUtility.MILIS_IN_DAY, 1);
        renderer.setYAxisMin(0, 1);
        renderer.setYAxisMax( s2.getMaxY() * 1.1, 1);
        }

        // Zero numeric X labels, so only the month/day text labels added in getChartView appear.
        renderer.setXLabels(0);

        renderer.setYLabels(5);
        renderer.setAxesColor(axesColor);
        renderer.setShowGrid(true);
        renderer.setAntialiasing(true);
        renderer.setShowCustomTextGrid(true);
        renderer.setLabelsColor(labelsColor);

        renderer.setZoomButtonsVisible(true);
        renderer.setMarginsColor(Color.argb(0, 1, 1, 1));

        renderer.setZoomRate( (float)0.8 );
    }
    /**
     * Builds a step series of the total amount held. It first collects the accounts in this
     * currency into mAccountList and an OR filter on to_account, then walks their incoming
     * register rows in time order. Each row adds (time, old total) and (time+1, new total), giving
     * a vertical step, and a final point at now keeps the last total. Example: amounts 50000 at t1
     * and 30000 at t2 give (t1,0), (t1+1,5), (t2,5), (t2+1,8), (now,8).
     */
    XYSeries getCurrencyAmount()
    {
        XYSeries series = new XYSeries(getResources().getText(R.string.string_amount).toString(), 1);
        String query = "";
        Cursor c = FinanceUtility.myManagedQuery(this, FinanceDatabase.URI_ACCOUNT,
                null, "currency_idx=" + mSeq, null, null );
        Log.d(TAG, "account number:" + c.getCount());
        mAccountList = new ArrayList<String>();
        // Visits every row and skips the loop entirely when the cursor is empty, since moveToFirst
        // alone is not checked.
        for( c.moveToFirst(); c.getCount() > 0; ) {
            mAccountList.add("" + c.getInt(c.getColumnIndex("seq")));
            query += "to_account=" + c.getInt(c.getColumnIndex("seq")) + " or ";
            if( c.isLast()) break;
            c.moveToNext();
        }
        // Strips the trailing " or " left by the loop.
        if( query.length() > 4)
            query = query.substring(0, query.length() - 4);
        // No account in this currency means no holdings (an empty filter would take every row).
        if( mAccountList.isEmpty() )
            return series;
        Log.d(TAG, "query=" + query);

        //get amount accumulator
        c = FinanceUtility.myManagedQuery(this, FinanceDatabase.URI_REGISTER,
                null, query, null, "time asc");
        long amount = 0, prevAmount = 0;
        long d = 0;
        Log.d(TAG, "query count=" + c.getCount());
        for( c.moveToFirst(); c.getCount() > 0; ) {
            amount += c.getLong(c.getColumnIndex("amount"));
            d = c.getLong(c.getColumnIndex("time"));
            // Long division by 10000 drops any fraction of the stored amount.
            series.add(d, prevAmount/10000);
            series.add(d+1, amount/10000);
            prevAmount = amount;
            if( c.isLast() )
                break;
            c.moveToNext();
        }
        Date today = new Date();
        series.add(today.getTime(), prevAmount/10000);
        return series;
    }
    /**
     * Step lookup on a series with ascending X. It returns the Y at an exact X match, otherwise
     * the Y of the last point before x. It uses the first point when x precedes all points and the
     * last point when x is past them all. Example: points x 10, 20, 30 with y 1, 2, 3 give 2 for
     * x=25, 1 for x=5 and 3 for x=40.
     */
    double getYfromSeries( XYSeries s, double x)
    {
        double res = s.getY( s.getItemCount() - 1);
        for( int i=0; i < s.getItemCount(); i++ ) {
            double sx = s.getX(i);
            if( sx == x ) {
                res = s.getY(i);
                break;
            } else if( sx > x) {
                if( i == 0 )
                    res = s.getY(i);
                else
                    res = s.getY(i-1);
                break;
            }
        }
        return res;
    }
    void dumpSeries( XYSeries xy)
    {
        for( int i = 0; i < xy.getItemCount(); i++ ) {
            Log.d(TAG, "["+i+"]x=" + xy.getX(i));
            Log.d(TAG, "["+i+"]y=" + xy.getY(i));
        }
    }
    /**
     * Puts both series onto the union of their X values, which the TreeSet keeps sorted without
     * duplicates. Each resampled point takes its Y by step lookup, and both new series are added
     * to the dataset.
     */
    void createNewSeries( XYSeries series1, XYSeries series2, XYMultipleSeriesDataset dataset)
    {
        Set<Double> x = new TreeSet<Double>();
        for( int i=0; i < series1.getItemCount(); i++ )
            x.add(series1.getX(i));
        for( int i=0; i < series2.getItemCount(); i++ )
            x.add(series2.getX(i));
        XYSeries s1 = new XYSeries(series1.getTitle(), 0);
        XYSeries s2 = new XYSeries( series2.getTitle(), 1);
        Iterator<Double> it = x.iterator();
        while( it.hasNext()) {
            double sx = it.next();
            s1.add( sx, getYfromSeries(series1, sx));
            s2.add( sx, getYfromSeries(series2, sx));
        }
        dataset.addSeries( s1);
        dataset.addSeries( s2);
    }
    private View getChartView(Cursor c) {
        mDataset = new XYMultipleSeriesDataset();
        XYSeries series1 = new XYSeries(getText(R.string.exchange_rate).toString(), 0);
        long time = 0;
        double d = 0;
        RadioButton rb;
        // When radio0 is checked each rate is stored as 1/rate. d keeps the last value so the line
        // can be extended to now; with no history rows that point gets y 0.
        for( c.moveToFirst(); c.getCount() > 0; ) {
            long t = c.getLong(0);
            d = c.getDouble(1);
            rb = (RadioButton) findViewById( R.id.radio0);
            if( rb.isChecked() )
                d = 1/d;
            series1.add( t, d);
            if( c.isLast() ) break;
            c.moveToNext();
        }
        Date today = new Date();
        series1.add( today.getTime(), d);
        XYSeries series2 = getCurrencyAmount();
        XYSeries series3 = new XYSeries(getResources().getText(R.string.average).toString(), 0);
        // Average rate paid: each rise v in holdings is weighted by the rate at that moment,
        // merged with the previous average times the previous holding, and the sum is divided by
        // the new holding. Example: 0→5 at rate 30 gives 30, then 5→8 at rate 33 gives (99+150)/8
        // = 31.125, rounded to 31.13. Drops in holdings leave the average unchanged.
        for( int i = 1; i < series2.getItemCount(); i++ ) {
            double v = series2.getY(i) - series2.getY(i-1);
            if( v > 0) {
                double addVal = v * getYfromSeries( series1, series2.getX(i));
                double orgVal = 0;
                if( series3.getItemCount() > 0 )
                    orgVal = series3.getY( series3.getItemCount() - 1) * series2.getY(i-1);
                double newAverage = (addVal + orgVal)/series2.getY(i); //mean

                newAverage = Math.round(newAverage*100); //round to two decimals
                newAverage /= 100;
                Log.d(TAG, "average:" + newAverage);
                series3.add( series2.getX(i), newAverage);
            }
        }
        // Carries the last average forward to now so the line reaches the right edge.
        if( series3.getItemCount() > 0)
            series3.add(today.getTime(), series3.getY(series3.getItemCount() - 1));
        else {
            Log.d(TAG, "series3 is empty!");
        }

        XYMultipleSeriesRenderer renderer;
        if( series2.getItemCount() > 0 ) {
            renderer = buildLineRenderer(3);
            // The amount axis is scale 1, matching series2, which was created with scale 1.
            renderer.setYTitle(getResources().getText(R.string.string_amount).toString(), 1);
            renderer.setYAxisAlign(Paint.Align.CENTER, 1);
            renderer.setYLabelsAlign(Paint.Align.LEFT, 1);
            mDataset.addSeries(series1);
            mDataset.addSeries(series2);
            mDataset.addSeries(series3);
        } else {
            mDataset.addSeries(series1);
            renderer = FinanceUtility.buildLineRenderer(1);
        }
        setChartSettings( renderer, getText(R.string.rate_chart).toString(),
                getText(R.string.string_time).toString(),
                getText(R.string.rate).toString(), series1, series2,
                Color.GRAY, Color.LTGRAY);
        // Places about ten month/day labels at every inc-th history row, skipping the first and
        // last rows. getMonth is zero-based, hence the +1.
        if( c.getCount() > 1 ) {
            int inc = c.getCount()/10;
            if (inc <= 0) inc = 1;
            for (int j = 1; j < c.getCount() - 1; j += inc) {
                c.moveToPosition(j);
                long t = c.getLong(0);
                Date date = new Date(t);
                renderer.addXTextLabel(t, String.format("%d/%d", date.getMonth()+1, date.getDate()));
            }
        } else {
            Date date = new Date();
            // With one or no history row, a single label with today's date is placed at x 0.
            renderer.addXTextLabel(time, String.format("%d/%d", date.getMonth() + 1, date.getDate()));
        }
        renderer.setPanEnabled(true, false);
        renderer.setZoomEnabled(true, false);
        renderer.setXLabelsAngle(315);
        // One chart type per dataset series.
        String[] types = mDataset.getSeriesCount() > 1 ? new String[] { "Line", "Line", "Line" } : new String[] { "Line" };
        updateResult();
        return ChartFactory.getCombinedXYChartView(getBaseContext(), mDataset, renderer, types );
    }
    /**
     * Reads dataset series by position (0 rate, 1 holdings, 2 average), so it must run after
     * getChartView has filled mDataset.
     */
    void updateResult()
    {
        String res = "";
        XYSeries s1 = mDataset.getSeriesAt(0);
        res += getText(R.string.currency_max_rate).toString() + String.format("%.4f", s1.getMaxY()) + "    ";
        res += getText(R.string.currency_min_rate).toString() + String.format("%.4f", s1.getMinY()) + "\n";
        if( mDataset.getSeriesCount() > 1 ) {
            XYSeries s2 = mDataset.getSeriesAt(1);
            XYSeries s3 = mDataset.getSeriesAt(2);
            int lastPos = s2.getItemCount()-1;
            int s3Last = s3.getItemCount()-1;
            // Holdings that never rose leave no average.
            if( s3Last >= 0 )
            res += getText(R.string.currency_current_average).toString() + String.format("%.4f", s3.getY(s3Last)) + "\n";
            res += getText(R.string.currency_current_hold).toString() + s2.getY(lastPos) + "    ";
            res += getText(R.string.currency_max_hold).toString() + s2.getMaxY() + "\n";
            // Each register row adds two points and one trailing point is added at now, so
            // (items-1)/2 is the row count. For example, 5 points means 2 exchanges.
            int count = (s2.getItemCount() - 1)/2;
            res += getText(R.string.currency_exchange_count).toString() + count + "    ";
            //average days between exchanges
            double d = count > 0 ? (s2.getMaxX()-s2.getMinX())/count : 0;
            d /= 24*3600;
            d /= 1000;
            res += getText(R.string.currency_average_exchange).toString() + String.format("%.2f", d) + " days\n";
            //get new P/L
            d = s2.getY(lastPos);
            d *= getYfromSeries( s1, s2.getX(lastPos));
            d += getProfitLoss()/10000;
            res += getText(R.string.currency_pl).toString() + String.format("%.2f", d) + "\n";
        }
        TextView tv = (TextView)findViewById( R.id.tvResult );
        tv.setText( res );
    }
    /**
     * Sums amount over register rows whose from_account is one of mAccountList, returning the raw
     * stored value. It returns 0 when the list is empty and relies on getCurrencyAmount having run
     * first.
     */
    long getProfitLoss()
    {
        long res = 0;
        if( mAccountList.size() == 0 )
            return res;
        String query = "from_account in (";
        for( int i=0; i < mAccountList.size(); i++ ) {
            query += mAccountList.get(i) + ",";
        }
        query = query.substring(0, query.length()-1);
        query += ")";
        Cursor c = FinanceUtility.myManagedQuery(this, FinanceDatabase.URI_REGISTER,
                new String[]{"*", "sum(amount) pl"}, query, null, null);
        if( c.moveToFirst() ) {
            res = c.getLong( c.getColumnIndex("pl"));
            Log.d(TAG, "sum:"+res);
        }
        return res;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button opens the calculator dialog instead of navigating up. Every item is
            // reported as handled.
            case android.R.id.home:
                CalculatorDialog dialog = new CalculatorDialog( this );
                dialog.show();
                break;
        }
        return true;
    }
}
