/*
 * Wraps an EditText together with an in-app numeric KeyboardView inflated from a layout. When the
 * app keyboard setting is on, the system keyboard is suppressed, and tapping or focusing the field
 * slides the calculator keyboard in, while tapping again or losing focus slides it out. Key
 * presses go to FinanceCalculatorKeyListener, which is given the EditText and the keyboard view.
 * The getters and setters convert between the field text and long or double amounts through
 * FinanceUtility.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.Keyboard.Key;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.text.DecimalFormatSymbols;
import java.util.List;

public class FinanceKeyboardEditText extends FrameLayout {
    static final String TAG = "FinanceKeyboardEditText";
    EditText mEditText;
    KeyboardView mKeyboardView;
    Keyboard mNumberKeyboard;
    
    /**
     * The cached amounts are refreshed only by the get and set methods, not while the user types.
     */
    long mLongAmount = 0;
    double mDoubleAmount = 0;
    boolean mClicked = false;
    Context mCtx = null;
    private static final int ANIMATION_DURATION = 300;
    
    @SuppressLint("NewApi")
    public FinanceKeyboardEditText(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs,defStyle);
        mCtx = context;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.keyboard_edit_text, this,true);
        mEditText = (EditText)findViewById(R.id.clearableEdit1);
        // With the app keyboard on, the system keyboard should not appear. Otherwise the field
        // uses the system numeric keyboard with decimals.
        if(FinanceUtility.getUseAppKeyboard()){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                 mEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
                 mEditText.setTextIsSelectable(true);
            } else {
                 // no input type on older platforms
                 mEditText.setInputType(InputType.TYPE_NULL);
            }
        }else{
            mEditText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL |InputType.TYPE_CLASS_NUMBER);
        }
        mNumberKeyboard = new Keyboard(mCtx, R.layout.keyboard_cal);
        List<Key> keyList = mNumberKeyboard.getKeys();
        // the decimal key shows the locale's separator
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        // Key 17 of keyboard_cal is relabeled, and its code changed, to the default locale's
        // separator, such as "," in locales that use a decimal comma.
        keyList.get(17).label = String.valueOf(dfs.getDecimalSeparator());
        keyList.get(17).codes[0] = dfs.getDecimalSeparator();

        mKeyboardView = (KeyboardView)findViewById(R.id.keyboard_calculator);
        // The listener shares this EditText and keyboard view, so key presses edit the field
        // directly.
        FinanceCalculatorKeyListener myListener = new FinanceCalculatorKeyListener(mEditText,mKeyboardView,mCtx);
        mKeyboardView.setKeyboard(mNumberKeyboard);
        mKeyboardView.setOnKeyboardActionListener(myListener);
        
        mEditText.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // A tap toggles the keyboard: it shows when not visible and hides otherwise.
                if(mKeyboardView.getVisibility()!=View.VISIBLE ){
                    keyboardFadeIn();
                }else{
                    keyboardFadeOut();
                }
            }            
        });
        // The keyboard is re-shown on focus only from GONE, the state that keyboardFadeOut leaves
        // it in.
        mEditText.setOnFocusChangeListener(new OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    if(mKeyboardView.getVisibility()==View.VISIBLE){
                        keyboardFadeOut();
                    }
                }
                if(hasFocus){
                    if(mKeyboardView.getVisibility()==View.GONE){
                        keyboardFadeIn();
                    }
                }
            }
            
        });
    }
    public FinanceKeyboardEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public FinanceKeyboardEditText(Context context) {
        this(context, null);
    }

    public void setHint(String hint){
        mEditText.setHint(hint);
    }
    
    /**
     * Parses the current text on every call, so the result follows what was typed.
     */
    public double getDouble(){
        mDoubleAmount = FinanceUtility.getDouble(mEditText.getText().toString());
        return mDoubleAmount;
    }
    public long getLong(){
        mLongAmount = FinanceUtility.getFormatNumber(mEditText.getText().toString());
        return mLongAmount;
    }
    public void setText(String text){
        mEditText.setText(text);
    }
    /**
     * Stores the amount and shows it as formatted text.
     */
    public void setValue(long amount){
        mLongAmount = amount;
        mEditText.setText(FinanceUtility.formatAmount(mLongAmount));
    }
    public void setValue(double amount){
        mDoubleAmount = amount;
        mEditText.setText(FinanceUtility.formatDouble(mDoubleAmount));
    }
    public String getText(){
        return mEditText.getText().toString();
    }
    public void addTextChangedListener(TextWatcher watcher){
        mEditText.addTextChangedListener(watcher);
    }
    /**
     * Does nothing when the app keyboard setting is off. The system keyboard is hidden before the
     * slide and again when it ends.
     */
    void keyboardFadeIn(){
        if(FinanceUtility.getUseAppKeyboard()){
            hideSystemKeyboard();
            AnimationSet aset = new AnimationSet(true);
            // Slides the keyboard down from one keyboard height above into place.
            TranslateAnimation anim = new TranslateAnimation(0, 0, -mKeyboardView.getHeight(), 0);
            anim.setDuration(ANIMATION_DURATION);
            anim.setZAdjustment(Animation.ZORDER_BOTTOM);
            anim.setInterpolator(new AccelerateInterpolator());
            anim.setAnimationListener(new AnimationListener(){
                @Override
                public void onAnimationEnd(Animation animation) {
                    hideSystemKeyboard();
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            Animation a = AnimationUtils.loadAnimation(mCtx, android.R.anim.fade_in);
            a.setDuration(ANIMATION_DURATION);
            String text = mEditText.getText().toString().trim();
            // A zero placeholder such as "0.00" or "0,00" is cleared so typing starts from an
            // empty field.
            if(text.compareTo("0")==0 || text.compareTo("0.00")==0||
                    text.compareTo("0,00")==0){
                mEditText.setText("");
            }
            mKeyboardView.setVisibility(View.VISIBLE);
            aset.addAnimation(anim);
            mKeyboardView.setAnimation(aset);
        }
    }
    /**
     * Runs whether or not the app keyboard is on. The view stays visible during the slide and is
     * set to GONE only when it ends.
     */
    void keyboardFadeOut(){
        hideSystemKeyboard();
        AnimationSet aset = new AnimationSet(true);
        // Slides up by the keyboard's own height.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -mKeyboardView.getHeight());
        anim.setDuration(ANIMATION_DURATION);
        anim.setZAdjustment(Animation.ZORDER_BOTTOM);
        anim.setInterpolator(new DecelerateInterpolator());
        Animation a = AnimationUtils.loadAnimation(mCtx, android.R.anim.fade_out);
        a.setDuration(ANIMATION_DURATION);
        anim.setAnimationListener(new AnimationListener(){
            @Override
            public void onAnimationEnd(Animation animation) {
                mKeyboardView.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationStart(Animation animation) {
            }            
        });
        aset.addAnimation(anim);
        mKeyboardView.startAnimation(aset);
    }
    
    /**
     * Extra views go into the llLeft and llRight containers beside the field.
     */
    public void addLeftView(View v){
        LinearLayout ll = (LinearLayout)findViewById(R.id.llLeft);
        ll.addView(v);
    }
    public void addRightView(View v){
        LinearLayout ll = (LinearLayout)findViewById(R.id.llRight);
        ll.addView(v);
    }

    public void clearLeftView(){
        LinearLayout ll = (LinearLayout)findViewById(R.id.llLeft);
        ll.removeAllViews();
    }
    public void clearRightView(){
        LinearLayout ll = (LinearLayout)findViewById(R.id.llRight);
        ll.removeAllViews();
    }
    /**
     * The system keyboard is hidden only when the app keyboard setting is on.
     */
    void hideSystemKeyboard(){
        if(FinanceUtility.getUseAppKeyboard()){
            InputMethodManager imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }
    /**
     * Focus is reported from the inner EditText, since that view is the one that takes focus.
     */
    @Override
    public boolean isFocused(){
        return mEditText.isFocused();
    }
    public void setError(CharSequence error){
        mEditText.setError(error);
    }
    @Override
    public void setEnabled(boolean enabled) {
        // Passes the enabled state to the inner EditText so it matches the container.
        super.setEnabled(enabled);
        mEditText.setEnabled(enabled);
    }
}
