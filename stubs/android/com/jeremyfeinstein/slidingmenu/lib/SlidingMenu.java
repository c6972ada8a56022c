// A small replacement for the SlidingMenu library's SlidingMenu: a FrameLayout holding the left
// menu ("behind" view), the secondary (right) menu and the content above them. Showing a menu
// makes it VISIBLE and moves the content aside so that the behind offset of it stays in view;
// closing puts the content back and hides the menu (GONE). Shadows, fade and touch modes are only
// stored: menus open and close through toggle() and showSecondaryMenu(), without animation.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private final FrameLayout behind, secondary, above;
	private FrameLayout open;
	private int mode = LEFT, behindOffset, shadowWidth, shadowWidthRes, shadowDrawable, secondaryShadowDrawable, touchModeAbove;
	private boolean slidingEnabled = true;
	private float fadeDegree;
	private OnOpenListener openListener;
	private OnCloseListener closeListener;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		secondary = new FrameLayout(context);
		above = new FrameLayout(context);
		behind.setVisibility(GONE);
		secondary.setVisibility(GONE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(secondary, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setContent(View view) {
		above.removeAllViews();
		above.addView(view);
	}

	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view);
	}

	public void setSecondaryMenu(int res) {
		secondary.removeAllViews();
		LayoutInflater.from(getContext()).inflate(res, secondary, true);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	public void setShadowDrawable(int resId) {
		shadowDrawable = resId;
	}

	public void setSecondaryShadowDrawable(int resId) {
		secondaryShadowDrawable = resId;
	}

	public void setShadowWidth(int pixels) {
		shadowWidth = pixels;
	}

	public void setShadowWidthRes(int resId) {
		shadowWidthRes = resId;
	}

	/** The part of the content, in pixels, that stays in view beside an open menu. */
	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		((LayoutParams) behind.getLayoutParams()).rightMargin = behindOffset;
		((LayoutParams) secondary.getLayoutParams()).leftMargin = behindOffset;
		requestLayout();
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}

	/** Opens the left menu when no menu is open, otherwise closes the open one. */
	public void toggle() {
		if (open == null)
			show(behind);
		else
			showContent();
	}

	public void showSecondaryMenu() {
		show(secondary);
	}

	public boolean isMenuShowing() {
		return open != null;
	}

	public void showContent() {
		if (open == null)
			return;
		open.setVisibility(GONE);
		open = null;
		above.setTranslationX(0);
		if (closeListener != null)
			closeListener.onClose();
	}

	private void show(FrameLayout menu) {
		if (open == menu)
			return;
		if (open != null)
			open.setVisibility(GONE);
		menu.setVisibility(VISIBLE);
		open = menu;
		int shift = getWidth() - behindOffset;
		above.setTranslationX(menu == behind ? shift : -shift);
		if (openListener != null)
			openListener.onOpen();
	}
}
