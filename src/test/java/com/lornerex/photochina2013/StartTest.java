/*
 * Tests the splash screen. One test checks that, after two seconds of main-looper time, the splash
 * hands over to the photo list and finishes. The other checks that the splash shows the picture at
 * the address stored in the "user_info" preferences.
 */
package com.lornerex.photochina2013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

	@Test
	public void theSplashOpensThePhotoListAfterTwoSeconds() throws Exception {
		SplashActivity splash = start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		assertTrue(splash.findViewById(R.id.splash) instanceof ImageView);
		// Advancing the main looper's clock by 2000 ms runs the splash's delayed step without real
		// waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(PhotoListActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void onWifiTheStoredSplashAddressIsShown() throws Exception {
		// The address is stored before the activity starts, so the splash finds it when it is
		// created.
		RuntimeEnvironment.getApplication().getSharedPreferences("user_info", 0).edit()
				.putString("splashurl", "http://image.photohub.example/photo/2013/06/2029a.jpg").commit();
		SplashActivity splash = start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		ImageView view = (ImageView) splash.findViewById(R.id.splash);
		// The placeholder is not a 160-pixel-wide bitmap, so this waits until the downloaded
		// picture is shown.
		waitFor(() -> view.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 160);
		int pixel = ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(80, 100);
		// A sample pixel, with red under 16 and green and blue over 240, shows that the picture's
		// colour was kept.
		assertTrue(Color.red(pixel) < 16 && Color.green(pixel) > 240 && Color.blue(pixel) > 240);
	}
}
