package com.lornerex.photochina2013;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.androidquery.AQuery;
import com.google.analytics.tracking.android.EasyTracker;

public class SplashActivity extends Activity {

	Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			// When relaunched onto an existing task, close at once instead of showing the splash
			// again.
			if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0){ 
				finish(); 
				return;
			} 
		}catch(Exception e){}
		setContentView(R.layout.splash);
		
		// The stored splash address is read first. The remote splash image is fetched only on
		// Wi-Fi and with a non-empty URL; otherwise the splash drawable stays.
		PhotoChinaApp.getInstance().getconfig();
		if(PhotoChinaApp.getInstance().isWifi()==1){
			if(!PhotoChinaApp.splashurl.equals("")){
			AQuery aq = new AQuery(this);
			aq.id(R.id.splash).image(PhotoChinaApp.splashurl, false, true, 0, R.drawable.splash);
			}
		}
		// After 2000 ms the photo list opens, unless the splash has been closed by then.
		handler.postDelayed(new SplashHandler(), 2000);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	class SplashHandler implements Runnable {
		public void run() {
			startActivity(new Intent(getApplication(), PhotoListActivity.class));
			// Finish so that Back from the list does not return here.
			SplashActivity.this.finish();
		}

	}
}
