/*
 * Checks the photo list screen end to end: the page it asks the server for, how photos are packed
 * into rows that fill the screen width, paging by pulling up, filtering from the sliding menu's
 * category and colour lists, the mobile-data warning, the keys that hide or quit, cache removal on
 * exit and relayout on rotation. Photos sit in alllist, a list of rows, plus tmplist, those not
 * yet filling a row; the helpers read both in that order.
 */
package com.lornerex.photochina2013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import forumstub.StartApp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class PhotoListTest extends AppTest {

	/**
	 * The pull mode shows whether pulling up can still load a page: PULL_FROM_END while pages
	 * remain, DISABLED after the last.
	 */
	static PullToRefreshBase.Mode pullMode(PhotoListActivity list) {
		return ((PullToRefreshListView) list.findViewById(R.id.pull_refresh_list)).getMode();
	}

	/**
	 * Photo ids in display order, laid-out rows first, then the photos waiting for a row.
	 */
	static List<Integer> ids(PhotoListActivity list) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Map<String, Object> photo : photos(list.alllist, list.tmplist)) {
			ids.add((Integer) photo.get("photoid"));
		}
		return ids;
	}

	/** Each row's photos share one height and, with the margins between them, span the width. */
	static void assertRowsFill(PhotoListActivity list, int width) {
		// When finish is set the last row in alllist is skipped and not checked against the width.
		for (List<Map<String, Object>> row : list.alllist.subList(0, list.alllist.size() - (list.finish ? 1 : 0))) {
			int sum = PhotoChinaApp.margin * (row.size() - 1);
			for (Map<String, Object> photo : row) {
				assertEquals(row.get(0).get("height"), photo.get("height"));
				sum += (Integer) photo.get("width");
			}
			// The tolerance grows with the row: three photos with a margin of 4 may miss the width
			// by up to 18 pixels, 4 plus 2 per photo.
			assertTrue(row + " spans " + sum, Math.abs(sum - width) <= row.size() * (PhotoChinaApp.margin + 2));
		}
	}

	static void choose(AdapterView<?> menu, int position) {
		// Clicks through the adapter's own view for that position, passing the position as the id
		// too, so the click listener runs as on a tap.
		menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
	}

	@Test
	public void photoListFetchesThePageTheSettingsAskForAndLaysItOutToTheScreenWidth() throws Exception {
		// Order "1" asks for the list by views: the 30 photos of page one must come in falling
		// view counts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("set_order", "1").commit();
		PhotoListActivity list = loadedList();
		List<Map<String, Object>> photos = photos(list.alllist, list.tmplist);
		assertEquals(30, photos.size());
		for (int i = 1; i < photos.size(); i++) {
			assertTrue((Integer) photos.get(i - 1).get("views") >= (Integer) photos.get(i).get("views"));
		}
		assertFalse(list.finish);
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_END, pullMode(list));
		assertRowsFill(list, 320);
		waitFor(() -> StartApp.thumbnailsLoaded(list.getListView()));
	}

	@Test
	public void pullingAppendsTheNextPageInServerOrderAndTheShortLastPageEndsPulling() throws Exception {
		PhotoListActivity list = loadedList();
		ArrayList<Map<String, Object>> firstRow = list.alllist.get(0);
		// A pull against a path that gives no list shows the error toast but keeps what was
		// loaded; the next pull with the right path appends the second page.
		PhotoChinaApp.photolistapi = "http://p.photoforum.example/gone/";
		pull(list);
		waitFor(() -> toast() != null);
		assertEquals("The list could not be loaded", toast());
		PhotoChinaApp.photolistapi = "http://p.photoforum.example/api/";
		pull(list);
		waitFor(() -> list.finish);
		// The first row object itself survives, so paging appends rows rather than rebuilding
		// them.
		assertSame(firstRow, list.alllist.get(0));
		List<Integer> expected = new ArrayList<Integer>();
		// Page one and the short page two hold ids 2029 down to 1990, forty photos in server
		// order; the short page sets finish, shows the end toast and disables pulling.
		for (int id = 2029; id >= 1990; id--) {
			expected.add(id);
		}
		assertEquals(expected, ids(list));
		assertEquals("No more photos", toast());
		assertEquals(PullToRefreshBase.Mode.DISABLED, pullMode(list));
		assertRowsFill(list, 320);
	}

	@Test
	public void aBadReplyGivesTheErrorToast() throws Exception {
		PhotoChinaApp.photolistapi = "http://p.photoforum.example/gone/";
		PhotoListActivity list = start(PhotoListActivity.class, new Intent());
		waitFor(() -> toast() != null);
		assertEquals("The list could not be loaded", toast());
		assertTrue(list.alllist.isEmpty());
	}

	@Test
	public void choosingACategoryFiltersTheListFromPageOne() throws Exception {
		PhotoListActivity list = loadedList();
		// The home item opens the sliding menu sm.
		shadowOf(list).clickMenuItem(android.R.id.home);
		assertTrue(list.sm.isMenuShowing());
		AdapterView<?> categories = (AdapterView<?>) list.sm.findViewById(R.id.pc);
		// Position 2 of the category list sets PhotoChinaApp.pc to 2, marks that row selected,
		// closes the menu and reloads from page one with only Portrait photos.
		choose(categories, 2);
		assertEquals(2, PhotoChinaApp.pc);
		assertEquals(2, ((MenuAdapter) categories.getAdapter()).selectedPosition);
		assertFalse(list.sm.isMenuShowing());
		waitFor(() -> !list.alllist.isEmpty());
		assertEquals(Arrays.asList(2023, 2015, 2007, 1999, 1991), ids(list));
		for (Map<String, Object> photo : photos(list.alllist, list.tmplist)) {
			assertEquals("Portrait", photo.get("photoclass"));
		}
	}

	@Test
	public void aCategoryWithNoPhotosEndsTheList() throws Exception {
		PhotoListActivity list = loadedList();
		// Position 25 picks a category with no photos: the list gets an empty row and the end
		// toast.
		choose((AdapterView<?>) list.sm.findViewById(R.id.pc), 25);
		waitFor(() -> !list.alllist.isEmpty());
		assertTrue(ids(list).isEmpty());
		assertEquals("No more photos", toast());
	}

	@Test
	public void aFlingOpensTheColourGridAndAColourFiltersTheList() throws Exception {
		PhotoListActivity list = loadedList();
		AdapterView<?> colours = (AdapterView<?>) list.sm.findViewById(R.id.mc);
		assertEquals(View.INVISIBLE, colours.getVisibility());
		// A horizontal drag from x 300 to 40 opens the menu and, with it, the colour grid that is
		// invisible until then.
		drag(list.sm, 300, 200, 170, 200, 40, 200);
		assertTrue(list.sm.isMenuShowing());
		assertEquals(View.VISIBLE, colours.getVisibility());
		// Position 20 of the colour grid sets PhotoChinaApp.mc to 112 and reloads the list with
		// that colour's photos.
		choose(colours, 20);
		assertEquals(112, PhotoChinaApp.mc);
		assertFalse(list.sm.isMenuShowing());
		waitFor(() -> !list.alllist.isEmpty());
		assertEquals(Arrays.asList(2022, 2014, 2006, 1998, 1990), ids(list));
	}

	@Test
	public void refreshReloadsFromPageOne() throws Exception {
		PhotoListActivity list = loadedList();
		pull(list);
		waitFor(() -> list.finish);
		// Refresh after the list has ended starts again at one full page of 30 and turns pulling
		// back on.
		menu(list, R.id.refresh);
		waitFor(() -> !list.alllist.isEmpty());
		assertEquals(30, ids(list).size());
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_END, pullMode(list));
	}

	@Test
	public void offWifiTheWarningAsksBeforeLoading() throws Exception {
		// On mobile data the list asks before loading; going on loads it, while declining finishes
		// the screen with nothing fetched.
		StartApp.network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
		PhotoListActivity list = start(PhotoListActivity.class, new Intent());
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You are not on Wi-Fi: photos load over mobile data. Go on?", shadowOf(warning).getMessage());
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !list.alllist.isEmpty());

		PhotoListActivity declined = start(PhotoListActivity.class, new Intent());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(declined.isFinishing());
		assertTrue(declined.alllist.isEmpty());
	}

	@Test
	public void quitBackAndTheMenuKeyLeaveOrHide() throws Exception {
		PhotoListActivity list = loadedList();
		// The menu key hides the action bar; after a second press the looper runs a second before
		// the bar is checked as shown again.
		list.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertFalse(list.getSupportActionBar().isShowing());
		list.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(list.getSupportActionBar().isShowing());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back first closes an open sliding menu with no toast, then shows the press-again toast,
		// and only a third Back finishes the screen.
		list.sm.toggle();
		list.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(list.sm.isMenuShowing());
		assertEquals(null, toast());
		list.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("Press Back again to quit", toast());
		assertFalse(list.isFinishing());
		list.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(list.isFinishing());

		PhotoListActivity other = loadedList();
		menu(other, R.id.quit);
		assertTrue(other.isFinishing());
	}

	@Test
	public void leavingWithCacheClearingOnDeletesTheCache() throws Exception {
		// With set_delcache on, destroying the screen removes the whole cache directory, including
		// files kept under aquery.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("set_delcache", true).commit();
		ActivityController<PhotoListActivity> controller = StartApp.show(PhotoListActivity.class, new Intent());
		File cache = controller.get().getCacheDir();
		File cached = new File(new File(cache, "aquery"), "picture");
		assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());
		controller.pause().stop().destroy();
		assertFalse(cache.exists());
	}

	@Test
	public void deleteDirDeletesATreeDepthFirst() throws Exception {
		File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tree");
		new File(root, "a/b").mkdirs();
		new File(root, "a/b/c").createNewFile();
		new File(root, "d").createNewFile();
		assertTrue(PhotoListActivity.deleteDir(root));
		assertFalse(root.exists());
	}

	@Test
	public void rotationLaysTheRowsOutForTheNewWidth() throws Exception {
		ActivityController<PhotoListActivity> controller = StartApp.show(PhotoListActivity.class, new Intent());
		PhotoListActivity list = controller.get();
		waitFor(() -> !list.alllist.isEmpty());
		List<Integer> before = ids(list);
		// The landscape qualifier widens the screen to 470 pixels; the same activity survives the
		// change and lays the same photos out for the new width.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertSame(list, controller.get());
		assertEquals(before, ids(list));
		assertRowsFill(list, 470);
	}

	@Test
	public void thumbnailsComeFromTheFolderOfTheirThousand() throws Exception {
		ArrayList<ArrayList<Map<String, Object>>> rows = new ArrayList<ArrayList<Map<String, Object>>>();
		rows.add(new ArrayList<Map<String, Object>>());
		// Two 150-by-150 photos, ids 2000 and 2001, in one hand-built row, so only the adapter
		// fetches their thumbnails.
		for (int id : new int[] { 2000, 2001 }) {
			Map<String, Object> photo = new HashMap<String, Object>();
			photo.put("photoid", id);
			photo.put("width", 150);
			photo.put("height", 150);
			rows.get(0).add(photo);
		}
		PhotoListAdapter adapter = new PhotoListAdapter(RuntimeEnvironment.getApplication(), R.layout.photoitem, rows, false);
		LinearLayout list = new LinearLayout(RuntimeEnvironment.getApplication());
		list.addView(adapter.getView(0, null, list));
		waitFor(() -> StartApp.thumbnailsLoaded(list));
	}
}
