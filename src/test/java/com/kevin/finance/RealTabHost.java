package com.kevin.finance;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part of the tabs under Robolectric, named in robolectric.properties: Robolectric's
 * own TabHost shadow keeps tab specs without starting their activities, so the framework's TabHost
 * and TabSpec run as they are, and the tab activities that LocalActivityManager starts are built
 * by Robolectric with the tab owner as their parent, as a device does.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(LocalActivityManager.class)
	public static class RealLocalActivityManager {
		@RealObject LocalActivityManager real;
		private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();

		@Implementation
		protected Window startActivity(String id, Intent intent) throws Exception {
			ActivityController<? extends Activity> child = started.get(id);
			if (child == null) {
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				child = Robolectric.buildActivity(cls, intent);
				Activity parent = (Activity) field(LocalActivityManager.class, "mParent").get(real);
				field(Activity.class, "mParent").set(child.get(), parent);
				org.robolectric.Shadows.shadowOf(child.get()).setParent(parent);
				child.get().getWindow().setContainer(parent.getWindow());
				child.create().start().postCreate(null).resume();
				started.put(id, child);
			} else {
				child.resume();
			}
			return child.get().getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> child = started.get(id);
			return child == null ? null : child.get();
		}

		private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
			Field f = cls.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		}
	}
}
