/*
 * Shows one user's photos as rows that fill the screen width, fetching them page by page and
 * loading the next page when the list is pulled from its end. onCreate reads the user from the
 * intent and starts GetPhotoListTask, which downloads a page in the background. listBind then
 * parses the reply and puts any photos left over from the last page in front of the new ones in
 * curlist. collage packs curlist into full-width rows in alllist and keeps an unfinished last row
 * in tmplist for the next page. showFinish reports the end of the data or a failed parse.
 */
package com.lornerex.photochina2013;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumsActivity extends
		SherlockListActivity {

	/**
	 * Created once on the first bind over alllist; later pages change alllist in place and only
	 * notify this adapter.
	 */
	private PhotoListAdapter listAdapter;
	/**
	 * Set by listBind when parsing fails and cleared by showFinish after its toast; being static,
	 * it is shared by every instance of this activity.
	 */
	private static Boolean haserror = false;
	/**
	 * Each inner list is one finished row whose photos are already resized to fill the screen
	 * width; this is the adapter's data.
	 */
	ArrayList<ArrayList<Map<String, Object>>> alllist = new ArrayList<ArrayList<Map<String, Object>>>();
	/**
	 * Photos from the end of the last page that did not fill a row, with their original thumbnail
	 * sizes, waiting to be joined with the next page.
	 */
	ArrayList<Map<String, Object>> tmplist = new ArrayList<Map<String, Object>>();
	/**
	 * Working list for one collage pass: leftovers from tmplist first, then the photos of the page
	 * just parsed.
	 */
	ArrayList<Map<String, Object>> curlist = new ArrayList<Map<String, Object>>();
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Stays 0 until the first pull, so the first bind sets a new adapter and later binds only
	 * notify it.
	 */
	private int pull = 0;
	/**
	 * Next page to request; advanced only after a reply has parsed as a JSON array.
	 */
	private int page = 1;
	/**
	 * Set once a page brings fewer than 30 photos; collage then flushes the last partial row and
	 * showFinish disables pulling.
	 */
	Boolean finish = false;
	int uid = 0;
	String username = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_main);
		// The starting intent must carry uid and username extras; without any extras getExtras
		// returns null and this line throws.
		uid = getIntent().getExtras().getInt("uid");
		username = getIntent().getExtras().getString("username");
		setTitle(getResources().getString(R.string.authoralbums,username));

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// Only pulling from the bottom is enabled, and it fetches the next page rather than
		// reloading.
		mPullRefreshListView.setMode(Mode.PULL_FROM_END);
		mPullRefreshListView
				.setOnRefreshListener(new OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Marks later loads so listBind reuses the adapter and ends the refresh
						// animation.
						pull = 1;
						new GetPhotoListTask().execute();
					}
				});

		getlist();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private class GetPhotoListTask extends AsyncTask<String, Void, String> {
		private ProgressDialog Dialog = new ProgressDialog(AlbumsActivity.this);

		protected void onPreExecute() {
			Dialog.setMessage(getResources().getString(R.string.inprogress));
			Dialog.show();
		}

		protected String doInBackground(String... params) {
			try {
				Util util = new Util(AlbumsActivity.this);
				// Sends the app-wide filter and order settings plus the current page and this
				// user's id, and gets back the raw reply text.
				return util.GetPhotoList(PhotoChinaApp.style,
						PhotoChinaApp.pc, PhotoChinaApp.mc,
						PhotoChinaApp.order, page, uid);
			} catch (Exception e) {
				Dialog.dismiss();
				// Once the task is cancelled, AsyncTask skips onPostExecute, so listBind does not
				// run and the page is not advanced.
				cancel(true);
				return "";
			}
		}

		protected void onPostExecute(String resStr) {
			// Runs before showFinish because listBind sets the finish and haserror flags that
			// showFinish reads.
			listBind(resStr);
			Dialog.dismiss();
			showFinish();
		}
	}

	public void getlist() {
		new GetPhotoListTask().execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			if (getSupportActionBar().isShowing()) {
				getSupportActionBar().hide();
			} else {
				getSupportActionBar().show();
			}
			return false;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	private void showFinish() {
		if (finish) {
			Toast.makeText(AlbumsActivity.this,
					getResources().getString(R.string.finish),
					Toast.LENGTH_LONG).show();
			// No more pages, so the pull gesture is turned off.
			mPullRefreshListView.setMode(Mode.DISABLED);
		} else {
			mPullRefreshListView.setMode(Mode.PULL_FROM_END);
		}
		if (haserror) {
			// Cleared before the toast so that one failure is reported only once.
			haserror = false;
			Toast.makeText(AlbumsActivity.this,
					getResources().getString(R.string.error), Toast.LENGTH_LONG)
					.show();
		}
	}

	private void listBind(String resStr) {
		try {
			// "null" means nothing is left. A reply that is no list, as after a failed request,
			// leaves the page and the leftover photos as they were, so the next pull asks again.
			if (resStr.equals("null"))
				resStr = "[]";
			JSONArray response = new JSONArray(resStr);
			// Paging and the moving of leftovers happen only after the parse succeeded, so a
			// failed parse leaves them untouched.
			page++;
			// Leftovers go first so that they share a row with the new photos; tmplist is emptied
			// for collage to refill.
			curlist.clear();
			curlist.addAll(tmplist);
			tmplist.clear();
			// A short page is taken as the last one; a "null" reply becomes "[]" with length 0,
			// which also sets finish.
			if (response.length() < 30)
				finish = true;
			for (int i = 0; i < response.length(); i++) {
				// getInt and getString throw when a key is missing or has the wrong type, which
				// sends the whole bind to the catch below.
				JSONObject photoItem = response.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("photoid", photoItem.getInt("photoid"));
				map.put("photogroupid", photoItem.getInt("photogroupid"));
				map.put("userid", photoItem.getInt("userid"));
				// The thumbnail size is stored as width and height; collage scales every photo
				// from these two numbers.
				map.put("width", photoItem.getInt("thumb_width"));
				map.put("height", photoItem.getInt("thumb_height"));
				map.put("views", photoItem.getInt("views"));
				map.put("uploads", photoItem.getInt("uploads"));
				map.put("award", photoItem.getInt("award"));
				map.put("sumscore", photoItem.getInt("sumscore"));
				map.put("replycount", photoItem.getInt("replycount"));
				map.put("dateline", photoItem.getInt("dateline"));
				map.put("title", photoItem.getString("title"));
				map.put("username", photoItem.getString("username"));
				map.put("uploaddir", photoItem.getString("uploaddir"));
				map.put("uploadfile", photoItem.getString("uploadfile"));
				map.put("photoclass", photoItem.getString("photoclass"));
				map.put("bodyfactory", photoItem.getString("bodyfactory"));
				map.put("lenfactory", photoItem.getString("lenfactory"));
				map.put("filmfactory", photoItem.getString("filmfactory"));
				curlist.add(map);
			}
			// Appends finished rows to alllist and refills tmplist from curlist.
			collage(PhotoChinaApp.height, PhotoChinaApp.margin);
			if (pull == 0) {
				listAdapter = new PhotoListAdapter(AlbumsActivity.this,
						R.layout.photoitem, alllist, true);
				mPullRefreshListView.getRefreshableView().setAdapter(
						listAdapter);
			} else {
				listAdapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();
			}
		} catch (Exception e) {
			haserror = true;
			// Ends the refresh animation on failure too, so the list can be pulled again.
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

	// 合成函数
	private void collage(int height, int margin) {
		// Row 0 holds each photo's width scaled to the base height, and row 1 holds that height.
		int[][] wh = new int[2][curlist.size()];
		for (int i = 0; i < curlist.size(); i++) {
			// 等比缩放到高度为height
			wh[1][i] = height;
			// The width is scaled by the aspect ratio and rounded up; for example, a 300x200
			// thumbnail at height 200 gives ceil(200*300/200.0) = 300.
			wh[0][i] = (int) Math.ceil(height * (Integer) curlist.get(i).get(
					"width")
					/ (double) (Integer) curlist.get(i).get("height"));
		}
		// 获取屏幕宽度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		double curwidth = 0;
		int begin = 0;
		// Photo widths plus margins are summed until they pass the screen width; for example, with
		// a width of 1080, a margin of 10 and photo widths of 400, 500 and 300, the sum goes 410,
		// 920, then 1220, which closes a row of all three.
		for (int i = 0; i < curlist.size(); i++) {
			curwidth = curwidth + wh[0][i];
			if (curwidth > width) {
				ArrayList<Map<String, Object>> alist = new ArrayList<Map<String, Object>>();
				// The photo that overflowed stays in the row, and the whole row is shrunk to fit;
				// 1080*200/1220 rounds up to 178, giving widths of 356, 445 and 267.
				int newheight = (int) Math.ceil((width * height) / curwidth);
				for (int j = begin; j <= i; j++) {
					// Each photo is copied so that curlist, and any leftover later kept in
					// tmplist, keep the original thumbnail sizes for the next rescale.
					Map<String, Object> map = new HashMap<String, Object>();
					map.putAll(curlist.get(j));
					map.put("height", newheight);
					map.put("width", (int) Math
							.ceil(newheight * (Integer) curlist.get(j).get(
									"width")
									/ (double) (Integer) curlist.get(j).get("height")));
					alist.add(map);
				}
				begin = i + 1;
				// With the sum reset to zero, the margin step below is skipped, so the next row
				// starts without a leading gap.
				curwidth = 0;
				alllist.add(alist);
			}
			// A margin is counted after each photo that does not close a row.
			if (curwidth != 0)
				curwidth = curwidth + margin;
		}
		// On the last page, the remaining photos form a final row at the base height instead of
		// being stretched to full width.
		if (finish) {
			ArrayList<Map<String, Object>> blist = new ArrayList<Map<String, Object>>();
			for (int j = begin; j < curlist.size(); j++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.putAll(curlist.get(j));
				map.put("height", height);
				map.put("width", (int) Math.ceil(height * (Integer) curlist.get(j)
						.get("width")
						/ (double) (Integer) curlist.get(j).get("height")));
				blist.add(map);
			}
			alllist.add(blist);
		} else {
			// Otherwise they wait in tmplist, unscaled, to be merged with the next page.
			for (int j = begin; j < curlist.size(); j++) {
				tmplist.add(curlist.get(j));
			}
		}
	}
}
