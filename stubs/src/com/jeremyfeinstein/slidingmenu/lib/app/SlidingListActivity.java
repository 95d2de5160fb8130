/*
 * Stand-in for the SlidingMenu library's SlidingListActivity (see SlidingMenu): a SherlockListActivity whose
 * content view sits in a SlidingMenu, with a behind view set by setBehindContentView.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.view.View;

import com.actionbarsherlock.app.SherlockListActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingListActivity extends SherlockListActivity {
	private SlidingMenu mSlidingMenu;

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(getSlidingMenu().setContent(view));
	}

	public void setBehindContentView(int layoutResID) {
		getSlidingMenu().setMenu(layoutResID);
	}

	public SlidingMenu getSlidingMenu() {
		if (mSlidingMenu == null) {
			mSlidingMenu = new SlidingMenu(this);
		}
		return mSlidingMenu;
	}

	public void toggle() {
		getSlidingMenu().toggle();
	}
}
