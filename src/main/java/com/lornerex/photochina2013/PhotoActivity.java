/*
 * Shows one photo entry whose details and picture list arrive as intent extras: onCreate fills the
 * info labels, builds the picture URLs and hands them to a pager adapter that downloads each
 * picture the first time its page becomes primary. With more than one picture, a row of dots
 * mirrors the pager, and page changes and dot taps keep the two in step through setCurDot and
 * setCurView. The action bar offers a reply button that opens the post list, plus menu items to
 * view the author's albums, share the picture or save it to the media store. Two fields link these
 * steps: src is the URL of the picture on screen, and outfilename is the media-store URI it was
 * inserted under, or "" when the current page has not been inserted yet.
 */
package com.lornerex.photochina2013;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoActivity extends SherlockActivity implements
		OnClickListener, OnPageChangeListener {

	private HackyViewPager mViewPager;
	/**
	 * src holds the URL of the page on screen, used by share and save; outfilename is "" until the
	 * current picture has been inserted into the media store and is reset on every page change.
	 */
	String info, src = "", outfilename = "";
	int photoid = 0;
	Boolean fromAlbums;
	/**
	 * One full URL per picture, in pager order; its size drives the adapter count, the dot count
	 * and every range check on positions.
	 */
	ArrayList<String> piclist = new ArrayList<String>();
	int uid = 0;
	String username = "", author = "", title = "", group = "", replys = "",
			awardStr = "", replycount = "";
	int groupid = 0;

	// 自定义的底部ViewPageIndex
	private ImageView imageViews[];// 圆点图片数组
	int currentIndex = 0;// 当前页码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.viewpager);
		aq = new AQuery(this);
		// getBoolean yields false when the extra is absent, so the author menu item then stays
		// visible.
		fromAlbums = getIntent().getExtras().getBoolean("fromAlbums");
		photoid = getIntent().getExtras().getInt("photoid");
		mViewPager = (HackyViewPager) findViewById(R.id.pager);

		TextView userView = (TextView) findViewById(R.id.username);
		TextView titleView = (TextView) findViewById(R.id.title);
		TextView dateView = (TextView) findViewById(R.id.date);
		TextView pcView = (TextView) findViewById(R.id.pc);
		TextView viewsView = (TextView) findViewById(R.id.views);
		TextView awardView = (TextView) findViewById(R.id.award);
		TextView sumscoreView = (TextView) findViewById(R.id.sumscore);
		TextView bfView = (TextView) findViewById(R.id.bf);
		TextView lfView = (TextView) findViewById(R.id.lf);
		TextView ffView = (TextView) findViewById(R.id.ff);

		title = getIntent().getExtras().getString("title");
		setTitle(title);
		uid = getIntent().getExtras().getInt("uid");
		int award = getIntent().getExtras().getInt("award");
		groupid = getIntent().getExtras().getInt("photogroupid");
		// Award codes 1 to 4 pick their own label; any other code falls back to a group-based
		// label for a few group ids, and otherwise awardStr stays "".
		switch (award) {
		case 1:
			awardStr = getResources().getString(R.string.award1);
			break;
		case 2:
			awardStr = getResources().getString(R.string.award2);
			break;
		case 3:
			awardStr = getResources().getString(R.string.award3);
			break;
		case 4:
			awardStr = getResources().getString(R.string.award4);
			break;
		default:
			if (groupid == 15 || groupid == 16)
				awardStr = getResources().getString(R.string.group1516);
			else if (groupid == 1)
				awardStr = getResources().getString(R.string.month);
			break;
		}
		awardView.setText(awardStr);
		username = getIntent().getExtras().getString("username");
		userView.setText(username);
		String sFormat = getResources().getString(R.string.title);
		titleView.setText(String.format(sFormat, title));
		sFormat = getResources().getString(R.string.viewauthor);
		author = String.format(sFormat, username);
		sFormat = getResources().getString(R.string.pc,
				getIntent().getExtras().getString("pc"));
		pcView.setText(sFormat);
		sFormat = getResources().getString(R.string.views,
				getIntent().getExtras().getString("views"));
		viewsView.setText(sFormat);
		sFormat = getResources().getString(R.string.replys);
		replycount = getIntent().getExtras().getString("replycount");
		replys = String.format(sFormat, replycount);
		sFormat = getResources().getString(R.string.score,
				getIntent().getExtras().getString("sumscore"));
		sumscoreView.setText(sFormat);
		sFormat = getResources().getString(R.string.bf,
				getIntent().getExtras().getString("bf"));
		bfView.setText(sFormat);
		sFormat = getResources().getString(R.string.lf,
				getIntent().getExtras().getString("lf"));
		lfView.setText(sFormat);
		sFormat = getResources().getString(R.string.ff,
				getIntent().getExtras().getString("ff"));
		ffView.setText(sFormat);
		// The date extra is in seconds, so appending "000" turns it into milliseconds before
		// parsing; for example "1370000000" becomes 1370000000000L. A missing or non-numeric extra
		// throws here and stops onCreate.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String date = formatter.format(new Date(Long.parseLong(getIntent()
				.getExtras().getString("date") + "000")));
		sFormat = getResources().getString(R.string.date);
		dateView.setText(String.format(sFormat, date));

		String uploaddir = "http://image.photohub.example/photo/"
				+ getIntent().getExtras().getString("uploaddir");
		String uploadfile = getIntent().getExtras().getString("uploadfile");
		// Picture names are separated by CRLF and each is prefixed with the upload directory. An
		// empty uploadfile still splits into one empty element, so the list then holds a single
		// entry equal to the directory URL.
		String[] array = uploadfile.split("\r\n");
		for (int i = 0; i < array.length; i++)
			piclist.add(uploaddir + array[i]);
		if (piclist.size() > 0)
			src = piclist.get(0);
		// Must run after piclist is filled, because the dot count and the decision to register the
		// page listener both depend on its size.
		initDots();

		OnClickListener handler = new OnClickListener() {
			public void onClick(final View v) {
				switch (v.getId()) {
				case R.id.reply_button:
					getPost();
					break;
				}
			}
		};
		// The adapter keeps a reference to this same list rather than a copy of its own, so it has
		// to be complete before this point.
		mViewPager.setAdapter(new SamplePagerAdapter(PhotoActivity.this, aq,
				piclist));

		View customNav = LayoutInflater.from(this).inflate(
				R.layout.reply_button, null);
		TextView replyView = (TextView) customNav
				.findViewById(R.id.reply_button);
		replyView.setText(replys);
		replyView.setOnClickListener(handler);
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT,
				Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		getSupportActionBar().setCustomView(customNav, layout);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		// Group 1 also gets a subtitle tip, matching the month label chosen in the award switch.
		if (groupid == 1)
			getSupportActionBar().setSubtitle(
					getResources().getString(R.string.month_tip));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.photo, menu);
		// When opened from an albums screen the author item is hidden; otherwise its title becomes
		// the formatted "view author" text built in onCreate.
		if (fromAlbums)
			menu.findItem(R.id.viewauthor).setVisible(false);
		else
			menu.findItem(R.id.viewauthor).setTitle(author);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return false;
		// Opens the author's albums, passing the uid and username received in this activity's own
		// extras.
		case R.id.viewauthor:
			Intent intent = new Intent(PhotoActivity.this, AlbumsActivity.class);
			Bundle b;
			b = new Bundle();
			b.putInt("uid", uid);
			b.putString("username", username);
			intent.putExtras(b);
			startActivity(intent);
			return false;
		case R.id.share:
			sharePic(PhotoActivity.this);
			return false;
		case R.id.save:
			savePic();
			return false;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	/**
	 * Registered only by initDots, so it runs only when there are at least two pictures and the
	 * dot array exists. Clearing outfilename lets the newly shown picture be saved even if the
	 * previous one was.
	 */
	@Override
	public void onPageSelected(int position) {
		setCurDot(position);
		if (piclist.size() > position) {
			outfilename = "";
			src = piclist.get(position);
		}
	}

	/**
	 * Dot taps arrive here; each dot's tag holds its index, so the pager and the dot row move to
	 * that page.
	 */
	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag();
		setCurView(position);
		setCurDot(position);
	}

	/**
	 * Copies the resource bitmap into a mutable ARGB_8888 bitmap, since a decoded resource may not
	 * be drawable on, then draws the text in black at 20 px from the left edge at half the height.
	 */
	public BitmapDrawable writeOnDrawable(int drawableId, String text) {
		Bitmap bm = BitmapFactory.decodeResource(getResources(), drawableId)
				.copy(Bitmap.Config.ARGB_8888, true);
		Paint paint = new Paint();
		paint.setStyle(Style.FILL);
		paint.setColor(Color.BLACK);
		paint.setTextSize(20);
		Canvas canvas = new Canvas(bm);
		canvas.drawText(text, 0, bm.getHeight() / 2, paint);
		return new BitmapDrawable(bm);
	}

	private void setCurView(int position) {
		if (position < 0 || position >= piclist.size()) {
			return;
		}
		mViewPager.setCurrentItem(position);
	}

	/**
	 * The disabled dot marks the current page and all others stay enabled. The call is skipped
	 * when the index is out of range or already current, so currentIndex always names the one
	 * disabled dot.
	 */
	private void setCurDot(int positon) {
		if (positon < 0 || positon > piclist.size() - 1
				|| currentIndex == positon) {
			return;
		}
		imageViews[positon].setEnabled(false);
		imageViews[currentIndex].setEnabled(true);
		currentIndex = positon;
	}

	AQuery aq;

	/**
	 * Pre-inflates one page view per picture and reuses it for the pager's whole life, so
	 * instantiateItem and destroyItem only attach and detach existing views.
	 */
	static class SamplePagerAdapter extends PagerAdapter {
		/**
		 * Replaced by each successful load, so it refers only to the zoom attacher of the most
		 * recently loaded picture.
		 */
		PhotoViewAttacher mAttacher;
		private ArrayList<View> views = new ArrayList<View>();
		private ArrayList<String> piclist;
		private Context context;
		private LayoutInflater inflater;
		private AQuery aq;
		/**
		 * One flag per position; true means a download has already been requested for that page.
		 */
		boolean[] positionValue;

		public SamplePagerAdapter(Context _context, AQuery _aq,
				ArrayList<String> _piclist) {
			piclist = _piclist;
			context = _context;
			aq = _aq;
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			positionValue = new boolean[_piclist.size()];
			for (int i = 0; i < positionValue.length; i++) {
				positionValue[i] = false;
				views.add(setView());
			}
		}

		private View setView() {
			ViewPagerHolder holder = new ViewPagerHolder();
			View view = inflater.inflate(R.layout.photo, null);
			view.setTag(holder);
			holder.photoView = (ImageView) view.findViewById(R.id.photo);
			holder.pbView = (ProgressBar) view.findViewById(R.id.progress);
			return view;
		}

		@Override
		public int getCount() {
			return piclist.size();
		}

		/**
		 * Loads lazily: only the page becoming primary starts a download, and the flag is set
		 * right after the request, so a page is never requested twice, even if the download fails.
		 * AQuery is asked to use both memory and file caches, with no target width and a fallback
		 * drawable.
		 */
		@Override
		public void setPrimaryItem(View container, int position, Object object) {
			if (positionValue[position] == false) {
				final ViewPagerHolder curview = (ViewPagerHolder) views.get(
						position).getTag();
				aq.id(curview.photoView)
						.progress(curview.pbView)
						.image(piclist.get(position), true, true, 0,
								R.drawable.pfalse,
								new BitmapAjaxCallback() {
									@Override
									public void callback(String url,
											ImageView iv, Bitmap bm,
											AjaxStatus status) {
										// On success (HTTP 200) a zoom attacher is added and the
										// spinner hidden; on any other code the bitmap is still
										// set but the spinner keeps its state.
										iv.setImageBitmap(bm);
										if (status.getCode() == 200) {
											mAttacher = new PhotoViewAttacher(
													curview.photoView);
											curview.pbView
													.setVisibility(View.INVISIBLE);
										}
									}
								});
				positionValue[position] = true;
			}
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position));
			return views.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		static class ViewPagerHolder {
			ProgressBar pbView;
			ImageView photoView;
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			if (getSupportActionBar().isShowing()) {
				getSupportActionBar().hide();
				findViewById(R.id.maininfo).setVisibility(View.INVISIBLE);
			} else {
				getSupportActionBar().show();
				findViewById(R.id.maininfo).setVisibility(View.VISIBLE);
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Dots are built only for two or more pictures; a single picture leaves imageViews null and
	 * never registers the page listener. Reading the child back at index i relies on the dots
	 * layout starting with no children.
	 */
	private void initDots() {
		if (piclist.size() > 1) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.dots);
			imageViews = new ImageView[piclist.size()];
			for (int i = 0; i < piclist.size(); i++) {
				ImageView niv = new ImageView(this);
				niv.setImageResource(R.drawable.dot);
				ll.addView(niv);

				imageViews[i] = (ImageView) ll.getChildAt(i);
				imageViews[i].setEnabled(true);
				imageViews[i].setOnClickListener(this);
				imageViews[i].setTag(i);
			}
			currentIndex = 0;
			imageViews[currentIndex].setEnabled(false);
			mViewPager.setOnPageChangeListener(this);
		}
	}

	/**
	 * Page count assumes 30 posts per page and counts the photo itself as one post: 29 replies
	 * give ceil(30/30.0) = 1 page, 30 replies give ceil(31/30.0) = 2. A replycount that does not
	 * parse ends in the error toast.
	 */
	public void getPost() {
		try {
			Intent myIntent = new Intent(PhotoActivity.this,
					PostListActivity.class);
			Bundle b = new Bundle();
			b.putInt("photoid", photoid);
			b.putInt("groupid", groupid);
			b.putString("title", title);
			int pages = (int) Math.ceil((Integer.parseInt(replycount) + 1)
					/ 30.0);
			b.putInt("pages", pages);
			myIntent.putExtras(b);
			startActivity(myIntent);
		} catch (Exception e) {
			Toast.makeText(PhotoActivity.this, R.string.unerror,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Inserts the cached file of the current picture into the media store, then shares its URI
	 * with text. Because outfilename is set here, a later save of the same page reports it as
	 * already saved instead of inserting again.
	 */
	public void sharePic(Context context) {
		try {
			File af = aq.getCachedFile(src);
			outfilename = MediaStore.Images.Media.insertImage(
					getContentResolver(), af.getAbsolutePath(), null, null);
			if (!outfilename.equals("")) {
				Uri uri = Uri.parse(outfilename);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				// For a multi-picture entry the message gets a group note with the picture count;
				// group 1 uses the month variant of the message.
				if (piclist.size() > 1)
					group = String.format(
							getResources().getString(R.string.group_msg),
							piclist.size());
				else
					group = "";
				String share_msg = String
						.format(getResources().getString(R.string.share_msg),
								username, title, group, photoid);
				if (groupid == 1)
					share_msg = String.format(getResources().getString(
							R.string.share_month_msg), username, title, group,
							photoid);
				intent.putExtra(Intent.EXTRA_TEXT, share_msg);
				intent.setType("image/*");
				context.startActivity(Intent.createChooser(intent,
						getResources().getString(R.string.share)));
			} else {
				Toast.makeText(PhotoActivity.this, getString(R.string.share_error),
						Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Toast.makeText(PhotoActivity.this, getString(R.string.unerror),
					Toast.LENGTH_LONG).show();
			// A failed insert leaves outfilename null; resetting it, as savePic does, lets a save
			// go on.
			outfilename = "";
		}
	}

	/**
	 * Inserts the current picture only once per page; a non-empty outfilename means it was already
	 * inserted. After insertion the content URI is resolved to a file path and a media-scanner
	 * broadcast is sent for it. Any failure on the way, such as a null path reaching new File,
	 * lands in the catch, which resets outfilename so the user can retry.
	 */
	private void savePic() {
		if (outfilename.equals("")) {
			try {
				File af = aq.getCachedFile(src);
				outfilename = MediaStore.Images.Media.insertImage(
						getContentResolver(), af.getAbsolutePath(), null, null);
				String realfile = getFilePathByContentResolver(this,
						Uri.parse(outfilename));
				Intent localIntent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri localUri = Uri.fromFile(new File(realfile));
				localIntent.setData(localUri);
				sendBroadcast(localIntent);
				Toast.makeText(
						PhotoActivity.this,
						getResources().getString(R.string.save_suc),
						Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Toast.makeText(PhotoActivity.this,
						getResources().getString(R.string.save_error),
						Toast.LENGTH_LONG).show();
				outfilename = "";
			}
		} else
			Toast.makeText(PhotoActivity.this,
					getResources().getString(R.string.saved), Toast.LENGTH_LONG)
					.show();
	}

	/**
	 * Resolves a media-store content URI to its file path from the DATA column. A null URI gives
	 * null, a null cursor throws, and any row count other than exactly one also gives null; the
	 * cursor is closed in every case.
	 */
	private String getFilePathByContentResolver(Context context, Uri uri) {
		if (null == uri) {
			return null;
		}
		Cursor c = context.getContentResolver().query(uri, null, null, null,
				null);
		String filePath = null;
		if (null == c) {
			throw new IllegalArgumentException("Query on " + uri
					+ " returns null result.");
		}
		try {
			if ((c.getCount() == 1) && c.moveToFirst()) {
				filePath = c.getString(c
						.getColumnIndexOrThrow(MediaColumns.DATA));
			}
		} finally {
			c.close();
		}
		return filePath;
	}
}
