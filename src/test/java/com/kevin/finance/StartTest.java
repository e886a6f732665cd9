/*
 * Robolectric tests of the program's start. A first launch must build four tabs whose activities
 * all load, and it must fill the database with default categories, reports and one
 * currency-history row. It must also offer the View submenu and ask for confirmation before Back
 * finishes the activity. A second launch must leave those defaults at the same counts, so the
 * defaults are not added twice.
 */
package com.kevin.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.net.Uri;
import android.view.Menu;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import com.android.internal.view.menu.MenuBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: Finance_androidActivity with its tabs, the first-run defaults, the menu and Back. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Counts every row behind the URI with no selection, and closes the cursor before returning.
	 */
	static int count(Finance_androidActivity a, Uri uri) {
		Cursor c = a.getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void firstStartShowsFourTabsAndCreatesTheDefaults() throws Exception {
		Finance_androidActivity a = FinanceLauncher.startProgram();
		TabHost tabs = Finance_androidActivity.getTabHost();
		assertEquals(4, tabs.getTabWidget().getTabCount());
		assertEquals(33, count(a, FinanceDatabase.URI_CATEGORY));
		assertEquals(7, count(a, FinanceDatabase.URI_REPORT));
		Cursor c = a.getContentResolver().query(FinanceDatabase.URI_CURRENCY_HISTORY, null, "time=-2209161600000", null, null);
		assertEquals(1, c.getCount());
		c.close();

		// Walks the tabs from last to first so that selecting each one creates its activity, not
		// just the default first tab's.
		for (int i = 3; i >= 0; i--) {
			tabs.setCurrentTab(i);
			FinanceLauncher.idle(20);
			assertNotNull(a.getLocalActivityManager().getActivity(tabs.getCurrentTabTag()));
		}
		Menu menu = new MenuBuilder(a);
		assertTrue(a.onCreateOptionsMenu(menu));
		assertEquals(R.id.menuView, menu.getItem(1).getItemId());
		assertEquals(8, menu.getItem(1).getSubMenu().size());

		// Back must open a confirmation dialog, and pressing its positive button finishes the
		// activity.
		a.onBackPressed();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		FinanceLauncher.idle(0);
		assertTrue(a.isFinishing());
	}

	@Test
	public void secondStartAddsNoSecondSetOfDefaults() throws Exception {
		FinanceLauncher.startProgram();
		Finance_androidActivity again = FinanceLauncher.startProgram();
		assertEquals(33, count(again, FinanceDatabase.URI_CATEGORY));
		assertEquals(7, count(again, FinanceDatabase.URI_REPORT));
		assertEquals(1, count(again, FinanceDatabase.URI_CURRENCY));
	}
}
