/*
 * The app's start here, where its host is Robolectric: starts the stand-in server, runs the real
 * app from its launcher activity (SplashActivity, with PhotoChinaApp as the application) on Wi-Fi,
 * lets the splash open PhotoListActivity, waits for the first page and prints what the screen
 * shows. Run it with: mvn -B test -Dtest=StartApp
 * Its helpers, which stand in for the host's network and timing, serve the tests too.
 */
package forumstub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.lornerex.photochina2013.PhotoListActivity;
import com.lornerex.photochina2013.SplashActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/** Makes the host's active network one of the given type name, as isWifi() reads it. */
	public static void network(int type, String typeName) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/**
	 * Loads the host's native graphics, with the class references its file decoding needs, on the
	 * main thread: loaded first by a picture decoded on a background thread, it aborts the JVM.
	 */
	public static void loadNativeGraphics() throws IOException {
		File empty = File.createTempFile("empty", ".jpg");
		try (FileInputStream in = new FileInputStream(empty)) {
			BitmapFactory.decodeFileDescriptor(in.getFD());
		}
		empty.delete();
	}

	/** Runs the main looper, frames included, until done holds, while the app's background work goes on. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	/** Whether every thumbnail on screen shows its picture, no longer the loading placeholder. */
	public static boolean thumbnailsLoaded(ViewGroup list) {
		int thumbnails = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i) instanceof LinearLayout) {
				LinearLayout row = (LinearLayout) list.getChildAt(i);
				for (int j = 0; j < row.getChildCount(); j++, thumbnails++) {
					Drawable shown = ((ImageView) row.getChildAt(j)).getDrawable();
					if (!(shown instanceof BitmapDrawable) || ((BitmapDrawable) shown).getBitmap().getWidth() < 100) {
						return false;
					}
				}
			}
		}
		return thumbnails > 0;
	}

	/**
	 * Builds and shows an activity while holding back the app's background tasks, which then run:
	 * a device draws its first frame, and so makes the options menu, before the network answers,
	 * and a server on this machine would answer first.
	 */
	public static <T extends Activity> ActivityController<T> show(Class<T> type, Intent intent) {
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		return controller;
	}

	@Test
	public void run() throws Exception {
		ForumServer.start();
		loadNativeGraphics();
		network(ConnectivityManager.TYPE_WIFI, "WIFI");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("splash finished: " + splash.isFinishing() + ", opened " + next.getComponent().getClassName());
		PhotoListActivity list = show(PhotoListActivity.class, next).get();
		waitFor(() -> list.getListView().getAdapter() != null && list.getListView().getAdapter().getCount() > 2);
		waitFor(() -> thumbnailsLoaded(list.getListView()));
		ListAdapter rows = list.getListView().getAdapter();
		System.out.println("title: " + list.getTitle());
		System.out.println("subtitle: " + list.getSupportActionBar().getSubtitle());
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) instanceof List) {
				StringBuilder line = new StringBuilder("row " + i + ":");
				for (Object o : (List<?>) rows.getItem(i)) {
					Map<?, ?> photo = (Map<?, ?>) o;
					line.append("  ").append(photo.get("title")).append(" ").append(photo.get("width")).append("x")
							.append(photo.get("height"));
				}
				System.out.println(line);
			}
		}
	}
}
