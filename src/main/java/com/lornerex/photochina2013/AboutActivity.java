/*
 * Fills the about screen with the app name, PhotoChinaApp.ver and the ver_msn string, parsed as
 * HTML with a rule between them, and closes when the action bar's up arrow is tapped.
 */
package com.lornerex.photochina2013;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

public class AboutActivity extends SherlockActivity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.about);
		TextView aboutView = (TextView) findViewById(R.id.about);
		aboutView.setText(Html.fromHtml(getResources().getString(R.string.app_name) + " "
				+ PhotoChinaApp.ver + "<hr/>" + getResources().getString(R.string.ver_msn)));
		// Without a LinkMovementMethod, links in the parsed HTML would show but not respond to
		// taps.
		aboutView.setMovementMethod(LinkMovementMethod.getInstance());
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
		return super.onOptionsItemSelected(item);
	}
}
