/*
 * Adapter for a text menu that shows each map's "title" value in a freshly inflated row. The row
 * at selectedPosition has a dark highlight background with white text, and every other row is
 * transparent with black text, so the selection is marked only by color.
 */
package com.lornerex.photochina2013;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class MenuAdapter extends ArrayAdapter<Map<String,Object>> {
	List<Map<String,Object>> elements;
	/**
	 * setSelected only stores the index without notifying, so the list has to be redrawn for the
	 * highlight to move.
	 */
	int selectedPosition = 0;

	public MenuAdapter(final Context context, final int ResourceId, final List<Map<String,Object>> mylist) {
		super(context, ResourceId, mylist);
		elements = mylist;
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Map<String,Object> getItem(final int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	public void setSelected(final int position) {
		selectedPosition = position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final LinearLayout listView = (LinearLayout) ((LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.pcitem, null);
		final Map<String,Object> line = getItem(position);
		final TextView titleView = (TextView) listView.findViewById(R.id.title);
		// Every item needs a "title" entry; a missing key makes toString throw.
		final String title = line.get("title").toString();
		titleView.setText(title);
		if (selectedPosition == position) {
			listView.setBackgroundResource(R.drawable.abs__cab_background_top_holo_dark);
			titleView.setTextColor(Color.WHITE);
		} else {
			// Unselected rows set both background and text color, so no highlight remains from an
			// earlier state.
			listView.setBackgroundColor(0);
			titleView.setTextColor(Color.BLACK);
		}
		return listView;
	}


}
