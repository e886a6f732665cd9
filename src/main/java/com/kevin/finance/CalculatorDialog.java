/*
 * Shows a dialog with a calculator keyboard whose keys write into a text view. The constructor
 * loads the keyboard layout and sets one key to the locale's decimal separator. It then connects
 * the keyboard to a CalculatorTextViewListener, which receives every key press. The listener's
 * hide key reaches back through HideButtonHandler to dismiss this dialog.
 */
package com.kevin.finance;

import android.app.Dialog;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.text.DecimalFormatSymbols;
import java.util.List;

public class CalculatorDialog extends Dialog {

	/**
	 * Passed to the listener so that its hide key closes this dialog.
	 */
	class HideButtonHandler implements CalculatorTextViewListener.HideButtonHandler {
		public void onHideButtonClick() {
			dismiss();
		}
	}

	Context mCtx;
	KeyboardView mKeyboardView;
	Keyboard mNumberKeyboard;
	TextView mTextView;
	
	@SuppressWarnings("deprecation")
	public CalculatorDialog(Context ctx) {

		super(ctx);
		mCtx = ctx;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView( R.layout.calculator_dialog );
		
		mNumberKeyboard = new Keyboard(mCtx, R.layout.keyboard_cal );
		List<Keyboard.Key> keyList = mNumberKeyboard.getKeys();
		
		// Get the symbols via DecimalFormatSymbols for the default locale.
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		
		// Key 17 gets the default locale's decimal separator, so typed numbers use the local
		// symbol.
		keyList.get(17).label = String.valueOf(dfs.getDecimalSeparator());
		keyList.get(17).codes[0] = dfs.getDecimalSeparator(); // The preview is set via the label, but the out string is set via the code.

		mTextView = (TextView) findViewById( R.id.textView1 );
		// The border drawable is set on the root view, so it frames the whole dialog content.
		mTextView.getRootView().setBackgroundResource(R.drawable.calculator_round_border);

		mKeyboardView = (KeyboardView) findViewById(R.id.keyboard_calculator);
		CalculatorTextViewListener myListener = new CalculatorTextViewListener( mTextView, mKeyboardView,
			mCtx, new HideButtonHandler() );
		mKeyboardView.setKeyboard(mNumberKeyboard);
		// Key previews are turned off. Characters are written to the text view in onPress.
		mKeyboardView.setPreviewEnabled(false);
		mKeyboardView.setOnKeyboardActionListener(myListener);
		mKeyboardView.setVisibility(View.VISIBLE);
	}
	
	static final String TAG = "CalculatorDialog";
}
