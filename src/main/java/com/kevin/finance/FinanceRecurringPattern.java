/*
 * Edits the schedule of a recurring entry, using two ContentValues passed in the launching Intent:
 * "content" holds the record-level keys (type, end rule, start/next/end times, count, auto and
 * remind flags), and "pattern" holds the fields of the chosen daily, weekly, monthly or yearly
 * rule. onCreate binds the views and listeners, and onResume calls loadContent, which copies both
 * maps into the tabs and controls. The OK button runs savePattern, which writes the current tab's
 * fields into the pattern map. It then works out time_next and time_end by calling
 * FinanceUtility.calculateNextTime repeatedly and returns both maps as the Activity result. The
 * ordering depends on onCreate having bound every view and both maps before onResume runs.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Date;

public class FinanceRecurringPattern extends Activity {

    private final static String TAG = "FinanceRecurringPattern";
    public final static String SYMBOL_NO_END = "-";

    private TabHost mTabHost;

    private CheckBox mCbAuto;
    private CheckBox mCbRemindMe;
    private TimePicker mTimePicker;

    private EditText mEtWeekEveryNWeek;
    private FinanceDatePickerTextView mEtStartDate;
    
    private EditText mEtRepeatCount;
    private FinanceDatePickerTextView mEtEndDate;
    
    private long mId;

    private RadioButton mRbEndAfter;
    private RadioButton mRbEndOn;
    private RadioButton mRbEndNo;

    /**
     * Seven day-of-week boxes; index i matches bit i of the stored week_bitmap in loadWeekly and
     * saveWeekly.
     */
    private CheckBox mCbWeekDays[];

    /**
     * Index of the recurrence tab (0 daily, 1 weekly, 2 monthly, 3 yearly), read from the low bits
     * of recurring_type in loadContent.
     */
    private int mRecurringType;
    
    private RadioButton mRbDay0;
    private RadioButton mRbDay1;
    private EditText mEtDayEveryNDay;
    
    private Spinner mSpinnerMonDay;
    private Spinner mSpinnerMonWeekN;
    private Spinner mSpinnerMonWeekDay;
    private RadioButton mRbMonth0;
    private RadioButton mRbMonth1;
    private EditText mEtEveryMonth0;
    private EditText mEtEveryMonth1;

    private Spinner mSpinnerYearMonth0;
    private Spinner mSpinnerYearDay;
    private Spinner mSpinnerYearMonth1;
    private Spinner mSpinnerYearWeekN;
    private Spinner mSpinnerYearWeekDay;
    private RadioButton mRbYear0;
    private RadioButton mRbYear1;

    private Button mBtnOk;
    private Button mBtnCancel;

    /**
     * Record-level values received as "content"; savePattern changes them in place and sends them
     * back under "result".
     */
    protected ContentValues mCv;
    /**
     * Rule-specific values received as "pattern"; the per-tab save methods fill them in and they
     * are sent back under the same key.
     */
    ContentValues mCvPattern;

    /**
     * Fills a record with default values: daily type, pattern_index -1, end_type 0 (no end), a
     * count of 1, and the current time for both start and end.
     */
    void setInitValue(ContentValues cv) {
        cv.put("time_start", (new Date()).getTime());
        cv.put("recurring_type", 0);
        cv.put("pattern_index", -1L);
        cv.put("end_type", 0);
        cv.put("time_end", (new Date()).getTime());
        cv.put("recurring_count", 1);
    }

    @SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getIntent().getExtras();
        // Theme priority: an explicit "themeId" extra comes first, then the id cached in
        // Finance_androidActivity, and only then one worked out from the saved preferences.
        if (bundle.containsKey("themeId")) {
            setTheme(bundle.getInt("themeId"));
        } else {
            if (Finance_androidActivity.mThemeId != 0) {
                setTheme(Finance_androidActivity.mThemeId);
            } else {
                SharedPreferences settings = this.getSharedPreferences(
                        "FinanceAccountView",
                        Activity.MODE_PRIVATE);

                FinanceUtility.setContext(this);
                // Theme and font size default to 0 and 1 when the preferences have never been
                // saved.
                int themeId = FinanceUtility.getThemeId(
                        settings.getInt("Options-theme", FinanceUtility.THEME_WHITE),
                        settings.getInt("Options-font size",
                                FinanceUtility.FONT_NORMAL));
                setTheme(themeId);
                // Caches the computed id in the shared static field so later screens skip the
                // preference lookup.
                Finance_androidActivity.mThemeId = themeId;
            }
        }
        setContentView(R.layout.recurring_pattern_layout);

        // The action bar exists only from API 11, and only a top-level Activity (one with no
        // parent) gets its own bar; Home is then handled in onOptionsItemSelected.
        if (Build.VERSION.SDK_INT >= 11 && this.getParent() == null) {
				android.app.ActionBar ab = this.getActionBar();
	        	ab.setDisplayShowTitleEnabled(false);
	        	ab.setDisplayHomeAsUpEnabled(true);
        	}
        
        mCv = bundle.getParcelable("content");
        // Without a record that has an _id, none of the views or listeners are bound and only an
        // error is logged.
        if (mCv != null && mCv.containsKey("_id")) {
            mId = mCv.getAsLong("_id");
                                    
            // The pattern map is read only in this branch; every load and save method dereferences
            // it without a null check.
            mCvPattern = bundle.getParcelable("pattern");

            Log.d(TAG, "id:" + mId);

            mTabHost = (TabHost) findViewById(android.R.id.tabhost);
            mTabHost.setup();

            if (mTabHost == null) {
                Log.e(TAG, "mTabHost == null!");
                return;
            }

            mCbAuto = (CheckBox) findViewById(R.id.checkBox8);
            mCbRemindMe = (CheckBox) findViewById(R.id.checkBox9);
            mTimePicker = (TimePicker) findViewById(R.id.timePicker1);

            mCbWeekDays = new CheckBox[7];
            mCbWeekDays[0] = (CheckBox) findViewById(R.id.checkBox1);
            mCbWeekDays[1] = (CheckBox) findViewById(R.id.checkBox2);
            mCbWeekDays[2] = (CheckBox) findViewById(R.id.checkBox3);
            mCbWeekDays[3] = (CheckBox) findViewById(R.id.checkBox4);
            mCbWeekDays[4] = (CheckBox) findViewById(R.id.checkBox5);
            mCbWeekDays[5] = (CheckBox) findViewById(R.id.checkBox6);
            mCbWeekDays[6] = (CheckBox) findViewById(R.id.checkBox7);

            // Tab order must stay daily, weekly, monthly, yearly, because savePattern stores
            // getCurrentTab() as recurring_type and loadContent selects the tab from that stored
            // value.
            mTabHost.addTab(mTabHost.newTabSpec("tab_daily")
                    .setIndicator(getText(R.string.daily)).setContent(R.id.tab1));
            mTabHost.addTab(mTabHost.newTabSpec("tab_weekly")
                    .setIndicator(getText(R.string.weekly)).setContent(R.id.tab2));
            mTabHost.addTab(mTabHost.newTabSpec("tab_monthly")
                    .setIndicator(getText(R.string.monthly)).setContent(R.id.tab3));
            mTabHost.addTab(mTabHost.newTabSpec("tab_yearly")
                    .setIndicator(getText(R.string.yearly)).setContent(R.id.tab4));
            mTabHost.setCurrentTab(0);

            mEtStartDate = (FinanceDatePickerTextView) findViewById(R.id.editText7);
            mEtWeekEveryNWeek = (EditText) findViewById(R.id.editText4);
            mEtRepeatCount = (EditText) findViewById(R.id.editText2);
            mEtEndDate = (FinanceDatePickerTextView) findViewById(R.id.editText3);

            mRbEndAfter = (RadioButton) findViewById(R.id.radioEnd0);
            mRbEndOn = (RadioButton) findViewById(R.id.radioEnd1);
            mRbEndNo = (RadioButton) findViewById(R.id.radioEnd2);

            mRbDay0 = (RadioButton) findViewById(R.id.radioDay0);
            mRbDay1 = (RadioButton) findViewById(R.id.radioDay1);

            mRbMonth0 = (RadioButton) findViewById(R.id.radioMonth0);
            mRbMonth1 = (RadioButton) findViewById(R.id.radioMonth1);

            mRbYear0 = (RadioButton) findViewById(R.id.radioYear0);
            mRbYear1 = (RadioButton) findViewById(R.id.radioYear1);

            mEtDayEveryNDay = (EditText) findViewById(R.id.editText1);

            mBtnOk = (Button) findViewById(R.id.button1);
            mBtnCancel = (Button) findViewById(R.id.button2);

            mEtEveryMonth0 = (EditText) findViewById(R.id.editText6);
            mEtEveryMonth1 = (EditText) findViewById(R.id.EditText01);

            mSpinnerMonWeekN = (Spinner) findViewById(R.id.spinnerMonth1);
            mSpinnerMonWeekDay = (Spinner) findViewById(R.id.spinnerMonth2);
            mSpinnerMonDay = (Spinner) findViewById(R.id.spinner1);

            mSpinnerYearWeekN = (Spinner) findViewById(R.id.spinner5);
            mSpinnerYearWeekDay = (Spinner) findViewById(R.id.spinner6);
            mSpinnerYearMonth1 = (Spinner) findViewById(R.id.spinner7);
            mSpinnerYearMonth0 = (Spinner) findViewById(R.id.spinner4);
            mSpinnerYearDay = (Spinner) findViewById(R.id.spinner3);

            // A fresh listener per button, but all share one class that makes the buttons in each
            // group exclusive by hand.
            mRbEndAfter.setOnCheckedChangeListener(new RadioChangeListener());
            mRbEndOn.setOnCheckedChangeListener(new RadioChangeListener());
            mRbEndNo.setOnCheckedChangeListener(new RadioChangeListener());

            mRbDay0.setOnCheckedChangeListener(new RadioChangeListener());
            mRbDay1.setOnCheckedChangeListener(new RadioChangeListener());

            mRbMonth0.setOnCheckedChangeListener(new RadioChangeListener());
            mRbMonth1.setOnCheckedChangeListener(new RadioChangeListener());

            mRbYear0.setOnCheckedChangeListener(new RadioChangeListener());
            mRbYear1.setOnCheckedChangeListener(new RadioChangeListener());

            // Placeholder dates; loadContent in onResume replaces them with stored time_next and
            // time_end when present.
            mEtStartDate.setDateTime((new Date()).getTime());
            mEtEndDate.setDateTime((new Date()).getTime());

            mBtnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The screen stays open when validation fails, so the error marks set on the
                    // fields remain visible.
                    if (savePattern() == true)
                        finish();
                }
            });

            mBtnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel returns no Intent, so the caller gets neither map back.
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });

            mCbRemindMe
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                boolean isChecked) {
                            if (isChecked == true) {
                                mTimePicker.setVisibility(Spinner.VISIBLE);
                                // s_w3 holds the reminder as minutes after midnight; for example
                                // 870 gives hour 870/60 = 14 and minute 870%60 = 30.
                                if (mCv.containsKey("s_w3")) {
                                    int time = mCv
                                            .getAsInteger("s_w3");
                                    mTimePicker.setCurrentHour(time / 60);
                                    mTimePicker.setCurrentMinute(time % 60);
                                }
                            } else {
                                mTimePicker.setVisibility(Spinner.GONE);
                            }
                        }
                    });

        } else {
            Log.e(TAG, "mCv is empty!");
        }

    }

    void showToast(String s) {
        Toast t = Toast.makeText(this, s, Toast.LENGTH_SHORT);
        t.show();
    }

    void showToast(int resId) {
        Toast t = Toast.makeText(this, this.getText(resId).toString(),
                Toast.LENGTH_SHORT);
        t.show();
    }

    /**
     * Validates the form and fills both maps, returning true only when every check passes, in
     * which case RESULT_OK is set with both maps. Rule fields go in first, then end type, auto and
     * remind flags, and the repeat count; the times are computed only after those steps succeed.
     */
    boolean savePattern() {
        boolean result = false;
        int tab = mTabHost.getCurrentTab();

        // Written before any validation, so mCv keeps the new type even when this method later
        // returns false.
        mCv.put("recurring_type", tab);

        switch (tab) {
        case 0:
            result = saveDaily(mCvPattern);
            break;
        case 1:
            result = saveWeekly(mCvPattern);
            break;
        case 2:
            result = saveMonthly(mCvPattern);
            break;
        case 3:
            result = saveYearly(mCvPattern);
            break;
        }

        // End-type codes: 0 no end, 1 end on a date, 2 end after a count; 2 is the fallback when
        // neither of the other two buttons is checked.
        int end_type = 2;
        if (mRbEndOn.isChecked() == true) {
            end_type = 1;
        } else if (mRbEndNo.isChecked() == true)
            end_type = 0;
        mCv.put("end_type", end_type);

        if (mCbAuto.isChecked() == true) {
            // accomplish automatically
            mCv.put("automatic", 1);
        } else {
            // need user's selection
            mCv.put("automatic", 0);
        }

        if (mCbRemindMe.isChecked() == true) {
            mCv.put("remind", 1);
            // Stores the reminder as minutes after midnight; 14:30 becomes 14 * 60 + 30 = 870.
            mCv.put("s_w3",
                    mTimePicker.getCurrentHour() * 60
                            + mTimePicker.getCurrentMinute());
        } else
            mCv.put("remind", 0);

        int recurringCount = 0;
        // decide end type
        if (mRbEndAfter.isChecked() == true) {
            // get repeat count
            try {
                // Integer.valueOf throws on empty or non-numeric text, which is caught here and
                // shown as a field error.
                recurringCount = Integer
                        .valueOf(mEtRepeatCount.getText().toString());
                mCv.put("recurring_count",
                        recurringCount);
            } catch (Exception e) {
                mEtRepeatCount.setError(FinanceUtility
                        .getErrorStr(getText(R.string.input_number)));
                result = false;
            }
        }

        // Returns when the tab's save method or the count parsing failed. Keys already written
        // stay in both maps, but no result is set.
        if (result == false)
            return result;

        // at last, store time_start and time_end
        mCv.put("time_start",
                mEtStartDate.getDateTime());
        mCv.put("time_end", mEtEndDate.getDateTime());

        // Subtracts one day (24 * 3600 * 1000 = 86,400,000 ms) from the chosen start date, so the
        // next-occurrence search starts the day before it; an every-n-days rule steps n days, so
        // its search starts n days before.
        int daysBack = (tab == 0 && mCvPattern.getAsInteger("type") == 0) ? mCvPattern.getAsInteger("n") : 1;
        long startTime = mEtStartDate.getDateTime() - daysBack * 24 * 3600 * 1000L;

        long nextTime = FinanceUtility.calculateNextTime(tab, startTime,
                mCvPattern);

        Log.d(TAG, "nextTime:" + new Date(nextTime).toString());
        Log.d(TAG, "timeEnd:"
                + new Date(mCv.getAsLong("time_end"))
                        .toString());

        // The next occurrence becomes the first firing time, and the checks below depend on it.
        mCv.put("time_next", nextTime);

        Log.d(TAG, "time_next:" + nextTime);

        // End on a date: the loop counts occurrences from time_next up to time_end. For example,
        // if time_next is on or before time_end and the next step passes it, cnt is 1. If two
        // steps stay within the range and the third passes it, cnt is 3. The cnt <= 1000 test
        // stops the loop at 1001 for far-off end dates.
        if (mRbEndOn.isChecked() == true) {
            long time = mCv.getAsLong("time_next");
            long timeEnd = mCv.getAsLong("time_end");

            // decide the recurring count
            int cnt = 0;
            do {
                time = FinanceUtility.calculateNextTime(tab, time, mCvPattern);
                cnt++;
            } while (cnt <= 1000 && time <= timeEnd);

            mCv.put("recurring_count", cnt);
            // Copies the derived count into the field so the form matches what is saved.
            mEtRepeatCount.setText("" + cnt);
        } else if (mRbEndAfter.isChecked() == true) {
            // calculate the end time
            long time = mCv.getAsLong("time_next");

            if (recurringCount >= 1000) {
                // not supported
            } else {
                // Count n takes n - 1 steps from time_next, so the stored end is the nth
                // occurrence; with a count of 3, two steps are taken.
                for (int i = 1; i < recurringCount; i++) {
                    time = FinanceUtility.calculateNextTime(tab, time,
                            mCvPattern);
                }
            }

            mCv.put("time_end", time);
            Log.d(TAG, "time_end:" + new Date(time).toString());
        } else {
            // no end
            mCv.put("time_end", Long.MAX_VALUE);
        }

        // Rejects a rule whose last allowed time is before its first occurrence, for example an
        // end date earlier than the start.
        if (mCv.getAsLong("time_end") < mCv
                .getAsLong("time_next")) {
            showToast(R.string.end_date_earlier);
            result = false;
        } else {
            Intent intent = new Intent();
            intent.putExtra("result", mCv);
            intent.putExtra("pattern", mCvPattern);

            // A failed tab save, such as weekly with no day chosen, leaves result false, so no
            // result is set even though this branch is reached.
            if (result == true)
                this.setResult(Activity.RESULT_OK, intent);
        }

        return result;
    }

    long getNextTime(long time) {
        long nextTime = 0;
        switch (mTabHost.getCurrentTab()) {
        case 0:
            int n = 1;
            try {
                n = Integer.valueOf(mEtDayEveryNDay.getText().toString());
            } catch (Exception e) {
            }
            boolean weekday = mRbDay1.isChecked();
            nextTime = FinanceUtility.calculateDaily(time, n, weekday);
            break;
        case 1:
            int weekn = 1;
            try {
                weekn = Integer
                        .valueOf(mEtWeekEveryNWeek.getText().toString());
            } catch (Exception e) {
            }
            int bitmap = getCheckBoxWeekBitmap();
            nextTime = FinanceUtility.calculateWeekly(time, weekn, bitmap);

            break;
        case 2: {
            int n0 = 1;
            int n1 = 1;
            try {
                n0 = Integer.valueOf(mEtEveryMonth0.getText().toString());
                n1 = Integer.valueOf(mEtEveryMonth1.getText().toString());
            } catch (Exception e) {
            }

            int date = mSpinnerMonDay.getSelectedItemPosition();
            int nth = mSpinnerMonWeekN.getSelectedItemPosition();
            int wt = mSpinnerMonWeekDay.getSelectedItemPosition();

            nextTime = FinanceUtility.calculateMonthly(time,
                    mRbMonth0.isChecked(), date, n0, nth, wt, n1);
        }
            break;
        case 3: {
            int m1 = mSpinnerYearMonth0.getSelectedItemPosition();
            int m2 = mSpinnerYearMonth1.getSelectedItemPosition();
            int d1 = mSpinnerYearDay.getSelectedItemPosition();
            int nth = mSpinnerYearWeekN.getSelectedItemPosition();
            int wt = mSpinnerYearWeekDay.getSelectedItemPosition();

            nextTime = FinanceUtility.calculateYearly(time,
                    mRbYear0.isChecked(), m1, d1, m2, nth, wt);
        }
            break;
        }
        return nextTime;
    }

    int getCheckBoxWeekBitmap() {
        int bitmap = 0;
        for (int i = 0; i < 7; i++) {
            bitmap |= mCbWeekDays[6 - i].isChecked() ? 1 : 0;
            bitmap = bitmap << 1;
        }

        return bitmap;
    }

    /**
     * Makes each pair or trio of radio buttons exclusive by hand and enables only the inputs that
     * belong to the checked option. Unchecking the other buttons fires this listener again with
     * isChecked false, which matches no branch, so the calls do not loop.
     */
    class RadioChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            // End after a count: only the count field is editable.
            if (buttonView.getId() == mRbEndAfter.getId() && isChecked == true) {
                // set enable
                mEtRepeatCount.setEnabled(true);
                mEtEndDate.setEnabled(false);
                mRbEndOn.setChecked(false);
                mRbEndNo.setChecked(false);
            } else if (buttonView.getId() == mRbEndOn.getId()
                    && isChecked == true) {
                mEtRepeatCount.setEnabled(false);
                mEtEndDate.setEnabled(true);
                mRbEndAfter.setChecked(false);
                mRbEndNo.setChecked(false);
            } else if (buttonView.getId() == mRbEndNo.getId()
                    && isChecked == true) {
                mEtRepeatCount.setEnabled(false);
                mEtEndDate.setEnabled(false);
                mRbEndAfter.setChecked(false);
                mRbEndOn.setChecked(false);
            } else if (buttonView.getId() == mRbDay0.getId()
                    && isChecked == true) {
                mEtDayEveryNDay.setEnabled(true);
                mRbDay1.setChecked(false);
            } else if (buttonView.getId() == mRbDay1.getId()
                    && isChecked == true) {
                mEtDayEveryNDay.setEnabled(false);
                mRbDay0.setChecked(false);

            } else if (buttonView.getId() == mRbMonth0.getId()
                    && isChecked == true) {
                mRbMonth1.setChecked(false);

                mSpinnerMonDay.setEnabled(true);
                mSpinnerMonWeekDay.setEnabled(false);
                mSpinnerMonWeekN.setEnabled(false);

                mEtEveryMonth0.setEnabled(true);
                mEtEveryMonth1.setEnabled(false);
            } else if (buttonView.getId() == mRbMonth1.getId()
                    && isChecked == true) {
                mRbMonth0.setChecked(false);

                mSpinnerMonDay.setEnabled(false);

                mSpinnerMonWeekDay.setEnabled(true);
                mSpinnerMonWeekN.setEnabled(true);

                mEtEveryMonth0.setEnabled(false);
                mEtEveryMonth1.setEnabled(true);
            } else if (buttonView.getId() == mRbYear0.getId()
                    && isChecked == true) {
                mRbYear1.setChecked(false);

                mSpinnerYearWeekN.setEnabled(false);
                mSpinnerYearWeekDay.setEnabled(false);

                mSpinnerYearMonth0.setEnabled(true);
                mSpinnerYearMonth1.setEnabled(false);
                mSpinnerYearDay.setEnabled(true);
            } else if (buttonView.getId() == mRbYear1.getId()
                    && isChecked == true) {
                mRbYear0.setChecked(false);

                mSpinnerYearWeekN.setEnabled(true);
                mSpinnerYearWeekDay.setEnabled(true);

                mSpinnerYearMonth0.setEnabled(false);
                mSpinnerYearMonth1.setEnabled(true);
                mSpinnerYearDay.setEnabled(false);
            }
        }
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Reloads the form from mCv and mCvPattern every time the screen resumes, which means any
     * unsaved edits are replaced by the stored values.
     */
    public void onResume() {
        super.onResume();

        loadContent();
    }

    /**
     * Needs both "type" and "n"; type 0 selects every-N-days, and any other value selects the
     * second daily option.
     */
    private void loadDaily(long id) {
        if (mCvPattern.containsKey("type")
                && mCvPattern.containsKey("n")) {
            int type = mCvPattern.getAsInteger("type");

            if (type == 0) {
                mRbDay0.setChecked(true);
            } else {
                mRbDay1.setChecked(true);
            }
            mEtDayEveryNDay.setText(""
                    + mCvPattern.getAsInteger("n"));
        } else {
            Log.e(TAG, "mCursorPattern is null!");
        }
    }

    /**
     * Type 0 stores the parsed N; the second option stores type 1 with n fixed at 0. Returns false
     * and marks the field when N is not an integer.
     */
    private boolean saveDaily(ContentValues cv) {
        boolean result = true;

        int type = 0;

        if (mRbDay0.isChecked() == true) {
            type = 0;
            try {
                cv.put(
                        "n",
                        Integer.valueOf(mEtDayEveryNDay.getText().toString()));
            } catch (Exception e) {
                mEtDayEveryNDay.setError(FinanceUtility.getErrorStr(getText(R.string.input_number)));
                result = false;
                Log.e(TAG, "Not an integer!");
                return result;
            }
        } else {
            cv.put("n", 0);
            type = 1;
        }

        cv.put("type", type);

        return result;
    }

    /**
     * Sets box i when bit i of week_bitmap is 1; a bitmap of 5 (binary 101) checks boxes 0 and 2.
     */
    private void loadWeekly(long id) {
        if (mCvPattern.containsKey("n")
                && mCvPattern.containsKey("week_bitmap")) {
            int n = mCvPattern.getAsInteger("n");
            mEtWeekEveryNWeek.setText("" + n);

            int bitmap = mCvPattern.getAsInteger("week_bitmap");
            int i = 0;

            for (i = 0; i < 7; i++) {
                if (((bitmap >> i) & 1) == 1) {
                    mCbWeekDays[i].setChecked(true);
                } else {
                    mCbWeekDays[i].setChecked(false);
                }
            }
        } else {
            Log.e(TAG, "mCursorPattern is null!");
        }
    }

    /**
     * Stores N weeks and the day bitmap; fails on a non-integer N or when no day is checked.
     */
    private boolean saveWeekly(ContentValues cv) {
        boolean result = true;

        try {
            cv.put(
                    "n",
                    Integer.valueOf(mEtWeekEveryNWeek.getText().toString()));
        } catch (Exception e) {
            mEtWeekEveryNWeek.setError(FinanceUtility.getErrorStr(getText(R.string.input_number)));
            result = false;
            Log.e(TAG, "Not a legal integer!");
            return result;
        }

        int bitmap = 0;
        // Sets bit i for each checked box i; checking boxes 0 and 2 gives 1 + 4 = 5.
        for (int i = 0; i < 7; i++) {
            if (mCbWeekDays[i].isChecked()) {
                bitmap |= (1 << i);
            }
        }

        // An empty bitmap is rejected with a toast, and week_bitmap is left unchanged in the map.
        if (bitmap == 0) {
            result = false;
            Toast toast = Toast.makeText(this, R.string.no_set_weekday,
                    Toast.LENGTH_SHORT);
            toast.show();
        } else {
            cv.put("week_bitmap", bitmap);
        }

        return result;
    }

    /**
     * Type 1 selects the day-of-month form, but only when date_n_month is also present; any other
     * case falls back to the nth-weekday form.
     */
    private void loadMonthly(long id) {
        if (mCvPattern.containsKey("type")) {
            int type = mCvPattern.getAsInteger("type");
            if (type == 1
                    && mCvPattern.containsKey("date_n_month")) {
                mRbMonth0.setChecked(true);

                if (mCvPattern.containsKey("date_of_month")) {
                    mSpinnerMonDay
                            .setSelection(mCvPattern
                                    .getAsInteger("date_of_month"));
                }
                if (mCvPattern.containsKey("date_n_month")) {
                    mEtEveryMonth0.setText(""
                            + mCvPattern
                                    .getAsInteger("date_n_month"));
                }
            } else {
                mRbMonth1.setChecked(true);
                if (mCvPattern.containsKey("nth_week")) {
                    mSpinnerMonWeekN
                            .setSelection(mCvPattern
                                    .getAsInteger("nth_week"));
                }
                if (mCvPattern.containsKey("day_of_week")) {
                    mSpinnerMonWeekDay
                            .setSelection(mCvPattern
                                    .getAsInteger("day_of_week"));
                }
                if (mCvPattern.containsKey("week_n_month")) {
                    mEtEveryMonth1.setText(""
                            + mCvPattern
                                    .getAsInteger("week_n_month"));
                }
            }
        } else {
            Log.e(TAG, "mCursorPattern is null!");
        }
    }

    /**
     * Type 1 is the day-of-month form and type 0 the nth-weekday form. All three spinner positions
     * are stored whichever form is active.
     */
    private boolean saveMonthly(ContentValues cv) {
        boolean result = true;

        cv.put("date_of_month", mSpinnerMonDay.getSelectedItemPosition());
        cv.put("nth_week", mSpinnerMonWeekN.getSelectedItemPosition());
        cv.put("day_of_week", mSpinnerMonWeekDay.getSelectedItemPosition());

        try {
            int n;
            // The same N goes into both date_n_month and week_n_month, so switching forms later
            // still finds an interval.
            if (mRbMonth0.isChecked()) {
                cv.put("type", 1);
                n = Integer.valueOf(mEtEveryMonth0.getText().toString());
                cv.put("date_n_month", n);
                cv.put("week_n_month", n);
            } else {
                cv.put("type", 0);
                n = Integer.valueOf(mEtEveryMonth1.getText().toString());
                cv.put("week_n_month", n);
                cv.put("date_n_month", n);
            }
        } catch (Exception e) {
            // Marks the interval field of whichever form is active, since only that one was
            // parsed.
            if (mRbMonth0.isChecked()) {
                mEtEveryMonth0.setError(FinanceUtility.getErrorStr(getText(R.string.input_number)));
            } else {
                mEtEveryMonth1.setError(FinanceUtility.getErrorStr(getText(R.string.input_number)));
            }
            Log.e(TAG, "illegal integer!");
            result = false;
        }
        return result;
    }

    /**
     * Type 1 selects the month-and-day form and any other value the nth-weekday form; stored
     * months are 1-based, so 1 is subtracted to get the spinner position.
     */
    private void loadYearly(long id) {
        if (mCvPattern.containsKey("type")) {
            int type = mCvPattern.getAsInteger("type");

            if (type == 1) {
                mRbYear0.setChecked(true);

                if (mCvPattern.containsKey("month")) {
                    mSpinnerYearMonth0
                            .setSelection(mCvPattern
                                    .getAsInteger("month") - 1);
                }

                if (mCvPattern.containsKey("date_of_month")) {
                    mSpinnerYearDay.setSelection(mCvPattern
                            .getAsInteger("date_of_month"));
                }

            } else {
                mRbYear1.setChecked(true);

                if (mCvPattern.containsKey("nth_week")) {
                    mSpinnerYearWeekN
                            .setSelection(mCvPattern
                                    .getAsInteger("nth_week"));
                }
                if (mCvPattern.containsKey("day_of_week")) {
                    mSpinnerYearWeekDay
                            .setSelection(mCvPattern
                                    .getAsInteger("day_of_week"));
                }
                if (mCvPattern.containsKey("week_month")) {
                    mSpinnerYearMonth1
                            .setSelection(mCvPattern
                                    .getAsInteger("week_month") - 1);
                }
            }
        } else {
            Log.e(TAG, "mCursorPattern is null!");
        }
    }

    /**
     * Never fails, because every value comes from a spinner; all fields are stored whatever the
     * chosen form.
     */
    private boolean saveYearly(ContentValues cv) {
        boolean result = true;

        if (mRbYear0.isChecked()) {
            cv.put("type", 1);
        } else {
            cv.put("type", 0);
        }
        Log.d(TAG, "yearly type:" + cv.getAsInteger("type"));
        // Months are stored 1-based (spinner position + 1), which loadYearly reverses; day and
        // week values stay as raw spinner positions.
        cv.put("month", mSpinnerYearMonth0.getSelectedItemPosition()+ 1);
        cv.put("date_of_month", mSpinnerYearDay.getSelectedItemPosition());
        cv.put("nth_week", mSpinnerYearWeekN.getSelectedItemPosition());
        cv.put("day_of_week", mSpinnerYearWeekDay.getSelectedItemPosition());
        cv.put("week_month", mSpinnerYearMonth1.getSelectedItemPosition() + 1);
        return result;
    }

    private void loadContent() {

        long id = -1;

        if (mCv.containsKey("recurring_type")) {
        	// Only the low four bits pick the tab; a stored 0x12 selects tab 2.
        	mRecurringType = mCv.getAsInteger("recurring_type") & 0xf;
        } else {
        	mRecurringType = 0;
        }
        
        mTabHost.setCurrentTab(mRecurringType);

        if (mCv.containsKey("pattern_index")) {
            id = mCv.getAsLong("pattern_index");
        }

        switch (mRecurringType) {
        case 0: {
            loadDaily(id);
        }
            break;
        case 1: {
            loadWeekly(id);
        }
            break;
        case 2: {
            loadMonthly(id);
        }
            break;
        case 3: {
            loadYearly(id);
        }
            break;
        // An unknown type returns before the end, date, count and flag controls are filled.
        default:
            Log.e(TAG, "Error type of recurring:" + mRecurringType);
            return;
        }

        int endType = 0;
        if (mCv.containsKey("end_type")) {
            endType = mCv.getAsInteger("end_type");
        }

        // Same codes savePattern writes: 0 no end, 1 on a date, 2 after a count; anything else
        // shows no end.
        switch (endType) {
        case 0: {
            mRbEndNo.setChecked(true);
        }
            break;
        case 1: {
            mRbEndOn.setChecked(true);
        }
            break;
        case 2: {
            mRbEndAfter.setChecked(true);
        }
            break;
        default:
            mRbEndNo.setChecked(true);
        }
        // The start field shows the stored next occurrence, not the original start, so reopening
        // starts from the upcoming date.
        if (this.mCv.containsKey("time_next")) {
            this.mEtStartDate.setDateTime(mCv
                    .getAsLong("time_next"));
        } else {
            this.mEtStartDate.setDateTime((new Date().getTime()));
        }

        if (this.mCv.containsKey("time_end")) {
            long ti = mCv.getAsLong("time_end");
            this.mEtEndDate.setDateTime(mCv
                    .getAsLong("time_end"));
        } else {
            this.mEtEndDate.setDateTime((new Date().getTime()));
        }

        // Missing count defaults to 1, matching the default in setInitValue.
        if (mCv.containsKey("recurring_count")) {
            mEtRepeatCount.setText(""
                    + mCv.getAsInteger("recurring_count"));
        } else {
            mEtRepeatCount.setText("1");
        }

        if (mCv.containsKey("automatic")
                && mCv.getAsInteger("automatic") == 1) {
            mCbAuto.setChecked(true);
        } else {
            mCbAuto.setChecked(false);
        }

        // Checking the box fires its listener, which shows the time picker and restores the time
        // from s_w3.
        if (mCv.containsKey("remind")
                && mCv.getAsInteger("remind") == 1) {
            mCbRemindMe.setChecked(true);
        } else {
            mCbRemindMe.setChecked(false);
        }

    }

    /**
     * The Home button opens a calculator dialog instead of going up, and every item is reported as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();

        switch (itemId) {
        case android.R.id.home: {
            CalculatorDialog cd = new CalculatorDialog(this);
            cd.show();
        }
            break;
        }
        return true;
    }

}
