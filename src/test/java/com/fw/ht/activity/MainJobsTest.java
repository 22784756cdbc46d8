/*
 * Checks Main's tab bar after login: the AppData URLs and name loaded from the server, the
 * activity each tab opens, the message tab's red dot, and the rebuild of the tabs when a device of
 * another model is selected through the com.fw.gps.device broadcast. The static helpers read the
 * specs kept by Robolectric's TabHost shadow through reflection, and MapsJobsTest calls tab to get
 * the terminal tab's intent.
 */
package com.fw.ht.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.fw.gps.util.AppData;
import com.fw.ht.R;

@RunWith(RobolectricTestRunner.class)
public class MainJobsTest extends AppTestSupport {

	/** The newest spec with this tag: Robolectric's TabHost shadow keeps every spec ever added. */
	@SuppressWarnings("unchecked")
	static TabHost.TabSpec spec(TabHost tabs, String tag) {
		List<TabHost.TabSpec> specs = ReflectionHelpers.getField(Shadow.extract(tabs), "tabSpecs");
		// Scanning from the end returns the latest spec: after a rebuild two tab_message specs
		// exist and the later one, pointing at DeviceMessage, wins; null when no spec has the tag.
		for (int i = specs.size() - 1; i >= 0; i--) {
			if (tag.equals(specs.get(i).getTag())) {
				return specs.get(i);
			}
		}
		return null;
	}

	/** The intent Main gives one of its tabs. */
	static Intent tab(Main main, String tag) {
		// The intent that opens the tab's activity, read from the newest spec with that tag.
		return shadowOf(spec(main.getTabHost(), tag)).getContentAsIntent();
	}

	static String target(TabHost tabs, String tag) {
		// Class name of the activity the tab's newest spec opens.
		return shadowOf(spec(tabs, tag)).getContentAsIntent().getComponent().getClassName();
	}

	/**
	 * Robolectric's TabActivity hands out a TabHost apart from the layout, with no widget or
	 * content frame, so clearAllTabs would fail there; give it both.
	 */
	static void giveTabHostItsViews(TabHost tabs) {
		// setField writes TabHost's private fields directly, so clearAllTabs has a widget and a
		// content frame to clear.
		ReflectionHelpers.setField(tabs, "mTabWidget", new TabWidget(tabs.getContext()));
		ReflectionHelpers.setField(tabs, "mTabContent", new FrameLayout(tabs.getContext()));
	}

	private static View redDot(TabHost tabs) {
		// The ivRed view inside the message tab's indicator view.
		return shadowOf(spec(tabs, "tab_message")).getIndicatorAsView().findViewById(R.id.ivRed);
	}

	@Test
	public void tabs() {
		Intent intent = logIn();
		Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
		AppData appData = AppData.GetInstance(main);
		// Both the find URL and the account name must have arrived before the checks.
		assertTrue(waitUntil(() -> appData.getFindUrl().length() > 0 && appData.getName().length() > 0));
		// Service and ddcbx URLs point at the local test server on port 8090.
		assertTrue(appData.getServiceUrl().startsWith("http://127.0.0.1:8090/"));
		assertTrue(appData.getDdcbxUrl().startsWith("http://127.0.0.1:8090/"));

		TabHost tabs = main.getTabHost();
		assertEquals(Home.class.getName(), target(tabs, "tab_home"));
		assertEquals(TerminalActivity.class.getName(), target(tabs, "tab_list"));
		assertEquals(DiscoverActivity.class.getName(), target(tabs, "tab_monitoring"));
		assertEquals(StatusActivity.class.getName(), target(tabs, "tab_message"));
		View red = redDot(tabs);
		assertEquals(View.VISIBLE, red.getVisibility());
		// Selecting the message tab hides the dot.
		tabs.setCurrentTabByTag("tab_message");
		assertEquals(View.GONE, red.getVisibility());

		// a switch to a model-150 device rebuilds the tabs and returns to the home tab
		appData.setOldDeviceModel(200);
		appData.setSelectedDevice(104);
		appData.setSelectedDeviceModel(150);
		// Needed before the broadcast, since the rebuild clears the existing tabs.
		giveTabHostItsViews(tabs);
		main.sendBroadcast(new Intent("com.fw.gps.device"));
		// Waits until the newest tab_message spec targets DeviceMessage; the assert that follows
		// fails if it never did.
		waitUntil(() -> DeviceMessage.class.getName().equals(target(tabs, "tab_message")));
		assertEquals(DeviceMessage.class.getName(), target(tabs, "tab_message"));
		// Tab 0 is the home tab, and the rebuilt message tab has no red dot.
		assertEquals(0, tabs.getCurrentTab());
		assertEquals(View.GONE, redDot(tabs).getVisibility());
	}
}
