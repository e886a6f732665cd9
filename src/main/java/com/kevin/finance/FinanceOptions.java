/*
 * Runs the options screen. On every resume, getSettings fills the widgets from FinanceUtility
 * settings. The OK button checks and saves passwords, writes every widget back, and then either
 * finishes or asks for a restart. Font, theme, long-click, frequent-tab, language and orientation
 * values are snapshotted while loading; on save they are compared with the widgets to find changes
 * that need a restart. Dropbox sync links in two steps: the checkbox starts authentication and
 * sets a flag, and the next onResume finishes it and stores the token pair in the
 * "FinanceAccountView" preferences.
 */
package com.kevin.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FinanceOptions extends Activity {
	private static final String TAG = "FinanceOptions";
	FinanceDatePickerTextView mDpArchieveDate;
	ProgressDialog mPd;
	/**
	 * Snapshots taken in getSettings, except mDropboxEnabled which is taken in onCreate;
	 * checkRestartCondition compares them with the current widgets.
	 */
	private long mArchieveDate;
	private int mFontOption, mThemeOption, mFreqTabs, mScreentOrientOption,
			mLangOption;
	private boolean mLongClickMenuOption;
	/**
	 * Sync state as it was when the screen opened, used to tell when the user has newly turned
	 * sync on.
	 */
	private boolean mDropboxEnabled;
	
	CheckBox mCbDropboxSync;
	CheckBox mCbEnableAmountLock;
	EditText mEtAmountLockPass;
	
	/**
	 * Set when Dropbox authentication has been started; the next onResume then calls
	 * finishAuthentication, and the flag is cleared only if that succeeds.
	 */
	boolean mPerformDBAuth = false;

	/**
	 * Activity result sent when the only notable change is sync being newly enabled, so the caller
	 * can react to it. It is distinct from RESULT_OK (-1), RESULT_CANCELED (0) and the 1 sent when
	 * a restart is accepted.
	 */
	public final static int RESULT_DROPBOX_ENABLED = 2;

	/**
	 * Writes every widget back to FinanceUtility and returns checkRestartCondition's answer. All
	 * settings are stored before that check, so they persist even when the activity then closes
	 * for a restart.
	 */
	private boolean updateSettings() {
		CheckBox cb = (CheckBox) findViewById(R.id.cbHideClosed);
		FinanceUtility.setHideCloasedAccount(cb.isChecked());

		cb = (CheckBox) findViewById(R.id.cbShowSeperator);
		FinanceUtility.setShowGroupSeperator(cb.isChecked());

		cb = (CheckBox) findViewById(R.id.cbShowCurrency);
		FinanceUtility.setShowCurrencySymbol(cb.isChecked());

		cb = (CheckBox) findViewById(R.id.cbShowDecimalSeparator);
		FinanceUtility.setShowDecimalSeparator(cb.isChecked());

		cb = (CheckBox) findViewById(R.id.cbShowNetworthPercent);
		FinanceUtility.setShowNetworthPercent(cb.isChecked());

		cb = (CheckBox) findViewById(R.id.cbAllowPullDownInAccount);
		FinanceUtility.setAllowPullDownInAccount(cb.isChecked());

		cb = (CheckBox) findViewById(R.id.cbAllowPullDownInRegister);
		FinanceUtility.setAllowPullDownInRegister(cb.isChecked());

		cb = (CheckBox) findViewById(R.id.cbPassProtect);
		FinanceUtility.setPassProtect(cb.isChecked());

		cb = (CheckBox) findViewById(R.id.cbAutoBackup);
		FinanceUtility.setAutoBackup(cb.isChecked());

		// The backup count is stored only while auto-backup is on. An empty field is saved as 0,
		// and non-numeric text is logged while the old count is kept.
		if (cb.isChecked()) {
			EditText et = (EditText) findViewById(R.id.etAutoBackupNum);
			if (et.getText().toString().trim().compareTo("") == 0)
				et.setText("0");
			try {
				FinanceUtility.setAutoBackupCount(Integer.valueOf(et.getText()
						.toString()));
			} catch (NumberFormatException e) {
				Log.e(TAG, e.toString());
			}
		}

		cb = (CheckBox) findViewById(R.id.cbShowRegisterNumber);
		FinanceUtility.setShowRegisterNumbers(cb.isChecked());

		cb = (CheckBox) findViewById(R.id.cbEnableLongClick);
		FinanceUtility.setLongClickShowMenu(cb.isChecked());

		cb = (CheckBox) findViewById(R.id.cbUseAppKeyboard);
		FinanceUtility.setUseAppKeyboard(cb.isChecked());

		cb = (CheckBox) findViewById(R.id.cbShowSubBalance);
		FinanceUtility.setShowSubBalance(cb.isChecked());

		Spinner spinner = (Spinner) findViewById(R.id.spinnerTimeFormat);
		FinanceUtility.setDateFormat(spinner.getSelectedItemPosition());
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				FinanceUtility.setDateFormat(arg2);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		Spinner spinnerFont = (Spinner) findViewById(R.id.spinnerFontSize);
		FinanceUtility.setFontSize(spinnerFont.getSelectedItemPosition());

		Spinner spinnerTheme = (Spinner) findViewById(R.id.spinnerTheme);
		FinanceUtility.setThemeType(spinnerTheme.getSelectedItemPosition());

		Spinner spinnerAct = (Spinner) findViewById(R.id.spinnerDefAct);
		FinanceUtility.setDefActRegView(spinnerAct.getSelectedItemPosition());

		Spinner spinnerFreqTab = (Spinner) findViewById(R.id.spinnerFreqTab);
		FinanceUtility.setFreqTab(spinnerFreqTab.getSelectedItemPosition());

		Spinner spinnerOrient = (Spinner) findViewById(R.id.SpinnerOrient);
		FinanceUtility.setScreenOrientation(spinnerOrient
				.getSelectedItemPosition());

		Spinner spinnerLang = (Spinner) findViewById(R.id.SpinnerLang);
		FinanceUtility.setDisplayLang(spinnerLang.getSelectedItemPosition());

		EditText et = (EditText) findViewById(R.id.editText1);
		String s = et.getText().toString();
		// Only use the first char
		if (s != null && !s.isEmpty()) {
			s = s.substring(0, 1);
		} else {
			s = "/";
		}
		FinanceUtility.setDateSeparator(s);
		
		FinanceUtility.setAmountLockEnable(mCbEnableAmountLock.isChecked());

		return checkRestartCondition();
	}

	/**
	 * Returns true only when no restart-relevant option changed and Dropbox sync was not newly
	 * turned on; the caller then finishes with RESULT_OK. In every other case it returns false and
	 * closes the activity itself, either at once or from a dialog button.
	 */
	boolean checkRestartCondition() {
		boolean ret = false;
		CheckBox cb = (CheckBox) findViewById(R.id.cbEnableLongClick);
		boolean longClick = cb.isChecked();

		Spinner spinnerFont = (Spinner) findViewById(R.id.spinnerFontSize);
		Spinner spinnerLang = (Spinner) findViewById(R.id.SpinnerLang);
		final int lastLang = spinnerLang.getSelectedItemPosition();
		Spinner spinnerTheme = (Spinner) findViewById(R.id.spinnerTheme);
		Spinner spinnerFreqTab = (Spinner) findViewById(R.id.spinnerFreqTab);

		Spinner spinnerOrient = (Spinner) findViewById(R.id.SpinnerOrient);
		final int lastOrient = spinnerOrient.getSelectedItemPosition();

		if (mFontOption == spinnerFont.getSelectedItemPosition()
				&& mThemeOption == spinnerTheme.getSelectedItemPosition()
				&& mLongClickMenuOption == longClick
				&& mFreqTabs == spinnerFreqTab.getSelectedItemPosition()
				&& mLangOption == lastLang
				&& mScreentOrientOption == lastOrient) {
			// Sync already on at open, or left unchecked, needs no special result. Turning it on
			// from off finishes with RESULT_DROPBOX_ENABLED instead.
			if (mDropboxEnabled || !mCbDropboxSync.isChecked()) {
				ret = true;
			} else {
				setResult(RESULT_DROPBOX_ENABLED);
				finish();
			}
		} else {
			// A restart-relevant option changed. OK returns result 1 so the caller can restart.
			// Cancel only requests a register requery and finishes with no result set, so the new
			// values are still saved.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(this.getText(R.string.information));
			builder.create();

			builder.setMessage(this.getText(R.string.confirm_font_change_auto_restart));
			builder.setIcon(R.drawable.question_balloon_48px);
			builder.setPositiveButton(this.getText(R.string.string_ok)
					.toString(), new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					setResult(1);
					finish();
				}
			});

			builder.setNegativeButton(this.getText(R.string.string_cancel)
					.toString(), new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					FinanceRegisterView.requestRequery();
					finish();
				}
			});

			builder.show();
		}
		return ret;
	}

	/**
	 * Copies the stored settings into the widgets and records the restart-check snapshots. Because
	 * onResume calls it, any unsaved widget edits are replaced by stored values whenever the
	 * activity resumes.
	 */
	private void getSettings() {
		CheckBox cb = (CheckBox) findViewById(R.id.cbHideClosed);
		cb.setChecked(FinanceUtility.getHideClosedAccount());

		cb = (CheckBox) findViewById(R.id.cbShowSeperator);
		cb.setChecked(FinanceUtility.getShowGroupSeperator());

		cb = (CheckBox) findViewById(R.id.cbShowCurrency);
		cb.setChecked(FinanceUtility.getShowCurrencySymbol());

		cb = (CheckBox) findViewById(R.id.cbShowDecimalSeparator);
		cb.setChecked(FinanceUtility.getShowDecimalSeparator());

		cb = (CheckBox) findViewById(R.id.cbShowNetworthPercent);
		cb.setChecked(FinanceUtility.getShowNetworthPercent());

		cb = (CheckBox) findViewById(R.id.cbAllowPullDownInAccount);
		cb.setChecked(FinanceUtility.getAllowPullDownInAccount());

		cb = (CheckBox) findViewById(R.id.cbAllowPullDownInRegister);
		cb.setChecked(FinanceUtility.getAllowPullDownInRegister());

		cb = (CheckBox) findViewById(R.id.cbPassProtect);
		cb.setChecked(FinanceUtility.getPassProtect());

		cb = (CheckBox) findViewById(R.id.cbAutoBackup);
		cb.setChecked(FinanceUtility.getAutoBackup());
		// The backup-count row is visible only while auto-backup is checked, both at load time and
		// on later toggles.
		final LinearLayout ll = (LinearLayout) findViewById(R.id.layoutAutoBackupNum);
		if (cb.isChecked())
			ll.setVisibility(View.VISIBLE);
		else
			ll.setVisibility(View.GONE);

		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton cb, boolean arg1) {
				LinearLayout ll = (LinearLayout) findViewById(R.id.layoutAutoBackupNum);
				if (arg1)
					ll.setVisibility(View.VISIBLE);
				else
					ll.setVisibility(View.GONE);
			}

		});

		EditText et = (EditText) findViewById(R.id.etAutoBackupNum);
		et.setText("" + FinanceUtility.getAutoBackupCount());

		cb = (CheckBox) findViewById(R.id.cbShowRegisterNumber);
		cb.setChecked(FinanceUtility.getShowRegisterNumbers());

		cb = (CheckBox) findViewById(R.id.cbEnableLongClick);
		// Setting the opposite value first makes sure the listener from onCreate fires at least
		// once, since setChecked notifies only on a change. That syncs the default-view spinner's
		// enabled state with the loaded value.
		cb.setChecked(!FinanceUtility.getLongClickShowMenu());
		cb.setChecked(FinanceUtility.getLongClickShowMenu());

		cb = (CheckBox) findViewById(R.id.cbUseAppKeyboard);
		cb.setChecked(FinanceUtility.getUseAppKeyboard());
		
		cb = (CheckBox) findViewById(R.id.cbShowSubBalance);
		cb.setChecked(FinanceUtility.getShowSubBalance());

		Spinner spinner = (Spinner) findViewById(R.id.spinnerFontSize);
		spinner.setSelection(FinanceUtility.getFontSize());
		mFontOption = spinner.getSelectedItemPosition();

		spinner = (Spinner) findViewById(R.id.spinnerTheme);
		spinner.setSelection(FinanceUtility.getThemeType());
		mThemeOption = spinner.getSelectedItemPosition();

		spinner = (Spinner) findViewById(R.id.spinnerDefAct);
		spinner.setSelection(FinanceUtility.getDefActRegView());

		spinner = (Spinner) findViewById(R.id.spinnerFreqTab);
		spinner.setSelection(FinanceUtility.getFreqTab());
		mFreqTabs = spinner.getSelectedItemPosition();
		mLongClickMenuOption = FinanceUtility.getLongClickShowMenu();

		spinner = (Spinner) findViewById(R.id.SpinnerOrient);
		spinner.setSelection(FinanceUtility.getScreenOrientation());
		// Snapshot taken from the stored value rather than from the spinner, unlike the other
		// spinner snapshots.
		mScreentOrientOption = FinanceUtility.getScreenOrientation();

		spinner = (Spinner) findViewById(R.id.SpinnerLang);
		// Builds the language list from the supported locales, each named in its own language.
		// Spinner position i therefore maps to FinanceUtility.mSupportLanguage[i].
		String[] lang = new String[FinanceUtility.mSupportLanguage.length];
		for (int i = 0; i < lang.length; i++) {
			Locale l = FinanceUtility.mSupportLanguage[i];
			lang[i] = l.getDisplayName(l);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, lang);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
		spinner.setSelection(FinanceUtility.getDisplayLang());

		mLangOption = spinner.getSelectedItemPosition();

		et = (EditText) findViewById(R.id.editText1);
		et.setText(FinanceUtility.getDateSeparator());
		// Each edit stores the separator right away and rebuilds the date-format samples so they
		// show it.
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String string = s.toString();

				// A lone apostrophe is replaced by "/". The setText call triggers this watcher
				// again with "/", which stores "/" and rebuilds the spinner a second time.
				if (string.equals("\'")) {
					string = "/";
					EditText et = (EditText) findViewById(R.id.editText1);
					et.setText("/");
				}
				FinanceUtility.setDateSeparator(string);
				setupDateFormatSpinner();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
		});
		
		mCbEnableAmountLock.setChecked(FinanceUtility.getAmountLockEnable());
	}

	/**
	 * Makes one sample per DATE_FORMAT entry by formatting the current date with pattern i.
	 * Position i therefore equals format index i, and the saved index can be selected directly.
	 */
	void setupDateFormatSpinner() {
		Spinner spinner = (Spinner) findViewById(R.id.spinnerTimeFormat);
		ArrayList<String> list = new ArrayList<String>();
		Date d = new Date();
		for (int i = 0; i < FinanceUtility.DATE_FORMAT.length; i++) {
			SimpleDateFormat sdf = new SimpleDateFormat(
					FinanceUtility.getDatePattern(i), Locale.getDefault());
			list.add(sdf.format(d));
		}
		ArrayAdapter<String> adapterFilter = new ArrayAdapter<String>(this,
				R.layout.my_simple_spinner_item, list);
		adapterFilter
				.setDropDownViewResource(R.layout.my_simple_dropdown_list_item);

		spinner.setAdapter(adapterFilter);
		spinner.setSelection(FinanceUtility.getDateFormat());
	}

	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle b = this.getIntent().getExtras();
		// The theme must be applied before setContentView for it to affect the inflated views.
		if (b.containsKey("themeId")) {
			this.setTheme(b.getInt("themeId"));
		}
		
		this.setContentView(R.layout.options_layout);
		// The action bar exists only on Honeycomb and later, and is configured only when the
		// activity is not embedded in a parent. Its home button opens the calculator (see
		// onOptionsItemSelected).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& getParent() == null) {
			getActionBar().setDisplayShowTitleEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setupDateFormatSpinner();

		mDpArchieveDate = (FinanceDatePickerTextView) findViewById(R.id.financeDatePickerTextView1);

		Button b2 = (Button) findViewById(R.id.btnOk);

		CheckBox box = (CheckBox) findViewById(R.id.cbShowCurrency);

		CheckBox cb = (CheckBox) findViewById(R.id.cbPassProtect);
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				// The password row is shown only after the user ticks the box in this session;
				// checkRequiredFields uses that visibility to decide whether a new password must
				// be saved.
				LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayoutPass);
				if (cb.isChecked())
					ll.setVisibility(View.VISIBLE);
				else
					ll.setVisibility(View.GONE);
			}
		});
		
		mCbEnableAmountLock = (CheckBox)findViewById(R.id.cbAmountLock);
		mCbEnableAmountLock.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				LinearLayout ll = (LinearLayout)findViewById(R.id.llAmountLock);
				// Enabling a lock that is not yet active shows the entry field. If the lock is
				// already active, unticking puts the tick back and asks for the lock password;
				// only AmountLockAction can clear it.
				if(mCbEnableAmountLock.isChecked() && !FinanceUtility.getAmountLockEnable() ){
					ll.setVisibility(View.VISIBLE);
				}else{
					if(FinanceUtility.getAmountLockEnable()){
						mCbEnableAmountLock.setChecked(true);
						
						FinanceNumLockDialog dialog = new FinanceNumLockDialog(FinanceOptions.this);
						dialog.setOnOkClickListener(new AmountLockAction());
						dialog.show();
					}
					ll.setVisibility(View.GONE);
				}
			}
			
		});
		mEtAmountLockPass = (EditText)findViewById(R.id.etAmountLock);
		
		cb = (CheckBox) findViewById(R.id.cbEnableLongClick);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				Spinner spinner = (Spinner) findViewById(R.id.spinnerDefAct);
				spinner.setEnabled(arg1);
			}
		});

		// Passwords are checked and saved before any setting is written. When updateSettings
		// returns false, checkRestartCondition has already finished the activity or shown its
		// dialog.
		b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!checkRequiredFields())
					return;
				if (updateSettings()) {
					setResult(RESULT_OK);
					FinanceRegisterView.requestRequery();
					finish();
				}
			}
		});

		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		mCbDropboxSync = (CheckBox) findViewById(R.id.cbDropboxSync);
		mDropboxEnabled = FinanceUtility.getDropboxSync();
		mCbDropboxSync.setChecked(FinanceUtility.getDropboxSync());
		// Sync cannot be toggled while offline; the box keeps the stored state.
		if (!FinanceUtility.isOnline())
			mCbDropboxSync.setEnabled(false);
		mCbDropboxSync.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DropboxAPI<AndroidAuthSession> api = Finance_androidActivity.getDropboxApi();
				// Unticking unlinks a linked session, removes the stored token pair, and turns
				// sync off.
				if (!mCbDropboxSync.isChecked()) {
					if (api != null && api.getSession() != null)
						if (api.getSession().isLinked()) {
							api.getSession().unlink();
							clearKeys();
						}

					FinanceUtility.setDropboxSync(false);

					Log.d(TAG, "Logout!");
				} else {
				
					AndroidAuthSession session = buildSession();
					if(api == null){
						api = new DropboxAPI<AndroidAuthSession>(session);
					}

					Log.d(TAG, "Login!");
					// Authentication leaves this activity. When it comes back, onResume sees
					// mPerformDBAuth and completes the link. An already linked session just
					// refreshes the UI through onResume.
					if (!api.getSession().isLinked()) {
						mPerformDBAuth = true;
						Log.d(TAG, "start auth!");
						api.getSession().startAuthentication(FinanceOptions.this);
					} else {
						FinanceOptions.this.onResume();
					}
				}
			}
		});
		
	}

	void showToastShort(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns false, keeping the screen open, when a newly requested password is missing or
	 * invalid. Valid passwords are saved here before any other setting.
	 */
	boolean checkRequiredFields() {
		EditText et = (EditText) findViewById(R.id.etPassword);
		String pass = et.getText().toString().trim();
		CheckBox cb = (CheckBox) findViewById(R.id.cbPassProtect);
		LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayoutPass);
		// Applies only when the box is ticked and its password row is visible.
		if (cb.isChecked() && ll.getVisibility() == View.VISIBLE) {
			if (pass.compareTo("") == 0) {
				(new AlertDialog.Builder(this))
						.setTitle(R.string.reminder)
						.setMessage(R.string.forgot_password)
						.setPositiveButton(R.string.string_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
									}
								}).create().show();
				return false;
			}
			try {
				// The SHA-1 hash is stored as hex under "Options-password". If hashing or saving
				// throws, protection is unticked and the check still passes.
				byte[] md = FinanceUtility.SHA1(pass);
				SharedPreferences p = getSharedPreferences(
						"FinanceAccountView", MODE_PRIVATE);
				SharedPreferences.Editor e = p.edit();
				e.putString("Options-password",
						FinanceUtility.convertToHex(md));
				e.commit();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				cb = (CheckBox) findViewById(R.id.cbPassProtect);
				cb.setChecked(false);
			}
		}
		
		//Check amount lock password
		if(mCbEnableAmountLock.isChecked() && !FinanceUtility.getAmountLockEnable() ){
			String s = mEtAmountLockPass.getText().toString();
			try{
				// Must be numeric
				Integer.valueOf(s);
				// Must parse as an int and have at least three characters: "12" and "12a" are
				// rejected, "123" is saved.
				if(s.trim().length()<3){
					mEtAmountLockPass.setError(FinanceUtility.getErrorStr(getText(R.string.amout_lock_password)));
					return false;
				}else{
					SharedPreferences.Editor editor = FinanceUtility.getPreferences().edit();
					
					editor.putString("Options-amount lock password", s);
					editor.commit();
				}
			}catch(Exception e){
				mEtAmountLockPass.setError(FinanceUtility.getErrorStr(getText(R.string.amout_lock_password)));
				return false;
			}
		}

		return true;
	}

	/**
	 * Reloads the widgets, then settles the Dropbox state when online: a pending authentication is
	 * completed, or an already linked session marks sync on.
	 */
	public void onResume() {
		super.onResume();

		// Display the proper UI state if logged in or not
		getSettings();
		if (FinanceUtility.isOnline()) {
			DropboxAPI<AndroidAuthSession> api = Finance_androidActivity.getDropboxApi();
			if(api == null){
				// With no shared API, a fresh one is built from any stored token pair.
				api = new DropboxAPI<AndroidAuthSession>(buildSession());
			}
			
			if (api == null || api.getSession() == null){
				Log.d(TAG, "dropbox api == null || session == null");
				mCbDropboxSync.setChecked(false);
				FinanceUtility.setDropboxSync(false);
			}else {
				if (mPerformDBAuth) {
					try {
						// Throws IllegalStateException if authentication did not complete, for
						// example when cancelled. In that case sync is turned off and the flag
						// stays set.
						api.getSession().finishAuthentication();
						TokenPair tokens = api.getSession().getAccessTokenPair();
						storeKeys(tokens.key, tokens.secret);
						mPerformDBAuth = false;
						mCbDropboxSync.setChecked(true);
						FinanceUtility.setDropboxSync(true);
					} catch (IllegalStateException e) {
						FinanceUtility.setDropboxSync(false);
						mCbDropboxSync.setChecked(false);
						Log.i(TAG, "Error authenticating", e);
					}
				} else if (api.getSession().isLinked()) {
					mCbDropboxSync.setChecked(true);
					FinanceUtility.setDropboxSync(true);
				}
			}
		}
	}

	
	/**
	 * Dismisses the progress dialog, if one is showing, when MSG_ARCHIEVE_FINISH arrives.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ARCHIEVE_FINISH:
				if (mPd != null)
					if (mPd.isShowing())
						mPd.dismiss();
				break;
			}
		}
	};

	static final int MSG_ARCHIEVE_FINISH = 0;

	class ArchieveRegister implements Runnable {
		public void run() {
			// Does nothing
		}

	}

	/**
	 * Returns {key, secret} only when both are stored, otherwise null.
	 */
	private String[] getKeys() {
		String[] ret = null;
		SharedPreferences prefs = getSharedPreferences("FinanceAccountView",
				MODE_PRIVATE);
		String key = prefs.getString("DB-KN", null);
		String secret = prefs.getString("DB_SKN", null);
		if (key != null && secret != null) {
			ret = new String[2];
			ret[0] = key;
			ret[1] = secret;
		}
		return ret;
	}

	private void storeKeys(String key, String secret) {
		// Save the access key for later
		SharedPreferences prefs = getSharedPreferences("FinanceAccountView",
				MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("DB-KN", key);
		edit.putString("DB_SKN", secret);
		edit.commit();
	}

	private void clearKeys() {
		SharedPreferences prefs = getSharedPreferences("FinanceAccountView",
				MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		// In SharedPreferences, putting null has the same effect as remove, so getKeys returns
		// null afterwards.
		edit.putString("DB-KN", null);
		edit.putString("DB_SKN", null);
		edit.commit();
	}

	/**
	 * With a stored token pair the session starts already linked; otherwise it is unlinked and
	 * needs startAuthentication. Both use APP_FOLDER access.
	 */
	private AndroidAuthSession buildSession() {
		AppKeyPair appKeyPair = new AppKeyPair("YOUR_DROPBOX_APP_KEY",
				"YOUR_DROPBOX_APP_SECRET");
		AndroidAuthSession session;

		String[] stored = getKeys();
		if (stored != null) {
			AccessTokenPair accessToken = new AccessTokenPair(stored[0],
					stored[1]);
			session = new AndroidAuthSession(appKeyPair, Session.AccessType.APP_FOLDER, accessToken);
		} else {
			session = new AndroidAuthSession(appKeyPair, Session.AccessType.APP_FOLDER);
		}

		return session;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// The action-bar home button opens the calculator dialog instead of navigating up.
		case android.R.id.home:
			CalculatorDialog dialog = new CalculatorDialog(this);
			dialog.show();
			break;
		}
		return true;
	}

	/**
	 * Checks the password typed in the lock dialog when turning off an active amount lock.
	 */
	class AmountLockAction implements FinanceNumLockDialog.ActionClickInterface{

		@Override
		public boolean onClick(String password) {
			boolean ret = false;
			SharedPreferences p = FinanceUtility.getPreferences();
			// Compares against the stored lock password, or a fixed default string when none has
			// been saved.
			String pass = p.getString("Options-amount lock password", "928");
			
			// A match unticks the box, disables the lock and clears its state, then returns true;
			// a wrong entry only shows a toast.
			if(password.equals(pass)){
				mCbEnableAmountLock.setChecked(false);
				FinanceUtility.setAmountLockEnable(false);
				FinanceUtility.setAmountLockState(false);
				showToastShort(FinanceOptions.this.getText(R.string.password_correct).toString());
				ret = true;
			}else{
				showToastShort(FinanceOptions.this.getText(R.string.password_wrong).toString());
			}
			
			return ret;
		}
		
	}
	
}
