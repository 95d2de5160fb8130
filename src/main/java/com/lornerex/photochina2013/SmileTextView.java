/*
 * A TextView that turns smiley codes in its text into inline images. setText replaces each key
 * from PhotoChinaApp.smileList with an img tag whose source is the matching drawable id. It then
 * parses the result as HTML and shows it, while getText returns the text as it was passed in.
 */
package com.lornerex.photochina2013;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Map;

public class SmileTextView extends TextView {

	/**
	 * Raw text from the last setText, kept so that getText does not return the parsed spans.
	 */
	private CharSequence text;

	public SmileTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SmileTextView(Context context) {
		super(context);
	}

	public SmileTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	@Override
	public CharSequence getText() {
		// Before any setText this is null, and an empty string is returned.
		if (text == null) {
			return "";
		}
		return text;
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		this.text = text;
		String cs = text.toString();
		cs=replaceSmile(cs);
		Spanned span = Html.fromHtml(cs, new Html.ImageGetter() {

	        @Override
	        public Drawable getDrawable(String source) {
	            Drawable drawable = null;
	            // src holds a drawable resource id written by replaceSmile; an id of 0, or a
	            // source that is no id, as a message's own image may have, yields no image.
	            int id;
	            try {
	            	id=Integer.parseInt(source);
	            } catch (NumberFormatException e) {
	            	id=0;
	            }
	            if (id!=0) {
	                drawable = getResources().getDrawable(id);
	                if( null != drawable ){
	                	drawable.setBounds( 0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight() );
	                }
	            }
	            return drawable;
	        }
	    }, null);
		super.setText(span, type);
	}

	/**
	 * Each key is applied with replaceAll, so it is read as a regular expression. If any entry
	 * fails, the remaining entries are skipped and the message is returned with the replacements
	 * made so far.
	 */
	private String replaceSmile(String message){
		try{
			for(int i=0;i<PhotoChinaApp.smileList.size();i++){
				Map<String, Object> smileMap=PhotoChinaApp.smileList.get(i);
				Object key=smileMap.get("key");
				Object val=smileMap.get("rid");
				message=message.replaceAll(key.toString(), "<img src=\""+val.toString()+"\"/>");
			}
		}catch(Exception e){}
		return message;
	}
}
