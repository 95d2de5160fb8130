/*
 * Adapter that draws a list of color choices as swatches. Item 0 shows a fixed drawable; every
 * other item shows a filled circle painted from the hex string under its "mchex" key. The row at
 * selectedPosition gets a dark highlight background, and all other rows are transparent.
 */
package com.lornerex.photochina2013;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

public class ColorMenuAdapter extends ArrayAdapter<Map<String,Object>> {
	List<Map<String,Object>> elements;
	/**
	 * setSelected only stores the index and does not notify, so rows change their look only when
	 * the list redraws them.
	 */
	int selectedPosition = 0;

	public ColorMenuAdapter(final Context context, final int ResourceId, final List<Map<String,Object>> mylist) {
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
	
	private Bitmap getMC(final int position){
		// Draws a 64x64 bitmap with a radius-29 circle centered at (32, 32), leaving a 3-pixel
		// transparent border.
		Bitmap newb = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		Canvas canvasTemp = new Canvas(newb);
		canvasTemp.drawColor(Color.TRANSPARENT);
		Paint p = new Paint();
		// The value is expected as bare hex digits, since a "#" is prepended; parseColor throws on
		// text that is not a valid color.
		p.setColor(Color.parseColor("#"+elements.get(position).get("mchex")));
		p.setAntiAlias(true);
		p.setFilterBitmap(true);
		p.setDither(true);
		canvasTemp.drawCircle(32, 32, 29, p);
		Rect rect = new Rect(0, 0, 64, 64);
		canvasTemp.drawBitmap(newb, rect, rect, p);
		return newb;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		// A fresh row is inflated on every call, and convertView is not reused.
		final LinearLayout listView = (LinearLayout) ((LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.coloritem, null);
		final ImageView colorView = (ImageView) listView.findViewById(R.id.mc);
		// Item 0 never reads "mchex", so that entry needs no color value.
		if(position == 0)
			colorView.setImageResource(R.drawable.color_0);
		else
			colorView.setImageBitmap(getMC(position));
		if (selectedPosition == position) {
			listView.setBackgroundResource(R.drawable.abs__cab_background_top_holo_dark);
		} else {
			listView.setBackgroundColor(0);
		}
		return listView;
	}

}
