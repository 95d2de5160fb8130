/*
 * Drives login, logout, the user's own album and the settings screen through the real activities
 * against the forum server that AppTest starts. Login state lives both in the user_info
 * preferences and in PhotoChinaApp statics, so tests check both. The helpers either type into
 * LoginActivity and press its login item, or seed a stored login and launch from SplashActivity so
 * the app reads it as a real start does.
 */
package com.lornerex.photochina2013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class AccountTest extends AppTest {

	/**
	 * The preferences file holding the stored login under the keys uid, name and pass.
	 */
	static SharedPreferences userInfo() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("user_info", 0);
	}

	static void logIn(Activity login, String name, String password) {
		((EditText) login.findViewById(R.id.username)).setText(name);
		((EditText) login.findViewById(R.id.password)).setText(password);
		menu(login, R.id.login);
	}

	/** Starts the app from its splash with a stored login, as a launch does. */
	static PhotoListActivity loggedInList() throws Exception {
		// Stores uid 3 with mei's credentials before the splash starts, so the app begins logged
		// in; commit rather than apply makes the write land before the launch.
		userInfo().edit().putInt("uid", 3).putString("name", "mei").putString("pass", "bokeh").commit();
		SplashActivity splash = start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		// Advances the main looper by two seconds so the splash has started the list before next()
		// looks for it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		PhotoListActivity list = next(splash, PhotoListActivity.class);
		waitFor(() -> !list.alllist.isEmpty());
		return list;
	}

	@Test
	public void aGoodLoginIsSavedAndShownInTheBar() throws Exception {
		PhotoListActivity list = loadedList();
		menu(list, R.id.login);
		LoginActivity login = next(list, LoginActivity.class);
		logIn(login, "mei", "bokeh");
		waitFor(login::isFinishing);
		assertEquals(3, userInfo().getInt("uid", 0));
		assertEquals("mei", userInfo().getString("name", ""));
		assertEquals("bokeh", userInfo().getString("pass", ""));
		// Hands the list the login screen's result so it redraws its bar and menu for the new
		// user.
		shadowOf(list).receiveResult(login.getIntent(), Activity.RESULT_CANCELED, null);
		assertEquals("Logged in as mei", list.getSupportActionBar().getSubtitle());
		// The options menu the list keeps in a private field, read by reflection to check which
		// items show.
		Menu menu = ReflectionHelpers.getField(list, "menu");
		assertTrue(menu.findItem(R.id.logout).isVisible());
		assertEquals("Log out mei", menu.findItem(R.id.logout).getTitle().toString());
		assertFalse(menu.findItem(R.id.login).isVisible());
		assertTrue(menu.findItem(R.id.myalbums).isEnabled());
	}

	@Test
	public void aBadOrEmptyLoginShowsTheServersMessage() throws Exception {
		LoginActivity login = start(LoginActivity.class, new Intent());
		TextView tip = (TextView) login.findViewById(R.id.tip);
		logIn(login, "mei", "wrong");
		waitFor(() -> tip.length() > 0);
		assertEquals("Wrong user name or password", tip.getText().toString());
		// Empty fields get the server's message in the same tip view; a failed login leaves the
		// screen open and uid at 0.
		logIn(login, "", "");
		waitFor(() -> tip.length() > 0);
		assertEquals("Enter your user name", tip.getText().toString());
		assertFalse(login.isFinishing());
		assertEquals(0, PhotoChinaApp.uid);
	}

	@Test
	public void logoutAsksFirstThenCancelKeepsTheUserAndOkClearsIt() throws Exception {
		PhotoListActivity list = loggedInList();
		Menu menu = ReflectionHelpers.getField(list, "menu");
		assertEquals("Logged in as mei", list.getSupportActionBar().getSubtitle());
		// Logout first asks in the title and swaps the menu for ok and cancel; cancel restores the
		// title and menu and keeps uid 3.
		menu(list, R.id.logout);
		assertEquals("Log out mei?", list.getTitle());
		assertTrue(menu.findItem(R.id.ok).isVisible() && menu.findItem(R.id.cancel).isVisible());
		assertFalse(menu.findItem(R.id.setting).isVisible() || menu.findItem(R.id.menu).isVisible());
		menu(list, R.id.cancel);
		assertEquals("Photo Forum", list.getTitle());
		assertEquals("Logged in as mei", list.getSupportActionBar().getSubtitle());
		assertTrue(menu.findItem(R.id.setting).isVisible() && !menu.findItem(R.id.ok).isVisible());
		assertEquals(3, PhotoChinaApp.uid);

		menu(list, R.id.logout);
		// Confirming clears the static uid and the stored login, drops the subtitle, shows login
		// again and disables my albums.
		menu(list, R.id.ok);
		assertEquals(0, PhotoChinaApp.uid);
		assertEquals(0, userInfo().getInt("uid", -1));
		assertEquals("", userInfo().getString("name", null));
		assertNull(list.getSupportActionBar().getSubtitle());
		assertEquals("Photo Forum", list.getTitle());
		assertTrue(menu.findItem(R.id.login).isVisible() && menu.findItem(R.id.menu).isVisible());
		assertFalse(menu.findItem(R.id.logout).isVisible() || menu.findItem(R.id.myalbums).isEnabled());
	}

	@Test
	public void myAlbumsListsTheUsersOwnPhotos() throws Exception {
		PhotoListActivity list = loggedInList();
		menu(list, R.id.myalbums);
		AlbumsActivity albums = next(list, AlbumsActivity.class);
		assertEquals("Photos by mei", albums.getTitle());
		waitFor(() -> !albums.alllist.isEmpty());
		// Rows and the waiting photos together give the user's three photos, newest id first; the
		// short page brings the end-of-list toast.
		List<Map<String, Object>> photos = photos(albums.alllist, albums.tmplist);
		assertEquals(Arrays.asList(2023, 2007, 1995), Arrays.asList(photos.get(0).get("photoid"),
				photos.get(1).get("photoid"), photos.get(2).get("photoid")));
		assertEquals(3, photos.size());
		assertEquals("No more photos", toast());

		// A user with no photos still gets one row, empty, so alllist stops being empty and the
		// wait ends.
		AlbumsActivity none = start(AlbumsActivity.class, new Intent().putExtra("uid", 9).putExtra("username", "new"));
		waitFor(() -> !none.alllist.isEmpty());
		assertTrue(none.alllist.get(0).isEmpty());
		assertEquals("No more photos", toast());
	}

	@Test
	public void settingsSaveTheKeysAndOnReturnTheListIsReLaidOrRefetched() throws Exception {
		PhotoListActivity list = loadedList();
		menu(list, R.id.setting);
		ConfigActivity config = next(list, ConfigActivity.class);
		for (String key : new String[] { "set_style", "set_order", "set_height", "set_margin", "set_delcache",
				"set_no3gwaring" }) {
			assertNotNull(key, config.findPreference(key));
		}
		((ListPreference) config.findPreference("set_height")).setValue("2");
		shadowOf(config).clickMenuItem(android.R.id.home);
		assertTrue(config.isFinishing());
		List<Integer> ids = PhotoListTest.ids(list);
		shadowOf(list).receiveResult(config.getIntent(), Activity.RESULT_CANCELED, null);
		assertEquals(300, PhotoChinaApp.height);
		assertEquals(ids, PhotoListTest.ids(list));
		PhotoListTest.assertRowsFill(list, 320);

		((ListPreference) config.findPreference("set_order")).setValue("1");
		shadowOf(list).receiveResult(config.getIntent(), Activity.RESULT_CANCELED, null);
		assertTrue(list.alllist.isEmpty());
		waitFor(() -> !list.alllist.isEmpty());
		assertEquals(2025, (int) PhotoListTest.ids(list).get(0));
	}

	@Test
	public void getconfigMapsTheHeightAndMarginChoicesToPixels() {
		SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Height "0" gives 180 pixels and margin "3" gives 9; height "2" gives 300 and margin "0"
		// gives 0.
		config.edit().putString("set_height", "0").putString("set_margin", "3").commit();
		PhotoChinaApp.getInstance().getconfig();
		assertEquals(180, PhotoChinaApp.height);
		assertEquals(9, PhotoChinaApp.margin);
		config.edit().putString("set_height", "2").putString("set_margin", "0").commit();
		PhotoChinaApp.getInstance().getconfig();
		assertEquals(300, PhotoChinaApp.height);
		assertEquals(0, PhotoChinaApp.margin);
		// A style of "2" with a height that is not a number leaves style 1, height 240 and margin
		// 4, although set_margin still holds "0".
		config.edit().putString("set_style", "2").putString("set_height", "tall").commit();
		PhotoChinaApp.getInstance().getconfig();
		assertEquals(1, PhotoChinaApp.style);
		assertEquals(240, PhotoChinaApp.height);
		assertEquals(4, PhotoChinaApp.margin);
	}
}
