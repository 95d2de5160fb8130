/*
 * Shows the app's about page, with a status line on whether a newer version exists. onCreate loads
 * the static about text and, when isWifi() does not return 1, a warning string. It then starts
 * GetNewVerInfo, which fetches the version reply off the UI thread. onPostExecute parses that
 * reply into aboutapp, and upAbout renders aboutapp above the static text as HTML.
 */
package com.lornerex.photochina2013;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import org.json.JSONObject;

public class UpdateActivity extends SherlockActivity {
	TextView aboutView;
	String aboutapp = "";
	String about = "";
	String wifiwaring = "";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.about);
		aboutView = (TextView) findViewById(R.id.about);
		about = getResources().getString(R.string.ver_msn);

		// wifiwaring stays empty unless isWifi() returns something other than 1. It is only ever
		// used as the third argument of the aboutapp template.
		if (PhotoChinaApp.getInstance().isWifi() != 1){
			wifiwaring = getResources().getString(R.string.wifiwaring);
		}

		new GetNewVerInfo().execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		default:
			break;
		}
		// The home item finishes the activity but still falls through to the superclass handler.
		return super.onOptionsItemSelected(item);
	}

	private class GetNewVerInfo extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String ret;
			try {
				Util util = new Util(UpdateActivity.this);
				ret = util.getNewVerInfo();
			} catch (Exception e) {
				ret = e.getMessage();
			}
			return ret;
		}

		/**
		 * Runs on the UI thread with the string from doInBackground. That string can be an
		 * exception message, and any non-JSON input is swallowed by the empty catch. In that case
		 * aboutapp keeps its current value ("" at first), and upAbout still shows the rule and the
		 * about text.
		 */
		protected void onPostExecute(String retSrc) {
			try {
				JSONObject jo = new JSONObject(retSrc);
				int hasnew = jo.getInt("hasnew");
				String ver = jo.getString("ver");
				if (hasnew == 1) {
					String url = jo.getString("url");

					// Template arguments in order: the server's version, the installed
					// PhotoChinaApp.ver, the optional Wi-Fi warning, and the download url. The
					// server's "info" text is then appended.
					aboutapp = String.format(
							getResources().getString(R.string.aboutapp), ver,
							PhotoChinaApp.ver, wifiwaring, url);
					aboutapp += jo.getString("info");
				} else {
					aboutapp = String.format(
							getResources().getString(R.string.isnew),
							PhotoChinaApp.ver);
				}
			} catch (Exception e) {

			}
			upAbout();
		}
	}

	private void upAbout() {
		this.aboutView.setText(Html.fromHtml(aboutapp + "<hr/>" + about));
		// LinkMovementMethod makes the links produced by Html.fromHtml respond to taps.
		this.aboutView.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
