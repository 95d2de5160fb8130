/*
 * Exercises the photo viewer: opening it from a list thumbnail, its details, paged pictures and
 * dots, the author's albums, sharing and saving through the media store, the award label and the
 * reply-page count. viewer() from AppTest supplies the intent a thumbnail tap would send, and
 * loadedPicture waits until the pager's attacher exists before running menu actions on the
 * picture.
 */
package com.lornerex.photochina2013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class PhotoTest extends AppTest {

	/**
	 * The pager's adapter, whose mAttacher the tests wait on as the sign a picture is up.
	 */
	static PhotoActivity.SamplePagerAdapter pages(PhotoActivity photo) {
		return (PhotoActivity.SamplePagerAdapter) ((ViewPager) photo.findViewById(R.id.pager)).getAdapter();
	}

	static PhotoActivity loadedPicture() throws Exception {
		PhotoActivity photo = start(PhotoActivity.class, viewer(4, 0, "35"));
		waitFor(() -> pages(photo).mAttacher != null);
		return photo;
	}

	@Test
	public void tappingAThumbnailOpensTheViewerWithDetailsPicturesAndDots() throws Exception {
		PhotoListActivity list = loadedList();
		// Finds photo 2025 in the laid-out rows and clicks its thumbnail, the i-th child of row
		// r's view from the list adapter.
		for (int r = 0; r < list.alllist.size(); r++) {
			List<Map<String, Object>> row = list.alllist.get(r);
			for (int i = 0; i < row.size(); i++) {
				if (row.get(i).get("photoid").equals(2025)) {
					PhotoListAdapter adapter = ReflectionHelpers.getField(list, "listAdapter");
					((LinearLayout) adapter.getView(r, null, list.getListView())).getChildAt(i).performClick();
				}
			}
		}
		PhotoActivity photo = next(list, PhotoActivity.class);
		assertEquals("Mountain hut", photo.getTitle());
		assertEquals("ada", ((TextView) photo.findViewById(R.id.username)).getText().toString());
		assertEquals("Title: Mountain hut", ((TextView) photo.findViewById(R.id.title)).getText().toString());
		assertEquals("Views: 2758", ((TextView) photo.findViewById(R.id.views)).getText().toString());
		// Photo 2025 has three pictures, so three pages and three dots; the current page's dot is
		// disabled, and moving to page 2 moves that state along.
		assertEquals(3, pages(photo).getCount());
		LinearLayout dots = (LinearLayout) photo.findViewById(R.id.dots);
		assertEquals(3, dots.getChildCount());
		assertFalse(dots.getChildAt(0).isEnabled());
		((ViewPager) photo.findViewById(R.id.pager)).setCurrentItem(2);
		assertTrue(dots.getChildAt(0).isEnabled());
		assertFalse(dots.getChildAt(2).isEnabled());
		// src follows the current page, here the third picture.
		assertEquals("http://image.photohub.example/photo/2013/06/2025c.jpg", photo.src);
		waitFor(() -> pages(photo).mAttacher != null);

		// View author opens that user's albums with their 10 photos.
		menu(photo, R.id.viewauthor);
		AlbumsActivity albums = next(photo, AlbumsActivity.class);
		assertEquals("Photos by ada", albums.getTitle());
		waitFor(() -> !albums.alllist.isEmpty());
		assertEquals(10, photos(albums.alllist, albums.tmplist).size());
	}

	@Test
	public void sharingInsertsThePictureAndOffersItWithTheShareText() throws Exception {
		PhotoActivity photo = loadedPicture();
		// Share wraps an ACTION_SEND of an image, with author, title and photo id as text and a
		// media store URI as the stream, in a chooser.
		menu(photo, R.id.share);
		Intent chooser = shadowOf(photo).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals("ada: Canal houses  (photo 2029)", send.getStringExtra(Intent.EXTRA_TEXT));
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(MediaStore.AUTHORITY, stream.getAuthority());
	}

	@Test
	public void savingInsertsThePictureOnceAndTellsTheScanner() throws Exception {
		PhotoActivity photo = loadedPicture();
		// The first save inserts the picture and broadcasts a scan of a non-empty file; a second
		// save of the same photo gets its own refusal toast.
		menu(photo, R.id.save);
		assertEquals("Picture saved", toast());
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertTrue(new File(scan.getData().getPath()).length() > 0);
		menu(photo, R.id.save);
		assertEquals("Picture already saved", toast());
	}

	/** A picture store that takes no picture in. */
	public static class RefusingStore extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, 1);
		}

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			throw new FileNotFoundException("full");
		}

		public int delete(Uri uri, String where, String[] args) {
			return 1;
		}

		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}

		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}
	}

	@Test
	public void aShareTheStoreRefusesLeavesSavingToTry() throws Exception {
		PhotoActivity photo = loadedPicture();
		// Registered under the media store authority, it takes the place of the default store for
		// share and save.
		Robolectric.setupContentProvider(RefusingStore.class, MediaStore.AUTHORITY);
		menu(photo, R.id.share);
		assertEquals("Something went wrong", toast());
		menu(photo, R.id.save);
		assertEquals("The picture could not be saved", toast());
	}

	@Test
	public void theAwardLabelFollowsTheAwardThenTheGroup() throws Exception {
		// Each case is award, group, label: an award of 1 or 4 sets the label whatever the group,
		// else groups 15 and 16 read Special group, group 1 Month contest and group 2 nothing;
		// only group 1 adds the subtitle.
		Object[][] cases = { { 1, 0, "Gold award" }, { 4, 1, "Commended" }, { 0, 15, "Special group" },
				{ 0, 16, "Special group" }, { 0, 1, "Month contest" }, { 0, 2, "" } };
		for (Object[] c : cases) {
			PhotoActivity photo = start(PhotoActivity.class, viewer((Integer) c[0], (Integer) c[1], "0"));
			assertEquals(c[2], ((TextView) photo.findViewById(R.id.award)).getText().toString());
			assertEquals((Integer) c[1] == 1 ? "Month contest entry" : null, photo.getSupportActionBar().getSubtitle());
		}
	}

	@Test
	public void repliesArePagedThirtyToAPageCountingTheAuthorsPost() throws Exception {
		// Pages are the reply count plus the author's post, thirty to a page, rounded up: 0 gives
		// 1, 59 gives 60/30 = 2 and 60 gives 61 posts, so 3.
		for (String[] c : new String[][] { { "0", "1" }, { "59", "2" }, { "60", "3" } }) {
			PhotoActivity photo = start(PhotoActivity.class, viewer(0, 0, c[0]));
			photo.getSupportActionBar().getCustomView().performClick();
			Intent replies = shadowOf(photo).getNextStartedActivity();
			assertEquals(Integer.parseInt(c[1]), replies.getIntExtra("pages", 0));
			assertEquals(2029, replies.getIntExtra("photoid", 0));
		}
		// A reply count that is not a number gives the error toast.
		PhotoActivity photo = start(PhotoActivity.class, viewer(0, 0, "many"));
		photo.getSupportActionBar().getCustomView().performClick();
		assertEquals("Something went wrong", toast());
	}
}
