/*
 * Tests the version check, the update and About screens, and the splash address that the photo
 * list stores. The tests read the list's private menu field by reflection to see how the check
 * changed it. They set PhotoChinaApp.ver to choose whether the app counts as up to date. They also
 * feed chosen check answers to the list, to show which answers change the stored splash address or
 * the menu.
 */
package com.lornerex.photochina2013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class VersionTest extends AppTest {
	/**
	 * This is the splash address the tests expect the list to store, both in the "user_info"
	 * preferences and in PhotoChinaApp.splashurl.
	 */
	static final String SPLASH = "http://image.photohub.example/photo/2013/06/2029a.jpg";

	/**
	 * Both UpdateActivity and AboutActivity show their text in a view with the id about.
	 */
	static String text(android.app.Activity activity) {
		return ((TextView) activity.findViewById(R.id.about)).getText().toString();
	}

	@Test
	public void aNewVersionSwapsTheMenuAndTheUpdateScreenShowsItsTextAndLink() throws Exception {
		PhotoListActivity list = loadedList();
		Menu menu = ReflectionHelpers.getField(list, "menu");
		// The check runs in the background after the list loads, so the test waits until the
		// update item's title changes.
		waitFor(() -> menu.findItem(R.id.update).getTitle().toString().equals("New version"));
		// When a newer version exists, the menu item also gets an icon.
		assertNotNull(menu.findItem(R.id.menu).getIcon());

		menu(list, R.id.update);
		UpdateActivity update = next(list, UpdateActivity.class);
		// The text names the newer version first, then the installed one.
		waitFor(() -> text(update).startsWith("New version 1.1 (you have 1.0)."));
		assertTrue(text(update).contains("Faster photo lists and colour filters."));
		assertTrue(text(update).endsWith(update.getString(R.string.ver_msn)));
		Spanned shown = (Spanned) ((TextView) update.findViewById(R.id.about)).getText();
		URLSpan[] links = shown.getSpans(0, shown.length(), URLSpan.class);
		// The download address in the text becomes a clickable URLSpan, and the first one found is
		// checked.
		assertEquals("http://forum.photoforum.example/app/photoforum-1.1.apk", links[0].getURL());
	}

	@Test
	public void theUpdateScreenSaysWhenThisVersionIsTheNewest() throws Exception {
		// Setting the installed version to the newest one makes the update screen report that no
		// update exists.
		PhotoChinaApp.ver = "1.1";
		UpdateActivity update = start(UpdateActivity.class, new Intent());
		waitFor(() -> text(update).startsWith("Version 1.1 is the newest."));
	}

	@Test
	public void onWifiTheListStoresTheSplashAddress() throws Exception {
		PhotoListActivity list = loadedList();
		SharedPreferences info = list.getSharedPreferences("user_info", 0);
		waitFor(() -> SPLASH.equals(info.getString("splashurl", "")));
		assertEquals(SPLASH, PhotoChinaApp.splashurl);
	}

	@Test
	public void onlyTheWordsTheChecksKnowChangeTheSplashOrTheMenu() throws Exception {
		PhotoChinaApp.ver = "1.1";
		PhotoListActivity list = loadedList();
		SharedPreferences info = list.getSharedPreferences("user_info", 0);
		// A "no" answer to the picture check stores an empty address.
		reply(list, "CheckPic", "no");
		assertEquals("", info.getString("splashurl", null));
		reply(list, "CheckPic", SPLASH);
		// After a real address is stored, an empty answer or any other word leaves the stored
		// address and PhotoChinaApp.splashurl unchanged.
		reply(list, "CheckPic", "");
		reply(list, "CheckPic", "busy");
		assertEquals(SPLASH, info.getString("splashurl", null));
		assertEquals(SPLASH, PhotoChinaApp.splashurl);

		Menu menu = ReflectionHelpers.getField(list, "menu");
		reply(list, "CheckNewVer", "0");
		// With ver set to 1.1, neither "0" nor an error text marks a new version, so the menu
		// keeps its default title and no icon.
		reply(list, "CheckNewVer", "Connection refused");
		assertEquals("Check for updates", menu.findItem(R.id.update).getTitle().toString());
		assertNull(menu.findItem(R.id.menu).getIcon());
	}

	@Test
	public void aboutShowsTheTextAndVersionAndHomeClosesIt() throws Exception {
		PhotoListActivity list = loadedList();
		menu(list, R.id.about);
		AboutActivity about = next(list, AboutActivity.class);
		assertTrue(text(about).startsWith("Photo Forum 1.0"));
		assertTrue(text(about).endsWith(about.getString(R.string.ver_msn)));
		// The home item in the action bar closes the About screen.
		shadowOf(about).clickMenuItem(android.R.id.home);
		assertTrue(about.isFinishing());
	}
}
