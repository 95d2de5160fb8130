/*
 * Shows the replies to one photo page by page, where a pull from the bottom fetches the next page,
 * and lets the user open a score form from the menu. Photo id, group id, page count and title
 * arrive as intent extras. GetPostListTask fetches the current page off the UI thread. listBind
 * then parses the JSON array, appends its entries to curlist, advances page and decides whether
 * more pages remain. Next, showFinish sets the pull mode and shows any stored error. After a
 * successful scoring in ScoreActivity, the list is cleared and reloaded from page 1.
 */
package com.lornerex.photochina2013;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostListActivity extends SherlockListActivity {
	/**
	 * Set by listBind when parsing fails and cleared by showFinish once its toast is shown. Being
	 * static, it is shared by all instances.
	 */
	private static Boolean haserror = false;
	private PostListAdapter listAdapter;
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Every fetched page is appended here. The adapter wraps this same list, so on reload the list
	 * is cleared rather than replaced.
	 */
	ArrayList<Map<String, Object>> curlist = new ArrayList<Map<String, Object>>();
	/**
	 * Stays 0 until the first pull. While it is 0, listBind builds a new adapter; after that, it
	 * only refreshes the existing one.
	 */
	private int pull = 0;
	/**
	 * The next page to request, starting at 1.
	 */
	private int page = 1;
	/**
	 * The page count shown in the subtitle. It is taken from the extras and reset by listBind once
	 * a short page marks the end.
	 */
	private int pages = 1;
	/**
	 * Becomes true once a page with fewer than 30 entries arrives, and showFinish then disables
	 * pulling.
	 */
	Boolean finish = false;
	private int photoid = 0;
	private int groupid = 0;
	private String title = "";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.postlist);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		photoid = getIntent().getExtras().getInt("photoid");
		groupid = getIntent().getExtras().getInt("groupid");
		pages = getIntent().getExtras().getInt("pages");
		title = getIntent().getExtras().getString("title");
		setTitle(String.format(getResources().getString(R.string.posttitle),
				title));
		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						pull = 1;
						// Fetches the page held in page, which listBind has already moved past the
						// last page loaded.
						new GetPostListTask().execute(photoid + "");
					}
				});
		new GetPostListTask().execute(photoid + "");

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.score, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		case R.id.score5:
		case R.id.score4:
		case R.id.score3:
		case R.id.score2:
		case R.id.score1:
		case R.id.score0:
		case R.id.score_1:
		case R.id.score_2:
		case R.id.score_3:
		case R.id.score_4:
		case R.id.score_5:
		case R.id.score_no:
			// the score is derived from the distance between the menu item ids
			goscore(R.id.score0 - item.getItemId(), item.getTitle()
					.toString());
			break;

		default:
			break;
		}
		return false;
	}

	/**
	 * Needs a logged-in user, meaning PhotoChinaApp.uid is not 0. A score of -6 stands for a reply
	 * without a score: it is sent as scored 0 and score 0, and it is refused with a toast when
	 * groupid is 1. Any other value is sent with scored 1, so picking score0 sends score 0 with
	 * scored 1.
	 */
	public void goscore(int score, String scorestr) {
		if (PhotoChinaApp.uid == 0) {
			Toast.makeText(this,
					getResources().getString(R.string.needuid),
					Toast.LENGTH_LONG).show();
		} else if (groupid == 1 && score == -6) {
			Toast.makeText(this,
					getResources().getString(R.string.in_month),
					Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(this, ScoreActivity.class);
			Bundle b = new Bundle();
			b.putInt("photoid", photoid);
			int scored = 1;
			if (score == -6) {
				scored = 0;
				score = 0;
			}
			b.putInt("score", score);
			b.putInt("scored", scored);
			b.putString("scorestr", scorestr);
			intent.putExtras(b);

			// The request code lets onActivityResult recognise the return from ScoreActivity.
			startActivityForResult(intent, PhotoChinaApp.ACTIVITY_SCORE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PhotoChinaApp.ACTIVITY_SCORE) {
			// ScoreActivity resets this flag when it starts and sets it only when the server reply
			// ends in ok, so cancelling leaves the list unchanged.
			if (PhotoChinaApp.scoreok) {
				// Reloads from the first page. pull is left as it is, so after an earlier pull,
				// listBind refreshes the existing adapter instead of making a new one.
				page = 1;
				curlist.clear();
				new GetPostListTask().execute(photoid + "");
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isConsumed;
		switch (keyCode) {
		// The menu key only toggles the action bar and reports the key as not consumed.
		case KeyEvent.KEYCODE_MENU:
			if (getSupportActionBar().isShowing()) {
				getSupportActionBar().hide();
			} else {
				getSupportActionBar().show();
			}
			isConsumed = false;
			break;
		default:
			isConsumed = super.onKeyDown(keyCode, event);
			break;
		}
		return isConsumed;
	}

	private void showFinish() {
		if (finish) {
			mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		} else {
			mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		}
		if (haserror) {
			haserror = false;
			Toast.makeText(this, getResources().getString(R.string.error),
					Toast.LENGTH_LONG).show();
		}
	}

	private class GetPostListTask extends AsyncTask<String, Void, String> {
		/**
		 * Each task gets a new dialog, shown before the fetch and dismissed after binding or when
		 * the fetch throws.
		 */
		private ProgressDialog Dialog = new ProgressDialog(PostListActivity.this);

		@Override
		protected void onPreExecute() {
			Dialog.setMessage(getResources()
					.getString(R.string.pinprogress));
			Dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			try {
				Util util = new Util(PostListActivity.this);
				// page is advanced in listBind once the page has arrived, so a failed fetch is
				// asked for again by the next pull.
				result = util.GetPostList(Integer.parseInt(params[0]), page);
			} catch (Exception e) {
				// On failure the task is cancelled, so onPostExecute is skipped and nothing is
				// bound for this fetch.
				Dialog.dismiss();
				this.cancel(true);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String resStr) {
			// Binds first so that finish and haserror are current before showFinish reads them.
			listBind(resStr);
			Dialog.dismiss();
			showFinish();
		}

	}

	private void listBind(String resStr) {
		try {
			// An empty or non-JSON reply throws here, before page is advanced, so the same page is
			// requested again.
			JSONArray response = new JSONArray(resStr);
			page++;
			// A page shorter than 30 marks the end, and a full one (as after a reload) lets pulling
			// go on. Since page is now one ahead, page - 1 is the last page: after a third
			// fetch page is 4 and pages becomes 3.
			if (response.length() < 30) {
				finish = true;
				pages = page - 1;
			} else {
				finish = false;
			}
			// The subtitle shows the page just loaded out of pages, for example 2 of 5 after a
			// second full page.
			getSupportActionBar().setSubtitle(
					String.format(
							getResources().getString(R.string.page_tip),
							page - 1, pages));
			for (int i = 0; i < response.length(); i++) {
				JSONObject item = response.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				// Each entry must have all five fields. A missing one throws and sets haserror,
				// while entries already added from this page stay in curlist.
				map.put("dateline", item.getString("dateline"));
				map.put("scored", item.getInt("scored"));
				map.put("score", item.getInt("score"));
				map.put("username", item.getString("username"));
				map.put("message", item.getString("message"));
				curlist.add(map);
			}

			if (pull == 0) {
				listAdapter = new PostListAdapter(this, R.layout.postitem, curlist);
				mPullRefreshListView.getRefreshableView().setAdapter(
						listAdapter);
			} else {
				listAdapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();
			}
		} catch (Exception e) {
			haserror = true;
			// The pull indicator is stopped on failure too, so another pull can start.
			mPullRefreshListView.onRefreshComplete();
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
