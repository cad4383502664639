/*
 * PagedContainer lays out page children: each visible child gets an exact size computed from its
 * PagedLayoutParams and is then centered in the padded area minus its margins. onMeasure computes
 * sizes and onLayout only places the already-measured children, so the same padding and margin
 * arithmetic appears in both and the two must be kept in step. A page change listener received
 * from a parent paged layout is stored and passed on to nested paged layouts.
 */
package com.dalrovia.droidcontrol.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dalrovia.util.DensityUtils;

/**
 * A paged layout that sizes each child by ratios of the padded area, limited by a maximum size and
 * an aspect ratio range, and centers it.
 */
public class PagedContainer extends PagedLayout {
	
	public PagedContainer( Context context ) {
		super( context );
	}
	
	/**
	 * The width and height are fixed at 0 because the container computes the real size itself; the
	 * margins start at 0 and can be set afterwards on the public margin fields.
	 */
	public static class PagedLayoutParams extends ViewGroup.MarginLayoutParams {
		
		public PagedLayoutParams( float widthRatio, float heightRatio, float minAspect, float maxAspect, int maxWidth, int maxHeight ) {
			super( 0, 0 );
			
			this.widthRatio = widthRatio;
			this.heightRatio = heightRatio;
			
			this.minAspect = minAspect;
			this.maxAspect = maxAspect;
			
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
		}
		
		/**
		 * Fraction of the space left after padding and margins, so 0.5 gives half of it.
		 */
		public final float widthRatio;
		
		public final float heightRatio;
		
		/**
		 * Lower bound on width divided by height; a measured child narrower than this has its
		 * height reduced.
		 */
		public final float minAspect;
		
		public final float maxAspect;
		
		/**
		 * Given in dp and converted with DensityUtils.dpToPixelsRounded before it caps the
		 * ratio-derived width.
		 */
		public final int maxWidth;
		
		public final int maxHeight;
	}

	//	Children are sized by their ratios, maximum sizes and aspect bounds
	
	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
		// The size is taken whatever the spec mode is, so under UNSPECIFIED this may be 0, and
		// every child then gets 0 by 0.
		final int width = MeasureSpec.getSize( widthMeasureSpec );
		final int height = MeasureSpec.getSize( heightMeasureSpec );
		
		final int paddingH = getPaddingLeft() + getPaddingRight();
		final int paddingV = getPaddingTop() + getPaddingBottom();
		
		final int paddedWidth = width - paddingH ;
		final int paddedHeight = height - paddingV;
		
		final int count = getChildCount();
		
		for ( int i = 0; i < count; i++ )
		{
			final View view = getChildAt( i );
			if ( view == null || view.getVisibility()  == View.GONE )
			{
				continue;
			}
			
			// Every visible child must carry PagedLayoutParams, otherwise this cast throws
			// ClassCastException.
			final PagedLayoutParams lp = ( PagedLayoutParams )view.getLayoutParams();
			
			//	Deduct child margins before assigning sizes

			final int availableWidth = Math.max( 0, paddedWidth - lp.leftMargin - lp.rightMargin );
			final int availableHeight = Math.max( 0, paddedHeight - lp.topMargin - lp.bottomMargin );
			
			// Example: with 1000 px available and a widthRatio of 0.5 the child starts at 500 px
			// wide, and with 800 px and a heightRatio of 0.5 it starts at 400 px tall.
			int childWidth = Math.round( availableWidth * lp.widthRatio );
			int childHeight = Math.round( availableHeight * lp.heightRatio ); 
			
			//	Making sure the maximum constraints are followed
			
			childWidth = Math.min( childWidth, DensityUtils.dpToPixelsRounded( lp.maxWidth ) );
			childHeight = Math.min( childHeight, DensityUtils.dpToPixelsRounded( lp.maxHeight ) );
			
			//	Adjusting aspect ratios - skip if any of the values is zero
			
			if( childWidth != 0 && childHeight != 0 ) {
				// For positive bounds both branches only shrink a side, so the max caps still
				// hold. With 500 by 400 the aspect is 1.25; a minAspect of 1.5 gives a height of
				// round(500 / 1.5) = 333, and a maxAspect of 1.0 gives a width of round(1.0 * 400)
				// = 400.
				float aspect = (float)childWidth / (float)childHeight;
				if( aspect < lp.minAspect ) {
					childHeight = Math.round( childWidth / lp.minAspect );
				} 
				else if( aspect > lp.maxAspect ) {
					childWidth = Math.round( lp.maxAspect  * childHeight );
				}
			}
			
			view.measure( 
					MeasureSpec.makeMeasureSpec( childWidth, MeasureSpec.EXACTLY ),
					MeasureSpec.makeMeasureSpec( childHeight, MeasureSpec.EXACTLY ) );
		}
		
		// The container always takes the full spec size, no matter how large its children are.
		setMeasuredDimension( width, height );
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		//	Center the element within the padded area, taking margins into account. 
		
		final int paddingH = getPaddingLeft() + getPaddingRight();
		final int paddingV = getPaddingTop() + getPaddingBottom();
		
		final int paddedWidth = getMeasuredWidth() - paddingH ;
		final int paddedHeight = getMeasuredHeight() - paddingV;
		
		final int count = getChildCount();
		for ( int i = 0; i < count; i++ )
		{
			final View view = getChildAt( i );
			if ( view == null || view.getVisibility()  == View.GONE )
			{
				continue;
			}
			
			final PagedLayoutParams lp = ( PagedLayoutParams )view.getLayoutParams();

			//	Deduct child margins before assigning sizes

			final int availableWidth = Math.max( 0, paddedWidth - lp.leftMargin - lp.rightMargin );
			final int availableHeight = Math.max( 0, paddedHeight - lp.topMargin - lp.bottomMargin );
			
			final int childW = view.getMeasuredWidth();
			final int childH = view.getMeasuredHeight();
			
			final int paddingLeft = lp.leftMargin + getPaddingLeft();
			final int paddingTop = lp.topMargin + getPaddingTop();
			
			// Half of the leftover space goes before the child. With 1000 px available and a 400
			// px child it starts 300 px after the top-left margin, and a child larger than the
			// space gets a negative offset.
			final int paddedTop = paddingTop + ( availableHeight - childH ) / 2;
			final int deltaWidth = ( availableWidth - childW ) / 2;
			final int paddedLeft = paddingLeft + deltaWidth;
			
			view.layout( paddedLeft, paddedTop, paddedLeft + childW, paddedTop + childH );
		}
	}
		
	/**
	 * setPageChangeListener stores the listener and forwards it to this container's own paged
	 * children, so a single call from the top reaches every nesting level.
	 */
	@Override
	protected void propagatePageChangeListener( PageChangeListener pageChangeListener ) {
		setPageChangeListener( pageChangeListener );
	}
}
