package com.dalrovia.droidcontrol.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A layout that passes its page change listener on to nested paged layouts.
 */

public abstract class PagedLayout extends ViewGroup {
	
	/**
	 * Holds the last listener set here. Only children that are PagedLayout at the time of the call
	 * receive it; children added later do not.
	 */
	protected PageChangeListener pageChangeListener;
	
	public PagedLayout( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
	}
	public PagedLayout( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}
	public PagedLayout( Context context ) {
		super( context );
	}
	
	/**
	 * Stores the listener and forwards it to the direct PagedLayout children. Each child forwards
	 * it to its own children in turn.
	 */
	public void setPageChangeListener(PageChangeListener pageChangeListener) {
		//	Forward the listener to child pages so it reaches nested paged layouts
		this.pageChangeListener = pageChangeListener;
		for ( int i = 0; i < getChildCount(); i++ )
		{
			final View view = getChildAt( i );
			if( view instanceof PagedLayout )
			{
				final PagedLayout page = (PagedLayout)view;
				page.propagatePageChangeListener( pageChangeListener );	
			}
		}
	}
	
	//	Receives the listener forwarded by the parent paged layout
	protected abstract void propagatePageChangeListener(PageChangeListener pageChangeListener);
	
	public static interface PageChangeListener {
		public void onPreviousPage();
		
		public void onNextPage();
	}
}
