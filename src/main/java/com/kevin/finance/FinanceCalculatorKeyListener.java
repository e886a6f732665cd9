/*
 * Turns presses on a custom KeyboardView into edits of one EditText, acting in onPress so each key
 * takes effect as it goes down. Positive codes are inserted as characters at the cursor or over
 * the selection. Code 61 instead evaluates the whole text with FinanceUtility.inLineCalculator and
 * replaces it with the formatted result. Negative codes delete, clear, insert "00", or slide the
 * keyboard away.
 */
package com.kevin.finance;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class FinanceCalculatorKeyListener implements KeyboardView.OnKeyboardActionListener { 
	EditText mEditText;
	KeyboardView mKeyboardView;
	Context mCtx;
	private static final int ANIMATION_DURATION = 600;
	static final String TAG = "FinanceCalculatorKeyListener";
	
	public FinanceCalculatorKeyListener(EditText et, KeyboardView kv, Context ctx) {
		mEditText = et;
		mKeyboardView = kv;
		mCtx = ctx;
	}

	/**
	 * Left empty; all key handling happens in onPress.
	 */
	@Override
	public void onKey(int primaryCode, int[] keyCodes) {

	}

	/**
	 * Accepts only digits, + - * / , . = and space; for example, "12+3=" passes and "12a" fails.
	 * An empty string passes because no character is checked.
	 */
	boolean validateEquation(String string) {
		String valid_str = "0123456789+-*/,.= ";
		char[] charary = string.toCharArray();
		String element;
		
		for (int i = 0 ; i < string.length() ; i++) {
			element = charary[i]+"";
			if (!valid_str.contains(element))
				return false;
		}
		
		return true;
	}
	
	@Override
	public void onPress(int primaryCode) {
	    if (primaryCode > 0) {
	    	String input = "" + (char)primaryCode; 
	    	if (primaryCode == 61) {
	    		// The text is evaluated only if, with the code-61 character appended, it passes
	    		// validateEquation. Otherwise the press does nothing.
	    		String str = mEditText.getText().toString().trim()+(char)primaryCode;
	    		if (this.validateEquation(str))
	    		{
	    		    if ((str.charAt(0)<0 || str.charAt(0)>9))
	    		        str = "0" + str;  
	    		    double value = FinanceUtility.inLineCalculator(str);
	    		    String val = FinanceUtility.formatDouble(value);
	    	        // The result replaces the entire text and the cursor moves to its end, so
	    	        // typing continues after the number.
	    	        mEditText.setText(val);
	    	        mEditText.setSelection(val.length(), val.length());
	    		}
	    	} else {
	    	    // With no selection the character is inserted at the cursor; with a selection it
	    	    // replaces the selected range.
	    	    if (mEditText.getSelectionStart() == mEditText.getSelectionEnd()) {
	    		    mEditText.getText().insert(mEditText.getSelectionStart(), input);
	    	    } else {
	    	    	mEditText.getText().replace(mEditText.getSelectionStart(), mEditText.getSelectionEnd(), input, 0,1);
	    	    }
	    	}
	    } else {
			switch (primaryCode)
			{
			case Keyboard.KEYCODE_CANCEL:
				keyboardFadeOut();
				break;
	    	case -2:
	    		// Nothing happens when the cursor sits at position 0. Otherwise one character
	    		// before the cursor, or the whole selection, is removed.
	    		if (mEditText.getSelectionStart() != 0 || mEditText.getSelectionEnd() != 0) {
	    		    if (mEditText.getSelectionStart() == mEditText.getSelectionEnd())
	    		        mEditText.getText().delete(mEditText.getSelectionStart()-1, mEditText.getSelectionEnd());
	    		    else
	    		    	mEditText.getText().delete(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
	 		    }
				break;
			case -1:
				mEditText.setText("");
				break;
			case -4:
	    	    if (mEditText.getSelectionStart() == mEditText.getSelectionEnd()) {
	    		    mEditText.getText().insert(mEditText.getSelectionStart(), "00");
	    	    } else {
	    	    	mEditText.getText().replace(mEditText.getSelectionStart(), mEditText.getSelectionEnd(), "00", 0,2);
	    	    }
	    		break;
			}
	    }
	}

	/**
	 * Hides any system soft keyboard for the field, then slides this keyboard up by its own height
	 * over 600 ms, slowing toward the end. Visibility becomes GONE only when the animation ends,
	 * so the view keeps its space until then.
	 */
	void keyboardFadeOut() {
		InputMethodManager imm = (InputMethodManager)mCtx.getSystemService(
			    Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		AnimationSet set = new AnimationSet(true);
		TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, 0.0f,
				                                                  -mKeyboardView.getHeight());
		anim.setDuration(ANIMATION_DURATION);
		anim.setZAdjustment(Animation.ZORDER_BOTTOM);
		anim.setInterpolator(new DecelerateInterpolator());

		Animation anim2 = AnimationUtils.loadAnimation(mCtx, android.R.anim.fade_out);
		anim2.setDuration(ANIMATION_DURATION);
		
		anim.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation animation)
			{
			}

			public void onAnimationRepeat(Animation animation)
			{
			}

			public void onAnimationEnd(Animation animation)
			{
				mKeyboardView.setVisibility(View.GONE);
			}
		}
		);

		set.addAnimation(anim);
		mKeyboardView.startAnimation(set);
	} 
	
	@Override
	public void onRelease(int primaryCode) {
		
	}

	@Override
	public void onText(CharSequence text) {
		
	}

	@Override
	public void swipeDown() {
		
	}

	@Override
	public void swipeLeft() {
		
	}

	@Override
	public void swipeRight() {
		
	}

	@Override
	public void swipeUp() {
		
	}
}
