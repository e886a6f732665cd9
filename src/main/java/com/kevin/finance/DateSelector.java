/*
 * Compound view that holds a from/to date range, shown in two read-only edit texts. The user
 * changes the range either by picking one date in a DatePickerDialog or by choosing a preset from
 * a list dialog. The range is kept in mStartTime and mEndTime as epoch milliseconds. Every change
 * path rewrites the texts and, if a Handler was given to setHandler, sends it MSG_DATE_PICKED so
 * the owner can reread getStart and getEnd. mQuickSelPos records the preset in use, and a manual
 * pick resets it to -1.
 */
package com.kevin.finance;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Date;

public class DateSelector extends FrameLayout
{
    static final String TAG = "DateSelector";
    /**
     * The message code sent to the owner's Handler is the layout resource id, so receivers must
     * compare against this constant rather than a literal value.
     */
    public static final int MSG_DATE_PICKED = R.layout.date_selector;
    /**
     * Holds the index of the last preset applied by setQuickSelect; it is -1 at first and again
     * after a date is picked in either picker.
     */
    private int mQuickSelPos = -1;
    long mEndTime;
    protected long mStartTime;
    Handler mHandler = null;
    private EditText mEditFrom;
    private EditText mEditTo;
    private ImageView mImageView;
    private Context mCtx;
    /**
     * Applies a picked start date; if the new start is on or after the end, the end is pulled up
     * to it so the range never inverts.
     */
    class FromDatePickerListener implements DatePickerDialog.OnDateSetListener
    {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth)
        {
            // Date takes years since 1900 and a zero-based month, and DatePicker's month is also
            // zero-based, so only the year is offset; the result is local midnight of the chosen
            // day.
            long t = new Date(year-1900, monthOfYear, dayOfMonth).getTime();
            
            // Picking the date already stored changes nothing and sends no message.
            if (mStartTime != t)
            {
                mQuickSelPos = -1;
                mStartTime = t;
                if (mStartTime >= mEndTime)
                {
                    mEndTime = mStartTime;
                    mEditTo.setText(FinanceUtility.longToDateString(mEndTime));
                }
                mEditFrom.setText(FinanceUtility.longToDateString(mStartTime));
                if (mHandler != null)
                    mHandler.sendEmptyMessage(MSG_DATE_PICKED);
            }
        }
    }
    /**
     * Mirror of the start listener: an end on or before the start drags the start down to it.
     */
    class ToDatePickerListener implements DatePickerDialog.OnDateSetListener
    {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth)
        {
            long t = new Date(year-1900, monthOfYear, dayOfMonth).getTime();
            if (mEndTime != t)
            {
                mQuickSelPos = -1;
                mEndTime = t;
                if (mStartTime >= mEndTime)
                {
                    mStartTime = mEndTime;
                    mEditFrom.setText(FinanceUtility.longToDateString(mStartTime));
                }
                mEditTo.setText(FinanceUtility.longToDateString(mEndTime));
                if (mHandler != null)
                    mHandler.sendEmptyMessage(MSG_DATE_PICKED);
            }
        }
    }
    public DateSelector(Context context)
    {
        this(context, null);
    }

    public DateSelector(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Both bounds start at the current instant, so the range is empty until one of them is
        // chosen.
        mEndTime = (new Date()).getTime();
        mStartTime = mEndTime;

        mCtx = context;
        LayoutInflater factory = (LayoutInflater) context
                .getSystemService("layout_inflater");
        factory.inflate(R.layout.date_selector, this, true);
        mEditFrom = (EditText) findViewById(R.id.date_from);
        mEditTo = (EditText) findViewById(R.id.date_to);
        // The edit texts are not focusable, so a tap reaches the click listener and opens a picker
        // instead of the soft keyboard.
        mEditFrom.setFocusable(false);
        mEditTo.setFocusable(false);
        mImageView = (ImageView)findViewById(R.id.imageView1);
        
        mEditFrom.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // The dialog opens on the stored start; adding 1900 to getYear undoes the offset
                // that the pickers subtract.
                Date d = new Date(mStartTime);
                DatePickerDialog dlg = new DatePickerDialog(mCtx, new FromDatePickerListener(),
                        d.getYear() + 1900, d.getMonth(), d.getDate());
                dlg.show();
            }
        });
        
        mEditTo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                Date d = new Date(mEndTime);
                DatePickerDialog dlg = new DatePickerDialog(mCtx, new ToDatePickerListener(),
                        d.getYear() + 1900, d.getMonth(), d.getDate());
                dlg.show();
            }
        });
        
        // The image opens the list of preset ranges.
        mImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                showTimeSelectorDailog();
            }
        });    
    }

    public void setHandler(Handler handler)
    {
        mHandler = handler;
    }
    public long getStart()
    {
        return mStartTime;
    }
    public long getEnd()
    {
        // Unlike getStart, the stored end is passed through FinanceUtility.getNDayEnd with offset
        // 0 before it is returned.
        return FinanceUtility.getNDayEnd(mEndTime, 0);
    }
    /**
     * Sets only the start and its text: the end is not adjusted, mQuickSelPos is kept and no
     * message is sent; setEnd behaves the same for the end.
     */
    public void setStart(final long time)
    {
        mStartTime = time;
        mEditFrom.setText(FinanceUtility.longToDateString(time));
    }
    public void setEnd(final long time)
    {
        mEndTime = time;
        mEditTo.setText(FinanceUtility.longToDateString(time));
    }
    
    private void showTimeSelectorDailog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
        builder.setTitle(mCtx.getText(R.string.time_selector));
        // The tapped position in this array is passed straight to setQuickSelect, so the array's
        // order must match that method's cases 0 to 8.
        String [] items = getResources().getStringArray(R.array.time_selector);
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                setQuickSelect(which);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
    public int getQuickSelectPos(){ return mQuickSelPos; }
    public void setQuickSelect(int which)
    {
        // Any position outside 0..8 is ignored, leaving the range and mQuickSelPos unchanged.
        if (which < 0 || which > 8)
            return;
        Log.d(TAG, "Position select at:" + which);
        mQuickSelPos = which;
        switch(which)
        {
        // Cases 0 to 2 call the month, quarter and year helpers with offset 0 on the current time;
        // cases 3 to 5 call the same helpers with offset -1.
        case 0:
            mStartTime = FinanceUtility.getNMonthStart((new Date()).getTime(), 0);
            mEndTime = FinanceUtility.getNMonthEnd((new Date()).getTime(), 0);
            break;
        case 1:
            mStartTime = FinanceUtility.getNQuarterStart((new Date()).getTime(), 0);
            mEndTime = FinanceUtility.getNQuarterEnd((new Date()).getTime(), 0);
            break;
        case 2:
            mStartTime = FinanceUtility.getNYearStart((new Date()).getTime(), 0);
            mEndTime = FinanceUtility.getNYearEnd((new Date()).getTime(), 0);
            break;
        case 3:
            mStartTime = FinanceUtility.getNMonthStart((new Date()).getTime(), -1);
            mEndTime = FinanceUtility.getNMonthEnd((new Date()).getTime(), -1);
            break;
        case 4:
            mStartTime = FinanceUtility.getNQuarterStart((new Date()).getTime(), -1);
            mEndTime = FinanceUtility.getNQuarterEnd((new Date()).getTime(), -1);
            break;
        case 5:
            mStartTime = FinanceUtility.getNYearStart((new Date()).getTime(), -1);
            mEndTime = FinanceUtility.getNYearEnd((new Date()).getTime(), -1);
            break;
        // Cases 6 and 7 move relative to the current start rather than to today; the old start is
        // kept in tmp because mStartTime is overwritten before the end is computed, so both bounds
        // come from the same point.
        case 6:
            {
                long tmp = mStartTime;
                mStartTime = FinanceUtility.getNMonthStart(tmp, 1);
                mEndTime = FinanceUtility.getNMonthEnd(tmp, 1);
                break;
            }
        case 7:
            {
                long tmp = mStartTime;
                mStartTime = FinanceUtility.getNMonthStart(tmp, -1);
                mEndTime = FinanceUtility.getNMonthEnd(tmp, -1);
                break;
            }

        case 8:
            // The aggregate projection returns one row with the earliest and latest register
            // times; if it yields no row or null times (no register rows), the old range stays.
            Cursor c = mCtx.getContentResolver().query(FinanceDatabase.URI_REGISTER,
                                               new String[]{"min(time), max(time)"}, null, null, null);
            if (c.moveToFirst() && !c.isNull(0))
            {
                mStartTime = c.getLong(0);
                mEndTime = c.getLong(1);
            }
            c.close();
            break;
        default:
            Log.e(TAG, which + " is not handling!!");
            return;
        }
        
        // Every handled case, including case 8 when the query gives no times, rewrites both texts
        // and notifies the handler.
        mEditFrom.setText(FinanceUtility.longToDateString(mStartTime));
        mEditTo.setText(FinanceUtility.longToDateString(mEndTime));
        if (mHandler != null)
            mHandler.sendEmptyMessage(MSG_DATE_PICKED);
    }
    @Override
    public void setEnabled (boolean enable)
    {
        super.setEnabled(enable);
        mEditFrom.setEnabled(enable);
        mEditTo.setEnabled(enable);
        // The second image is looked up on each call instead of being kept in a field.
        ImageView iv = (ImageView)findViewById(R.id.imageView3);
        iv.setEnabled(enable);
        mImageView.setEnabled(enable);
    }
    public String getStartString()
    {
        // Date.toString uses the default time zone and its own fixed format, not longToDateString.
        return (new Date(mStartTime)).toString();
    }
    public String getEndString()
    {
        return (new Date(mEndTime)).toString();
    }
}
