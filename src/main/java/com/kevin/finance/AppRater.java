package com.kevin.finance;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

/**
 * "Rate this app" prompt. Each call counts a launch in the "apprater" preferences; once both
 * LAUNCHES_UNTIL_PROMPT launches and DAYS_UNTIL_PROMPT days since the first launch have passed, a
 * dialog offers to rate (opens the market page and stops asking), to remind later (restarts the
 * counting) or never to ask again.
 */
public class AppRater {

	static final String TAG = "AppRater";
	static final int DAYS_UNTIL_PROMPT = 3;
	static final int LAUNCHES_UNTIL_PROMPT = 7;
	static final String KEY_DONT_SHOW = "dontshowagain";
	static final String KEY_LAUNCH_COUNT = "launch_count";
	static final String KEY_FIRST_LAUNCH = "date_firstlaunch";

	public static void app_launched(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences("apprater", 0);
		if (p.getBoolean(KEY_DONT_SHOW, false))
			return;

		long count = p.getLong(KEY_LAUNCH_COUNT, 0) + 1;
		long first = p.getLong(KEY_FIRST_LAUNCH, 0);
		SharedPreferences.Editor e = p.edit();
		e.putLong(KEY_LAUNCH_COUNT, count);
		if (first == 0) {
			first = System.currentTimeMillis();
			e.putLong(KEY_FIRST_LAUNCH, first);
		}
		e.commit();

		if (count >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= first + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000)
			showRateDialog(ctx, p);
	}

	static void showRateDialog(final Context ctx, final SharedPreferences p) {
		new AlertDialog.Builder(ctx)
			.setTitle(R.string.rate_it)
			.setMessage(R.string.rate_message)
			.setCancelable(false)
			.setPositiveButton(R.string.rate_it, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					p.edit().putBoolean(KEY_DONT_SHOW, true).commit();
					try {
						ctx.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + ctx.getPackageName())));
					} catch (Exception e) {
						Log.e(TAG, "No market app: " + e.toString());
					}
				}
			})
			.setNeutralButton(R.string.remind_me_later, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					p.edit().putLong(KEY_LAUNCH_COUNT, 0)
						.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).commit();
				}
			})
			.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					p.edit().putBoolean(KEY_DONT_SHOW, true).commit();
				}
			})
			.show();
	}
}
