/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib, the variant built on
 * ActionBarSherlock), which no registry here serves: a small working replacement with only the
 * members the app calls. It holds the content above one or two menus; a menu opens and closes at
 * once, sliding the content aside so that the behind offset of it stays in view.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private int mMode = LEFT;
	private int mTouchModeAbove;
	private int mShadowWidth;
	private int mBehindOffset;
	private Drawable mShadowDrawable;
	private Drawable mSecondaryShadowDrawable;
	private View mContent;
	private View mMenu;
	private View mSecondaryMenu;
	private View mShowing;
	private final GestureDetector mFlings;

	public SlidingMenu(Context context) {
		super(context);
		mFlings = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (Math.abs(velocityX) <= Math.abs(velocityY)) {
					return false;
				}
				fling(velocityX > 0);
				return true;
			}
		});
	}

	/** Puts the content above the menus and returns this view, which then stands for it. */
	public View setContent(View content) {
		if (mContent != null) {
			removeView(mContent);
		}
		mContent = content;
		addView(content);
		arrange();
		return this;
	}

	public void setMenu(int res) {
		mMenu = inflateMenu(res);
		arrange();
	}

	public void setSecondaryMenu(int res) {
		mSecondaryMenu = inflateMenu(res);
		arrange();
	}

	private View inflateMenu(int res) {
		View menu = LayoutInflater.from(getContext()).inflate(res, this, false);
		addView(menu, 0);
		return menu;
	}

	public void setMode(int mode) {
		mMode = mode;
		arrange();
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setShadowWidth(int width) {
		mShadowWidth = width;
	}

	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		arrange();
	}

	public void setShadowDrawable(int res) {
		mShadowDrawable = getContext().getResources().getDrawable(res);
	}

	public void setSecondaryShadowDrawable(int res) {
		mSecondaryShadowDrawable = getContext().getResources().getDrawable(res);
	}

	/** Menus open and close at once here, so no partly faded menu ever shows. */
	public void setFadeDegree(float degree) {
	}

	public boolean isMenuShowing() {
		return mShowing != null;
	}

	/** Shows or hides the behind menu: on the left, or on the right in mode RIGHT. */
	public void toggle() {
		mShowing = mShowing == null ? mMenu : null;
		arrange();
	}

	private boolean isLeft(View menu) {
		return menu == mMenu && mMode != RIGHT;
	}

	/** A fling to the right opens the menu on the left, or closes one open on the right. */
	private void fling(boolean toRight) {
		if (mShowing != null) {
			if (isLeft(mShowing) != toRight) {
				mShowing = null;
			}
		} else if (toRight) {
			mShowing = mMode != RIGHT ? mMenu : null;
		} else {
			mShowing = mMode == RIGHT ? mMenu : (mMode == LEFT_RIGHT ? mSecondaryMenu : null);
		}
		arrange();
	}

	private void arrange() {
		for (View menu : new View[] { mMenu, mSecondaryMenu }) {
			if (menu != null) {
				LayoutParams lp = (LayoutParams) menu.getLayoutParams();
				lp.leftMargin = isLeft(menu) ? 0 : mBehindOffset;
				lp.rightMargin = isLeft(menu) ? mBehindOffset : 0;
				menu.setLayoutParams(lp);
				menu.setVisibility(menu == mShowing ? VISIBLE : INVISIBLE);
			}
		}
		slide();
	}

	private void slide() {
		if (mContent != null) {
			int open = Math.max(getWidth() - mBehindOffset, 0);
			mContent.setTranslationX(mShowing == null ? 0 : (isLeft(mShowing) ? open : -open));
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		slide();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mTouchModeAbove == TOUCHMODE_FULLSCREEN && mFlings.onTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		Drawable shadow = mShowing == mMenu ? mShadowDrawable : mSecondaryShadowDrawable;
		if (mShowing != null && shadow != null) {
			int edge = (int) mContent.getTranslationX() + (isLeft(mShowing) ? 0 : getWidth());
			int left = isLeft(mShowing) ? edge - mShadowWidth : edge;
			shadow.setBounds(left, 0, left + mShadowWidth, getHeight());
			shadow.draw(canvas);
		}
	}
}
