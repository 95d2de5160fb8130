/*
 * Shows a list in which each row holds several photos. Every map in a row becomes a thumbnail
 * ImageView, and the thumbnails sit side by side in one inflated photoitem layout. Thumbnails load
 * through AQuery from a URL built from the photo id, and each is sized from the map's width and
 * height. Tapping a thumbnail copies that photo's fields into a Bundle and opens PhotoActivity,
 * passing along the adapter's fromAlbums flag.
 */
package com.lornerex.photochina2013;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.Map;

public class PhotoListAdapter extends ArrayAdapter<ArrayList<Map<String, Object>>> {
	/**
	 * One AQuery, built from the adapter's context, serves every thumbnail in every row.
	 */
	AQuery aq = new AQuery(getContext());
	/**
	 * This is the same list handed to the ArrayAdapter. Count and items are read from it directly.
	 */
	ArrayList<ArrayList<Map<String, Object>>> elements;
	Boolean fromAlbums;

	public PhotoListAdapter(Context context, int ResourceId,
			ArrayList<ArrayList<Map<String, Object>>> mylist,Boolean _fromAlbums) {
		super(context, ResourceId, mylist);
		elements = mylist;
		fromAlbums=_fromAlbums;
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public ArrayList<Map<String, Object>> getItem(int position) {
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
		ArrayList<Map<String, Object>> line = getItem(position);
		// A fresh row is inflated on every call, and convertView is not reused.
		LinearLayout imageListView = (LinearLayout) inflater.inflate(
				R.layout.photoitem, null);
		for (int i = 0; i < line.size(); i++) {
			// Each photo map needs Integer values under photoid, width and height. A missing key
			// or a value of another type throws here.
			int photoid = (Integer) line.get(i).get("photoid");
			int width = (Integer) line.get(i).get("width");
			int height = (Integer) line.get(i).get("height");
			ImageView niv = new ImageView(getContext());
			// The folder is t plus the photo id divided by 1000 and rounded up. For example,
			// photoid 2500 gives t3/2500_thumb.jpg, and photoid 1000 gives t1/1000_thumb.jpg.
			String src = "http://image.photoshare.example/photoiso/t"
					+ (int) Math.ceil((double) photoid / 1000) + "/" + photoid
					+ "_thumb.jpg";
			// Loads without the memory cache but with the file cache, scaled to a target width of
			// 200. If the load fails, pfalse is shown.
			aq.id(niv).image(src, false, true, 200,R.drawable.pfalse);
			niv.setImageResource(R.drawable.loading);
			LinearLayout.LayoutParams mParams;
			// Width and height from the map are used as raw pixel sizes. The right and bottom
			// margins come from the shared PhotoChinaApp.margin, with the bottom one pixel larger.
			mParams = new LinearLayout.LayoutParams(width, height);
			mParams.setMargins(0, 0, PhotoChinaApp.margin,
					PhotoChinaApp.margin + 1);
			niv.setLayoutParams(mParams);
			niv.setOnClickListener(new ImageClickListener(line.get(i)));
			imageListView.addView(niv);
		}
		return imageListView;
	}

	public class ImageClickListener implements View.OnClickListener {
		private Map<String, Object> item;

		ImageClickListener(Map<String, Object> _item) {
			item = _item;
		}

		/**
		 * Every key read below must be present. Casting a missing or non-Integer value, or calling
		 * toString on null, throws, and the catch then shows the unerror toast and opens nothing.
		 * Some keys are renamed in the Bundle, such as userid to uid and dateline to date.
		 */
		public void onClick(View v) {
			Intent myIntent = new Intent(getContext(), PhotoActivity.class);
			Bundle b = new Bundle();
			try {
				b.putInt("photoid", (Integer) item.get("photoid"));
				b.putInt("photogroupid", (Integer) item.get("photogroupid"));
				b.putInt("uid", (Integer) item.get("userid"));
				b.putInt("uploads", (Integer) item.get("uploads"));
				b.putInt("award", (Integer) item.get("award"));
				b.putString("date", item.get("dateline").toString());
				b.putString("sumscore", item.get("sumscore").toString());
				b.putString("replycount", item.get("replycount").toString());
				b.putString("views", item.get("views").toString());
				b.putString("title", item.get("title").toString());
				b.putString("username", item.get("username").toString());
				b.putString("uploaddir", item.get("uploaddir").toString());
				b.putString("uploadfile", item.get("uploadfile").toString());

				b.putString("pc", item.get("photoclass").toString());
				b.putString("bf", item.get("bodyfactory").toString());
				b.putString("lf", item.get("lenfactory").toString());
				b.putString("ff", item.get("filmfactory").toString());
				b.putBoolean("fromAlbums", fromAlbums);

				myIntent.putExtras(b);
				getContext().startActivity(myIntent);
			} catch (Exception e) {
				Toast.makeText(getContext(),
						getContext().getResources().getString(R.string.unerror),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

}
