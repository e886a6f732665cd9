package com.kevin.finance;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start of the program under Robolectric, which stands in for the Android host: it builds the
 * real Finance_androidActivity, waits for its start-up work, prints the tab titles and the texts of
 * the visible tab and saves a picture of the window as target/start-screen.png. Not a test (no
 * "Test" in its name): run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FinanceLauncher {

	/** Starts the program as the host does and returns once its tabs are up. */
	static Finance_androidActivity startProgram() throws InterruptedException {
		ActivityController<Finance_androidActivity> controller = Robolectric.buildActivity(Finance_androidActivity.class).setup();
		Finance_androidActivity activity = controller.get();
		for (int i = 0; i < 600 && !activity.mUiInitialed; i++) {
			idle(50);
		}
		idle(50);
		return activity;
	}

	/** Lets the program's worker threads and the main looper run for a while. */
	static void idle(long millis) throws InterruptedException {
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether some thread is still inside the run() of the given worker class. */
	static boolean running(Class<?> worker) {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().equals(worker.getName()) && frame.getMethodName().equals("run"))
					return true;
		return false;
	}

	@Test
	public void start() throws Exception {
		Finance_androidActivity activity = startProgram();
		TabWidget tabs = Finance_androidActivity.getTabHost().getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			System.out.println("Tab: " + ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tvMsg)).getText());
		}
		View content = activity.findViewById(android.R.id.tabcontent);
		printTexts(content);

		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/start-screen.png");
		try (FileOutputStream os = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("Picture: " + out.getAbsolutePath());
	}

	static void printTexts(View v) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
			System.out.println("Text: " + ((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
