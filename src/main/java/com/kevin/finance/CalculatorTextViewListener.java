/*
 * Turns calculator keyboard presses into edits of a text view. All handling is in onPress; the
 * other listener callbacks do nothing. Positive key codes are characters: '=' checks the text,
 * evaluates it with FinanceUtility.inLineCalculator, shows the formatted result and copies it to
 * the clipboard, and other characters are appended. Negative codes delete the last character,
 * reset the text to a formatted zero, append "00", or call the HideButtonHandler. keyboardFadeOut
 * slides the keyboard view up by its own height and then hides it.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.text.ClipboardManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

public class CalculatorTextViewListener implements KeyboardView.OnKeyboardActionListener {

	TextView mTextView;
	KeyboardView mKeyboardView;
	HideButtonHandler mHandler;
	Context mCtx;
	
    public static interface HideButtonHandler {
        void onHideButtonClick();
    }

	public CalculatorTextViewListener(TextView et, KeyboardView view, Context ctx, HideButtonHandler h ) {
		mTextView = et;
		mKeyboardView = view;
		mCtx = ctx;
		mHandler = h;
	}
	
	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
	}
    private static final int ANIMATION_DURATION = 600;  

    /**
     * Accepts only digits, the four operators, comma, period, equals sign and space. For example,
     * "12+3=" passes and "1e5=" fails.
     */
    boolean validateEquation(String s) {
    	String validStr = "0123456789+-*/,.= ";
    	
    	char c[] = s.toCharArray();
    	
    	for( int i = 0 ; i < s.length(); i++ ){
    		String tmp =  ""+c[i];
    		if( !validStr.contains(tmp)) {
    			return false;
    		}
    	}
    	return true;
    }
    
	@SuppressLint("NewApi")
	@Override
	public void onPress(int primaryCode) {
		// Built from the current text, but not used further in this method.
		StringBuilder builder = new StringBuilder(mTextView.getText());
		
		if( primaryCode > 0 ){
			String s = ""+(char)primaryCode;

			if( primaryCode == '=' ){
				// The '=' is appended to the trimmed text before validation and evaluation.
				String inputString = mTextView.getText().toString().trim()+(char)primaryCode;

				if( validateEquation( inputString )){
					// The first character's code is compared with the numbers 0 and 9. Every
					// allowed character has a code above 9, so "0" is put in front, e.g. "-5="
					// becomes "0-5=".
					if( inputString.charAt(0) < 0 || inputString.charAt(0) > 9){
						inputString = "0"+inputString;
					}
					
					double l = FinanceUtility.inLineCalculator( inputString );
					String res = FinanceUtility.formatDouble(l);
					mTextView.setText(res);
					
					// Gets a handle to the clipboard service.
					if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						@SuppressWarnings("deprecation")
						ClipboardManager clipboard = 
						    (ClipboardManager) mCtx.getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setText( res );
					}else{
						android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mCtx.getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("text label", res );
					    clipboard.setPrimaryClip(clip);
					}
					
					Toast.makeText( mCtx, res+" copy into clipboard!", Toast.LENGTH_SHORT).show();
				}
			}else{
				String num = mTextView.getText().toString();
				// if the string is only a number, just strip off 0 & add the
				// number
				try {
					// A zero with no decimal point, or the formatted zero, is replaced instead of
					// being added to, so typing "5" gives "5" and not "05".
					double data = Double.valueOf(num);
					if( data == 0 && ( num.indexOf('.') < 0
							|| num.equals(FinanceUtility.formatAmount(0))
							|| num.equals(FinanceUtility.formatDouble(0)) ) ){
						num = "";
					}
				}catch( Exception e ) {
					
				}
				mTextView.setText( num + s );
			}
		}else{
			switch (primaryCode) {
			case -2:
					// Does nothing when the text parses as zero or is empty. One character resets
					// the text to formatted zero, and otherwise the last character is removed,
					// e.g. "12.5" becomes "12.".
					String num = mTextView.getText().toString();
					
					try{
						double data = Double.valueOf( num );
						if( data == 0 )
							break;
					}catch( Exception e ){
					}
					
					if( num.length() == 0 ) {
						break;
					}
					if( num.length() == 1 ) {
						mTextView.setText(FinanceUtility.formatAmount(0));
						break;
					}
					mTextView.setText( num.substring(0,  num.length()-1 ));
				break;
			case -3:
				mHandler.onHideButtonClick();
				break;
			case -1:
				// Clears the text back to the formatted zero amount.
				mTextView.setText( FinanceUtility.formatAmount(0) );
				
				break;
			case -4:
				// Appends two zeros to whatever text is shown, without checking it.
				mTextView.setText( mTextView.getText() + "00" );
				break;

			default:
				break;
			}
		}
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
	
	 /**
	  * Hides the soft keyboard for the text view's window and slides the keyboard view up by its
	  * own height over 600 ms. The view is set to GONE when the slide ends.
	  */
	 void keyboardFadeOut(){
		InputMethodManager imm = (InputMethodManager)mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.mTextView.getWindowToken(), 0);
		
	    AnimationSet as = new AnimationSet(true);
	    TranslateAnimation ta = new TranslateAnimation( 
	    		Animation.ABSOLUTE, 0f, Animation.ABSOLUTE,0f,  
	    		Animation.ABSOLUTE, 0f,Animation.ABSOLUTE,-mKeyboardView.getHeight());  
	   
	    ta.setDuration(ANIMATION_DURATION);  
	    ta.setZAdjustment(Animation.ZORDER_BOTTOM);  
	    ta.setInterpolator(new DecelerateInterpolator());  

	    Animation aa = AnimationUtils.loadAnimation(
	    		mCtx, android.R.anim.fade_out);  
		aa.setDuration(ANIMATION_DURATION);
	    ta.setAnimationListener(new Animation.AnimationListener(){  
	      public void onAnimationEnd(Animation animation) {  
	        mKeyboardView.setVisibility(View.GONE);  
	      }

	      public void onAnimationRepeat(Animation animation) {  
	      }

	      public void onAnimationStart(Animation animation) {  
	      }
	    });
	    
	    as.addAnimation(ta);
	    
	    mKeyboardView.startAnimation(as);  
	  }

	 static final String TAG = "FinanceCalculatorKeyListener";

}
