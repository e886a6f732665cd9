/*
 * Posts a status-bar notification for a scheduled transaction and then closes at once without
 * showing a screen. The text joins the pay, to and from strings with the amount, payee, bracketed
 * category and account taken from the launching intent's extras. Tapping the notification opens
 * Finance_androidActivity, and FLAG_AUTO_CANCEL removes it on that tap. The notify id is a fixed
 * resource id, so a later post replaces the earlier one.
 */
package com.kevin.finance;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class ShowNotification extends Activity {

	final static String TAG = "ShowNotification";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "OnCreate()");
		NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		Notification notification = new Notification(R.drawable.logo,
				getText(R.string.schedule_transaction).toString(),
				System.currentTimeMillis());

		Bundle extras = this.getIntent().getExtras();
		
		String info = getText(R.string.pay).toString() + " "
				+ extras.getString("amount") + " "
				+ getText(R.string.report_chart_to).toString() + " "
				+ extras.getString("payee") + " " + "["
				+ extras.getString("category") + "] " + " "
				+ getText(R.string.report_chart_from)
				+ " " + extras.getString("account");
		
		Intent act = new Intent(this, Finance_androidActivity.class);
		PendingIntent contentIntent = PendingIntent
				.getActivity(this, 0, act, 0);
		notification.setLatestEventInfo(this, "KA Finance", info,
				contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNM.notify(R.id.cbAllowPullDownInAccount, notification);
		
	    finish();
	}
}
