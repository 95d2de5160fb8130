package com.lornerex.photochina2013;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.androidquery.callback.AjaxCallback;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import forumstub.ForumServer;
import forumstub.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Runs the app against the stand-in server on Wi-Fi, and resets the app's statics after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void startServer() throws Exception {
		ForumServer.start();
		StartApp.loadNativeGraphics();
		StartApp.network(ConnectivityManager.TYPE_WIFI, "WIFI");
	}

	@After
	public void resetStatics() {
		AjaxCallback.cancel();
		PhotoChinaApp.pcList.clear();
		PhotoChinaApp.mcList.clear();
		PhotoChinaApp.smileList.clear();
		PhotoChinaApp.username = PhotoChinaApp.password = PhotoChinaApp.splashurl = "";
		PhotoChinaApp.uid = PhotoChinaApp.old_uid = PhotoChinaApp.pc = PhotoChinaApp.mc = 0;
		PhotoChinaApp.margin = PhotoChinaApp.old_margin = 4;
		PhotoChinaApp.height = PhotoChinaApp.old_height = 240;
		PhotoChinaApp.style = PhotoChinaApp.old_style = 1;
		PhotoChinaApp.order = PhotoChinaApp.old_order = 0;
		PhotoChinaApp.delcache = PhotoChinaApp.no3gwaring = PhotoChinaApp.scoreok = false;
		PhotoChinaApp.photolistapi = "http://p.photoforum.example/api/";
		PhotoChinaApp.postapi = "http://p.photoforum.example/photoapi/photoid/";
		PhotoChinaApp.newpostapi = "http://p.photoforum.example/replyapi/";
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		StartApp.waitFor(done);
	}

	/** Runs the main looper for a moment, so that a frame is laid out and drawn. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		return StartApp.show(type, intent).get();
	}

	/** Starts the activity that the given one asked to start last. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from, Class<T> type) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** Chooses an options-menu item as a tap would, handing over the real item. */
	static void menu(Activity activity, int id) {
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
		idle();
	}

	/** Drags a finger through the given x, y points. */
	static void drag(View view, float... xy) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, xy[i], xy[i + 1], 0));
		}
	}

	/** Scrolls the screen's pull-to-refresh list to its end and pulls it up. */
	static void pull(Activity activity) {
		PullToRefreshListView view = (PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list);
		view.getRefreshableView().setSelection(view.getRefreshableView().getCount() - 1);
		idle();
		drag(view, 100, 400, 100, 380, 100, 370, 100, -300, 100, -300);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Hands a reply to one of the activity's own background tasks, as its work would on finishing. */
	static void reply(Activity activity, String task, String reply) throws Exception {
		Class<?> type = Class.forName(activity.getClass().getName() + "$" + task);
		Constructor<?> make = type.getDeclaredConstructor(activity.getClass());
		Method done = type.getDeclaredMethod("onPostExecute", String.class);
		make.setAccessible(true);
		done.setAccessible(true);
		done.invoke(make.newInstance(activity), reply);
	}

	/** The extras a tap on the thumbnail of photo 2029, a single picture, hands to PhotoActivity. */
	static Intent viewer(int award, int group, String replycount) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class);
		intent.putExtra("photoid", 2029).putExtra("photogroupid", group).putExtra("uid", 5).putExtra("award", award)
				.putExtra("uploads", 1).putExtra("date", "1373369600").putExtra("sumscore", "12")
				.putExtra("replycount", replycount).putExtra("views", "549").putExtra("title", "Canal houses")
				.putExtra("username", "ada").putExtra("uploaddir", "2013/06/").putExtra("uploadfile", "2029a.jpg")
				.putExtra("pc", "Documentary").putExtra("bf", "Sony A7").putExtra("lf", "50mm f/1.4")
				.putExtra("ff", "Digital").putExtra("fromAlbums", false);
		return intent;
	}

	static PhotoListActivity loadedList() throws InterruptedException {
		PhotoListActivity list = start(PhotoListActivity.class, new Intent());
		waitFor(() -> !list.alllist.isEmpty());
		return list;
	}

	/** The photos of the laid-out rows, then those waiting to fill a row. */
	static List<Map<String, Object>> photos(ArrayList<ArrayList<Map<String, Object>>> rows,
			List<Map<String, Object>> waiting) {
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		for (List<Map<String, Object>> row : rows) {
			all.addAll(row);
		}
		all.addAll(waiting);
		return all;
	}
}
