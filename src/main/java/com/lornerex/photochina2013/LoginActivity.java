/*
 * Signs a user in from the username and password fields when the login menu item is chosen.
 * CheckUser posts the credentials through Util.Login in the background and hands the reply text to
 * UserSubmit. UserSubmit expects a JSON object with "uid" and "message". A uid above zero is saved
 * to the private "user_info" preferences and to app-wide fields, and the screen closes; otherwise
 * the message, or a generic error if the reply cannot be parsed, is shown in the tip view.
 */
package com.lornerex.photochina2013;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import org.json.JSONObject;

public class LoginActivity extends SherlockActivity {
	/**
	 * Kept in fields because UserSubmit stores them only after the reply arrives.
	 */
	private String user = "";
	private String password = "";
	TextView tipView;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.login);
		tipView = (TextView) findViewById(R.id.tip);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getSupportMenuInflater().inflate(R.menu.login, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.cancel:
		case android.R.id.home:
			finish();
			// Returns false after finishing, so super does not see the cancel or home item.
			return false;
		case R.id.login:
			// Clears the previous message before a new attempt.
			tipView.setText("");
			user = ((EditText) findViewById(R.id.username)).getText().toString();
			password = ((EditText) findViewById(R.id.password)).getText().toString();
			// The credentials arrive in doInBackground as params[0] and params[1].
			new CheckUser().execute(user, password);
			return false;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private class CheckUser extends AsyncTask<String, Void, String> {
		private final ProgressDialog Dialog = new ProgressDialog(LoginActivity.this);

		@Override
		protected void onPreExecute() {
			Dialog.setMessage(getResources().getString(R.string.postinprogress));
			Dialog.show();
		}

		@Override
		protected String doInBackground(final String... params) {
			try {
				final Util util = new Util(LoginActivity.this);
				return util.Login(params[0], params[1]);
			} catch (final Exception e) {
				cancel(true);
				return null;
			}
		}

		@Override
		protected void onPostExecute(final String userinfo) {
			// The dialog is dismissed before the reply is handled, whatever the outcome.
			Dialog.dismiss();
			UserSubmit(userinfo);
		}
	}
	
	private void UserSubmit(String userinfo){
		try {
			// Text that is not a JSON object, or that lacks "uid" or "message", throws here and
			// shows the generic error string.
			final JSONObject response = new JSONObject(userinfo);
			final int uid = response.getInt("uid");
			final String message = response.getString("message");
			// Any uid above zero counts as success; zero or below shows the reply's own message.
			if(uid>0){
				SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
				// Three separate edits are each committed synchronously under the keys "uid",
				// "name" and "pass".
				userInfo.edit().putInt("uid", uid).commit();
				userInfo.edit().putString("name", user).commit();
				userInfo.edit().putString("pass", password).commit();
				// The app-wide fields are set too, so other screens see the login without reading
				// the preferences again.
				PhotoChinaApp.uid=uid;
				PhotoChinaApp.username=user;
				PhotoChinaApp.password=password;
				finish();
			}else{
				tipView.setText(message);
			}
		} catch (final Exception e) {
			tipView.setText(R.string.unerror);
		}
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
}
