/*
 * Tests the reply list, scoring and smileys by driving real activities through the helpers
 * inherited from AppTest. The tests open PostListActivity, or reach it from a photo. Scoring menu
 * items start ScoreActivity, and its result is fed back into the list so that the list reloads.
 * Several tests point the static API addresses on PhotoChinaApp at failing locations and then
 * restore them, so the error path and the success path both run in one test. The last two tests
 * build SmileTextView and PostListAdapter directly, with no network.
 */
package com.lornerex.photochina2013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class ReplyTest extends AppTest {

	/**
	 * Starts the list on its first page. It returns only after curlist holds at least one post, so
	 * callers can read curlist.size() as the loaded page count.
	 */
	static PostListActivity replies(int photoid, int groupid) throws Exception {
		Intent intent = new Intent().putExtra("photoid", photoid).putExtra("groupid", groupid).putExtra("pages", 1)
				.putExtra("title", "Lighthouse");
		PostListActivity posts = start(PostListActivity.class, intent);
		waitFor(() -> !posts.curlist.isEmpty());
		return posts;
	}

	/**
	 * Writes a logged-in user straight into PhotoChinaApp's static fields without calling the
	 * login API. Tests that score or post must call this before opening the list.
	 */
	static void logIn() {
		PhotoChinaApp.uid = 1;
		PhotoChinaApp.username = "lina";
		PhotoChinaApp.password = "lens2013";
	}

	/** What a text view shows, which SmileTextView's getText() leaves out. */
	static Spanned shown(TextView view) {
		// Reads TextView's private mText field by reflection, so this depends on that field name
		// in the Android framework that Robolectric runs.
		return ReflectionHelpers.getField(view, "mText");
	}

	static <T> List<T> spans(Spanned text, Class<T> type) {
		// Spans are read over the whole text and come back in the order getSpans gives them. A
		// test comparing them as a list relies on that order.
		return java.util.Arrays.asList(text.getSpans(0, text.length(), type));
	}

	@Test
	public void theReplyButtonOpensRepliesThirtyAPageWithSmileysAndScores() throws Exception {
		PhotoActivity photo = start(PhotoActivity.class, viewer(4, 0, "35"));
		// The custom view in the action bar acts as the reply button.
		photo.getSupportActionBar().getCustomView().performClick();
		PostListActivity posts = next(photo, PostListActivity.class);
		waitFor(() -> posts.curlist.size() == 30);
		// "Page 1/2" means the server has more than 30 posts for this photo, which the later pull
		// relies on.
		assertEquals("Page 1/2", posts.getSupportActionBar().getSubtitle());
		PostListAdapter adapter = ReflectionHelpers.getField(posts, "listAdapter");
		// Row 0 is the author's own post. Its info text carries one ImageSpan, a smiley or picture
		// that getText() would not show.
		View author = adapter.getView(0, null, null);
		assertEquals(1, spans(shown((TextView) author.findViewById(R.id.info)), ImageSpan.class).size());
		Spanned scored = (Spanned) ((TextView) adapter.getView(2, null, null).findViewById(R.id.userinfo)).getText();
		// A scored reply puts the score in brackets, with its sign, in front of the user name.
		assertTrue(scored.toString().startsWith("(+5)lina, "));
		assertEquals(1, spans(scored, ForegroundColorSpan.class).size());

		// An address with no route makes the pull fail. The test waits for the toast rather than a
		// list change, because curlist keeps its 30 posts.
		PhotoChinaApp.postapi = "http://p.photoforum.example/gone/";
		pull(posts);
		waitFor(() -> toast() != null);
		assertEquals("The list could not be loaded", toast());
		PhotoChinaApp.postapi = "http://p.photoforum.example/photoapi/photoid/";
		// After the address is restored, the same pull appends page 2 to curlist rather than
		// replacing page 1.
		pull(posts);
		waitFor(() -> posts.curlist.size() > 30);
		assertEquals("Page 2/2", posts.getSupportActionBar().getSubtitle());
		// Once the last page has loaded, pull-to-refresh is switched off, so no further page can
		// be requested.
		assertEquals(PullToRefreshBase.Mode.DISABLED,
				((PullToRefreshListView) posts.findViewById(R.id.pull_refresh_list)).getMode());
	}

	@Test
	public void aScoredReplyWithASmileyIsPostedAndTheListReloadsWithIt() throws Exception {
		logIn();
		PostListActivity posts = replies(2028, 0);
		// The new reply is expected at index before, right after the existing posts, once the list
		// reloads.
		int before = posts.curlist.size();
		menu(posts, R.id.score3);
		ScoreActivity score = next(posts, ScoreActivity.class);
		assertEquals("Your score: +3", ((TextView) score.findViewById(R.id.scorestr)).getText().toString());
		// Pressing OK with no message still reaches the server, and the server's answer is shown
		// in the tip view.
		menu(score, R.id.ok);
		TextView tip = (TextView) score.findViewById(R.id.tip);
		waitFor(() -> tip.length() > 0);
		assertEquals("The message is empty", tip.getText().toString());
		// Port 1 refuses connections, so the network error text appears in the tip instead of a
		// server answer.
		PhotoChinaApp.newpostapi = "http://p.photoforum.example:1/replyapi/";
		// The tip is cleared so that the next waitFor sees the new error, not the old message.
		tip.setText("");
		menu(score, R.id.ok);
		waitFor(() -> tip.length() > 0);
		assertTrue(tip.getText().toString(), tip.getText().toString().contains("refused"));
		PhotoChinaApp.newpostapi = "http://p.photoforum.example/replyapi/";

		score.findViewById(R.id.reply_button).performClick();
		assertTrue(score.sm.isMenuShowing());
		AdapterView<?> smileys = (AdapterView<?>) score.sm.findViewById(R.id.gridview);
		// Item 5 of the smiley grid inserts its key and closes the sliding menu.
		smileys.performItemClick(smileys.getAdapter().getView(5, null, smileys), 5, 5);
		assertFalse(score.sm.isMenuShowing());
		EditText message = (EditText) score.findViewById(R.id.message);
		message.append(" lovely light");
		// The smiley key is inserted before the text appended afterwards, so the message starts
		// with it.
		assertEquals(":haha: lovely light", message.getText().toString());
		menu(score, R.id.ok);
		// A successful post finishes ScoreActivity and sets PhotoChinaApp.scoreok.
		waitFor(score::isFinishing);
		assertTrue(PhotoChinaApp.scoreok);

		// The list is handed ScoreActivity's intent as the result, even with RESULT_CANCELED, and
		// the test expects it to reload so that it shows the new reply.
		shadowOf(posts).receiveResult(score.getIntent(), Activity.RESULT_CANCELED, null);
		waitFor(() -> posts.curlist.size() == before + 1);
		Map<String, Object> posted = posts.curlist.get(before);
		assertEquals(":haha: lovely light", posted.get("message"));
		assertEquals("lina", posted.get("username"));
		assertEquals(3, posted.get("score"));
		assertEquals(1, posted.get("scored"));
	}

	@Test
	public void afterPostingTheReloadedListPullsOnToThePageWithTheNewReply() throws Exception {
		logIn();
		// Photo 2029 has two pages of replies. Pulling once loads them all, and all counts every
		// post.
		PostListActivity posts = replies(2029, 0);
		pull(posts);
		waitFor(() -> posts.curlist.size() > 30);
		int all = posts.curlist.size();
		menu(posts, R.id.score_no);
		ScoreActivity score = next(posts, ScoreActivity.class);
		((EditText) score.findViewById(R.id.message)).setText("late light");
		menu(score, R.id.ok);
		waitFor(score::isFinishing);

		shadowOf(posts).receiveResult(score.getIntent(), Activity.RESULT_CANCELED, null);
		// After posting, the list reloads only its first page of 30. A second pull is needed to
		// reach the page that holds the new reply at index all.
		waitFor(() -> posts.curlist.size() == 30);
		pull(posts);
		waitFor(() -> posts.curlist.size() == all + 1);
		assertEquals("late light", posts.curlist.get(all).get("message"));
	}

	@Test
	public void eachScoreItemSendsTheScoreItsIdStandsFor() throws Exception {
		logIn();
		PostListActivity posts = replies(2028, 0);
		int[] items = { R.id.score5, R.id.score4, R.id.score3, R.id.score2, R.id.score1, R.id.score0, R.id.score_1,
				R.id.score_2, R.id.score_3, R.id.score_4, R.id.score_5, R.id.score_no };
		// titles[i] belongs to items[i]. The first 11 items are +5 down to -5, and the twelfth is
		// the no-score item.
		String[] titles = { "+5", "+4", "+3", "+2", "+1", "0", "-1", "-2", "-3", "-4", "-5", "No score" };
		for (int i = 0; i < items.length; i++) {
			menu(posts, items[i]);
			Intent score = shadowOf(posts).getNextStartedActivity();
			assertEquals(titles[i], score.getStringExtra("scorestr"));
			// For i = 0 the expected score is 5, and for i = 10 it is -5. Item 11 expects 0 and
			// scored 0. The default of -9 makes a missing extra fail the assertion.
			assertEquals(i < 11 ? 5 - i : 0, score.getIntExtra("score", -9));
			assertEquals(i < 11 ? 1 : 0, score.getIntExtra("scored", -9));
		}
	}

	@Test
	public void scoringNeedsALoginAndTheMonthContestNeedsAScore() throws Exception {
		// logIn has not been called here, so scoring is refused with a toast and no activity is
		// started.
		PostListActivity posts = replies(2028, 0);
		menu(posts, R.id.score3);
		assertEquals("Log in to reply", toast());
		assertNull(shadowOf(posts).getNextStartedActivity());

		logIn();
		// Group 1 is the month contest. There the no-score item is refused, while a score of 0
		// still counts as scored.
		PostListActivity month = replies(2027, 1);
		menu(month, R.id.score_no);
		assertEquals("Month contest photos need a score", toast());
		assertNull(shadowOf(month).getNextStartedActivity());
		menu(month, R.id.score0);
		assertEquals(1, shadowOf(month).getNextStartedActivity().getIntExtra("scored", 0));
	}

	@Test
	public void smileyKeysBecomeImagesOfTheirIntrinsicSize() {
		SmileTextView view = new SmileTextView(RuntimeEnvironment.getApplication());
		// ":)", ";)", ":D" and ":haha1:" are expected to become images, while ":x" stays plain
		// text.
		view.setText("a :) b ;) c :D :haha1: d :x");
		Spanned text = shown(view);
		List<String> sources = new ArrayList<String>();
		for (ImageSpan span : spans(text, ImageSpan.class)) {
			sources.add(span.getSource());
			// Each smiley drawable's bounds are set to its intrinsic width.
			assertEquals(span.getDrawable().getIntrinsicWidth(), span.getDrawable().getBounds().width());
		}
		// Each span's source is the drawable's resource id written as a decimal string.
		assertEquals(java.util.Arrays.asList("" + R.drawable.smile, "" + R.drawable.wink, "" + R.drawable.biggrin,
				"" + R.drawable.expr002), sources);
		assertTrue(text.toString().startsWith("a "));
		assertTrue(text.toString().endsWith(" d :x"));
		// getText() gives back the original characters unchanged, while the shown text carries the
		// image spans.
		assertEquals("a :) b ;) c :D :haha1: d :x", view.getText().toString());
		view.setText("see <img src=\"http://image.photohub.example/photo/a.jpg\"/>");
		// Text before an img tag is kept. Only the first four characters are checked, because what
		// replaces the tag is not asserted.
		assertEquals("see ", shown(view).toString().substring(0, 4));
	}

	@Test
	public void scoresAreColouredByTheirSignAndTheFirstRowIsTheAuthors() {
		ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// Each pair is {scored, score}. Row 0 is shown as the author's post.
		int[][] scores = { { 1, 2 }, { 1, 4 }, { 1, -2 }, { 1, 0 }, { 0, 3 } };
		for (int[] s : scores) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("dateline", "1370000000");
			row.put("scored", s[0]);
			row.put("score", s[1]);
			row.put("username", "tom");
			row.put("message", "line one\r\nline two");
			rows.add(row);
		}
		PostListAdapter adapter = new PostListAdapter(RuntimeEnvironment.getApplication(), R.layout.postitem, rows);
		// The author's row puts "Author" and its score before the name, even though later rows
		// with the same data start with the score. A row with score 0, or with scored 0, gets no
		// score prefix.
		String[] starts = { "Author (+2)tom", "(+4)tom, ", "(-2)tom, ", "tom, ", "tom, " };
		// In ARGB, 0xFFFF00FF is the colour for a positive score and 0xFF0000FF for a negative
		// one. 0 stands for a row with no colour span.
		int[] colours = { 0xFFFF00FF, 0xFFFF00FF, 0xFF0000FF, 0, 0 };
		for (int i = 0; i < rows.size(); i++) {
			View view = adapter.getView(i, null, null);
			Spanned userinfo = (Spanned) ((TextView) view.findViewById(R.id.userinfo)).getText();
			assertTrue(userinfo.toString(), userinfo.toString().startsWith(starts[i]));
			List<ForegroundColorSpan> colour = spans(userinfo, ForegroundColorSpan.class);
			assertEquals(colours[i], colour.isEmpty() ? 0 : colour.get(0).getForegroundColor());
		}
		// The adapter turns the message's CRLF line breaks into single newlines.
		assertEquals("line one\nline two", shown((TextView) adapter.getView(1, null, null).findViewById(R.id.info))
				.toString());
	}
}
