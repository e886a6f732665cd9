package com.kevin.finance;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * About screen: the application name with its version, and the about text. The theme comes from
 * the "themeId" extra.
 */
public class FinanceAbout extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(getIntent().getIntExtra("themeId", Finance_androidActivity.mThemeId));
		setContentView(R.layout.about);

		TextView tv = (TextView) findViewById(R.id.text_version);
		tv.setText(getString(R.string.app_name) + " " + getString(R.string.version) + " "
				+ FinanceUtility.getVersionName());
		tv = (TextView) findViewById(R.id.text_about_me);
		tv.setText(R.string.about_me);
	}
}
