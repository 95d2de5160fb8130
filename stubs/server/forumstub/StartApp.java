/*
 * The app's start here, where its host is Robolectric: starts the stand-in server, runs the real
 * app from its launcher activity (SplashActivity, with PhotoChinaApp as the application) on Wi-Fi,
 * lets the splash open PhotoListActivity, waits for the first page and prints what the screen
 * shows. Run it with: mvn -B test -Dtest=StartApp
 */
package forumstub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.lornerex.photochina2013.PhotoListActivity;
import com.lornerex.photochina2013.SplashActivity;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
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

	/** Runs the main looper until done holds, while the app's background work goes on. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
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

	@Test
	public void run() throws Exception {
		ForumServer.start();
		network(ConnectivityManager.TYPE_WIFI, "WIFI");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("splash finished: " + splash.isFinishing() + ", opened " + next.getComponent().getClassName());
		PhotoListActivity list = Robolectric.buildActivity(PhotoListActivity.class, next).setup().visible().get();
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
