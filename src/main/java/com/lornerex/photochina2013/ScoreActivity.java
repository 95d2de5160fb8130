/*
 * Shows a form for sending a score, with an optional comment, for one photo. A right-hand sliding
 * panel of smiley icons inserts their text at the cursor. Photo id, score, scored flag and the
 * label of the chosen score arrive as extras from PostListActivity. The ok menu item sends them
 * through PostScore off the UI thread. After then either closes the form and sets
 * PhotoChinaApp.scoreok when the reply ends in ok, or shows the reply text in tipView.
 */
package com.lornerex.photochina2013;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;

public class ScoreActivity extends SlidingActivity {
	private String message = "";
	private int photoid = 0;
	private int scored = 0;
	private int score = 0;
	SlidingMenu sm;
	EditText messView;
	TextView tipView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.score);
		initSlidingMenu();
		String scorestr = getIntent().getExtras().getString("scorestr");
		scored = getIntent().getExtras().getInt("scored");
		score = getIntent().getExtras().getInt("score");

		TextView ssView = (TextView) findViewById(R.id.scorestr);
		tipView = (TextView) findViewById(R.id.tip);
		ssView.setText(String.format(
				getResources().getString(R.string.score_tip), scorestr));

		photoid = getIntent().getExtras().getInt("photoid");

		// Cleared on every start, so only a success in this instance makes the caller reload its
		// list.
		PhotoChinaApp.scoreok = false;

		messView = (EditText) findViewById(R.id.message);

		findViewById(R.id.reply_button).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.reply_button:
							// The reply button opens or closes the smiley panel.
							toggle();
							break;
						}
					}
				});
	}

	private void initSlidingMenu() {
		setBehindContentView(R.layout.emotion);
		sm = getSlidingMenu();
		// The panel slides in from the right and can be dragged from anywhere on the screen.
		sm.setMode(SlidingMenu.RIGHT);
		sm.setShadowWidth(50);
		sm.setBehindOffset(80);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setFadeDegree(0.35f);
		GridView agv = (GridView) sm.findViewById(R.id.gridview);
		// Each smiley's image comes from its rid entry in the shared smileList.
		SimpleAdapter saImageItems = new SimpleAdapter(this,
				PhotoChinaApp.smileList, R.layout.emotionitem,
				new String[] { "rid" }, new int[] { R.id.ItemImage });
		agv.setAdapter(saImageItems);
		agv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// SmileTextView.replaceSmile uses the keys as regular expressions, so their
				// backslashes are removed to get the literal text to insert.
				String emotion = PhotoChinaApp.smileList.get(position).get("key")
						.toString().replace("\\", "");
				// Inserts at the start of the selection, then closes the panel.
				int cursor = messView.getSelectionStart();
				messView.getText().insert(cursor, emotion);
				toggle();
			}
		});
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.yesorno, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
		case R.id.cancel:
			finish();
			break;
		case R.id.ok:
			// Values go as strings in the order photoid, scored, score, message, matching params[0]
			// to params[3] in PostScore.
			new PostScore()
					.execute(photoid + "", scored + "", score + "",
							messView.getText().toString());
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		// Returns false for home, cancel and ok, and the superclass result for any other item.
		return handled;
	}

	private class PostScore extends AsyncTask<String, Void, String> {
		private ProgressDialog Dialog = new ProgressDialog(ScoreActivity.this);

		@Override
		protected void onPreExecute() {
			Dialog.setMessage(getResources().getString(
					R.string.postinprogress));
			Dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				Util util = new Util(ScoreActivity.this);
				result = util.PostScore(params[0], params[1], params[2], params[3]);
			} catch (Exception e) {
				// A failed post cancels the task, so onPostExecute, and with it After, does not
				// run.
				this.cancel(true);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String resStr) {
			Dialog.dismiss();
			After(resStr);
		}
	}

	private void After(String resStr) {
		try {
			// Success is judged only by the reply ending in ok. Any other text is shown to the
			// user as received, and a null reply lands in the catch and shows unerror.
			if (resStr.endsWith("ok")) {
				this.finish();
				// PostListActivity.onActivityResult reads this flag to decide whether to reload
				// the replies.
				PhotoChinaApp.scoreok = true;
			} else {
				tipView.setText(resStr);
			}
		} catch (Exception e) {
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
