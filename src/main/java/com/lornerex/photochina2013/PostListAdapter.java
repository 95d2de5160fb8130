/*
 * Renders one reply per row: a header line with the user name and time, and the message body in a
 * SmileTextView. The time comes from the dateline value in seconds. A scored reply gets its score
 * in colour before the name. The first row uses the authorinfo format string, and the others use
 * userinfo.
 */
package com.lornerex.photochina2013;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class PostListAdapter extends ArrayAdapter<Map<String, Object>> {
	ArrayList<Map<String, Object>> elements;

	public PostListAdapter(Context context, int ResourceId,
			ArrayList<Map<String, Object>> mylist) {
		super(context, ResourceId, mylist);
		elements = mylist;
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Map<String, Object> getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated for every position, so convertView is not used.
		LinearLayout listView = (LinearLayout) inflater.inflate(
				R.layout.postitem, null);
		Map<String, Object> line = getItem(position);

		TextView userinfoView = (TextView) listView.findViewById(R.id.userinfo);
		SmileTextView infoView = (SmileTextView) listView
				.findViewById(R.id.info);

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// dateline holds seconds as text. Appending 000 turns it into milliseconds for Date, so 5
		// becomes 5000.
		String date = formatter.format(new Date(Long.parseLong(line.get(
				"dateline").toString() + "000")));

		String username = line.get("username").toString();

		int scored = (Integer) line.get("scored");
		int score = (Integer) line.get("score");
		// Only replies with scored above 0 get a prefix. Score 3 gives (+3) in fuchsia, -2 gives
		// (-2) in blue, and 0 gives no prefix.
		if (scored > 0) {
			if (score > 0) {
				username = "<font color=Fuchsia><small>(" + "+" + score
						+ ")</small></font>" + username;
			} else if (score < 0) {
				username = "<font color=blue><small>(" + score + ")</small></font>"
						+ username;
			}
		}
		String userinfo;
		if (position == 0) {
			userinfo = String.format(getContext().getResources().getString(R.string.authorinfo),
					username,date);
		} else {
			userinfo = String.format(getContext().getResources().getString(R.string.userinfo),
					username,date);			
		}
		String message = line.get("message").toString();
		// Line breaks become <br/> because SmileTextView parses the text as HTML, which would
		// otherwise fold them into spaces.
		message=message.replace("\r\n", "<br/>");
		userinfoView.setText(Html.fromHtml(userinfo));
		infoView.setText(message);
		return listView;
	}

}
