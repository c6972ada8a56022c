package com.sollelio.querydayapp.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * The list is its own scroll listener once a callback is set. These methods only forward scroll
 * events to the callback, and do nothing when none is set.
 */
public class SwipeListView extends ListView implements AbsListView.OnScrollListener{
	OnScrollInterface onScrollInterface;
	
	public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public SwipeListView(Context context) {
		super(context);
	}
	/**
	 * Replaces any earlier callback. Passing null stops forwarding.
	 */
	public void setOnScrollCallBack(OnScrollInterface onScrollInterface){
		this.onScrollInterface=onScrollInterface;
		setOnScrollListener(this);
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if(onScrollInterface!=null){
			onScrollInterface.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(onScrollInterface!=null){
			onScrollInterface.onScrollChanged(view, scrollState);
		}
	}
	
	/**
	 * onScrollChanged receives the scrollState passed to onScrollStateChanged.
	 */
	public interface OnScrollInterface{
		void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
		void onScrollChanged(AbsListView view, int scrollState);
	}
	
}
