/*
 * PagerControllerFactory builds a controller that turns touch and D-pad input on a pager and its
 * handle into horizontal paging. Vertical flings instead start another room screen activity. The
 * controller keeps pageCount in step with the pager's children through a hierarchy listener, and
 * it derives currentPage from the scroll position each time scrollToX runs. Every drag, animation
 * frame and snap goes through scrollToX, which clamps the position, notifies the page listener
 * once per change and updates the handle's page indicator. A release snaps to the nearest page
 * unless a fling animation is already running.
 */
package com.dalrovia.droidcontrol.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalrovia.aycontrol.R;
import com.dalrovia.app.AppContext;
import com.dalrovia.droidcontrol.AppSettings;
import com.dalrovia.droidcontrol.IntentKeys;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.activity.RoomListActivity;
import com.dalrovia.droidcontrol.activity.RoomTilesCarouselActivity;
import com.dalrovia.droidcontrol.activity.RoomTilesListActivity;
import com.dalrovia.droidcontrol.config.SheetStyle;
import com.dalrovia.droidcontrol.resources.ProfileUri;

public class PagerControllerFactory {
	
	/**
	 * The controller's constructor hooks itself to the pager; this method then hooks the handle's
	 * touch and key events and makes it focusable so it can receive D-pad keys.
	 */
	public static PagerController createPagerController( 
			final ScreenPagerHandle handle,
			final ScreenPager pager, 
			final String screenName,
			final boolean connectionLost,
			final boolean offline,
			final int pagerState){
		
		final PagerController controller = new PagerController(handle, pager, screenName, connectionLost, offline, pagerState);
		
		handle.setOnTouchListener(controller);
		handle.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
				// Right moves to the next page only when one exists, and left only when
				// currentPage is above 0. Example: with 3 pages and currentPage 2, a right press
				// falls through and returns false, so other listeners can still handle it.
				if ( controller.currentPage < controller.pageCount - 1
						&& event.getAction() == KeyEvent.ACTION_DOWN 
						&& keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ){
							controller.scrollToPage( controller.currentPage + 1 );
				} else if ( controller.currentPage > 0 
									&& event.getAction() == KeyEvent.ACTION_DOWN 
									&& keyCode == KeyEvent.KEYCODE_DPAD_LEFT ){
						controller.scrollToPage( controller.currentPage - 1 );
				} else { 
						return false; 
				}
				
				return true;
			}
		});
		
		handle.setFocusable( true );
		
		return controller;	
	}
	
	/**
	 * Picks the activity class for a navigation mode. For TILES the graphical menu wins over the
	 * carousel, and RoomListActivity is the fallback; any other value throws, and a null
	 * sheetStyle makes the enum switch throw NullPointerException.
	 */
	private static Intent createIntentFor( SheetStyle sheetStyle ) {
		final Context context = AppContext.getContext();
		
		//	Create new pager intent based on profile navigation mode:
		Intent pagerIntent;
		switch( sheetStyle ) {
		
			case STATIC_SHEET: // both moving and static list share the same class
			case MOVING_SHEET:
				pagerIntent = new Intent( context, RoomListActivity.class );
				break;
	
			case TILES:
				if ( AppSettings.isActiveProfileGraphicalMenu() ) {
					pagerIntent = new Intent( context, RoomTilesListActivity.class );
				}
				else if ( AppSettings.isTilesCarouselEnabled() ) {
					pagerIntent = new Intent( context, RoomTilesCarouselActivity.class );
				}
				else {
					pagerIntent = new Intent( context, RoomListActivity.class );
				}
				break;
			
			default:
				throw new IllegalStateException( "Profile has invalid navigation mode: " + sheetStyle );	
		}
		
		return pagerIntent;
	}
	
	/**
	 * A single instance serves as the gesture sink, the touch listener for both the handle and the
	 * pager, the pager's hierarchy listener and its size listener.
	 */
	public final static class PagerController implements GestureDetector.OnGestureListener, View.OnTouchListener, ViewGroup.OnHierarchyChangeListener, ScreenPager.OnSizeChangeListener {
		
		private Activity activity;
		
		private final String screenName;
		
		private final ScreenPagerHandle handle;
		
		private final ScreenPager pager;
		
		private PageSelectedListener listener;
		
		//	Ignores flings and scrolls that touch a ScrollBlocker child
		private final ChildAwareGestureListener gestureListener = new ChildAwareGestureListener() {
			@Override
			public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ) {
				return isOnChild(e1, e2) ? false : PagerController.this.onFling( e1, e2, velocityX, velocityY );
			}
			@Override
			public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY ) {
				return isOnChild( e1, e2 ) ? false : PagerController.this.onScroll( e1, e2 , distanceX, distanceY );
			}
		};
		
		private final SmoothScroller scroller;
		
		private final GestureDetector gestureDetector;
		
		/**
		 * Mirrors the pager's child count and is refreshed on every child added or removed.
		 */
		private int pageCount;
				
		/**
		 * Both fields start at -1, so the first real page always counts as a change and gets
		 * reported.
		 */
		private int currentPage = -1;
		private int notifiedPage = -1;
		
		public void setActivity( Activity activity ) {
			this.activity = activity;
		}
		
		public void setPageSelectedListener( PageSelectedListener listener ) {
			this.listener = listener;
		}
		
		/**
		 * Reports a page only when it differs from the last one recorded. notifiedPage is updated
		 * even when no listener is set, so a listener set later hears nothing until the page
		 * changes again.
		 */
		private void notifySelectedPage() {
			if( this.currentPage != this.notifiedPage ) {
				this.notifiedPage = this.currentPage;
				if( this.listener != null ) {
					this.listener.onPageSelected( this.currentPage );
				}
			}
		}
		
		@Override
		public void onChildViewAdded( View parent, View child ) {
			// The controller is meant to observe only its own pager; any other parent throws.
			if( parent != pager) {
				throw new IllegalStateException( "Parent is not pager" );
			}
			
			refreshPageCount();
		}

		@Override
		public void onChildViewRemoved( View parent, View child ) {
			if( parent != pager ) {
				throw new IllegalStateException( "Parent is not pager" );
			}
			refreshPageCount();
		}
		
		private void refreshPageCount() {
			pageCount = pager.getChildCount();
			// Keeps currentPage inside the existing pages: a page of 4 with 3 children becomes 2,
			// and with no children the result is 0, because max(0, -1) is 0.
			currentPage = Math.max( 0, Math.min( pageCount - 1, currentPage ) );
			notifySelectedPage();
			
			handle.setPageIndicator(currentPage, pageCount);
		}
		
		/**
		 * Jumps to the current page's offset for the new width without animating, so after a
		 * resize or rotation the same page stays in view.
		 */
		@Override
		public void onSizeChanged(int width, int height) {
			//	Keep the current page in view for the new width
			pager.scrollTo( currentPage * width, 0 );
		}
		
		@Override
		public boolean onTouch( View view, MotionEvent motionEvent ) {
			
			if ( view != handle && view != pager ) {
				throw new IllegalStateException( "View is neither handle nor pager" );
			}
			
			// Touches are ignored while there are no pages or no width, which also keeps the
			// divisions by the pager width in pageForOffset and scrollToX from dividing by zero.
			if ( pageCount == 0 || pager.getWidth() == 0 ) {
				return false;
			}
			
			// The detector runs first, so on ACTION_UP a fling has already started the scroller by
			// the time snapToPage checks it.
			final boolean callbackSuccess = gestureDetector.onTouchEvent( motionEvent );
			
			final int action = motionEvent.getAction();
			
			if( action == MotionEvent.ACTION_UP ) {
				snapToPage();
			} else if( action == MotionEvent.ACTION_CANCEL ) {
				onCancel();
			}
			
			return callbackSuccess;
		}
		
		/**
		 * Snapping only happens when no animation runs, so a fling's target page is not replaced
		 * by the nearest one.
		 */
		private void snapToPage() {
			if( scroller.isScrollFinished() ) {
				scrollToPage( pageForFling( 0 ) );
			}
		}
		
		private void onCancel() {
			snapToPage();
		}
		
		//	OnGestureListener methods

		@Override
		public boolean onDown( MotionEvent motionEvent ) {
			// Returning true on down lets the touch listener claim the gesture, so the later move
			// and up events are delivered.
			return true;
		}
	
		@Override
		public void onShowPress( MotionEvent motionEvent ) {
		}
	
		@Override
		public boolean onSingleTapUp( MotionEvent motionEvent ) {
			return true;
		}
	
		@Override
		public boolean onScroll( MotionEvent motionEvent1, MotionEvent motionEvent2, float distanceX, float distanceY ) {
		
			// A drag cancels any running animation so the finger takes over at once; distanceX is
			// the previous position minus the current one, so adding it moves the content with the
			// finger.
			scroller.stopScroll();
			scrollToX( (int)Math.round( pager.getScrollX() + distanceX) );
			
			return true;
		}
	
		@Override
		public void onLongPress( MotionEvent motionEvent ) {
		
		}
	
		@Override
		public boolean onFling( MotionEvent motionEvent1, MotionEvent motionEvent2, float velocityX, float velocityY ) {
			
			// The larger velocity component decides. An upward fling (negative velocityY) opens
			// the next screen and a downward one opens the previous screen; a horizontal fling
			// moves by one page in the fling's direction.
			final boolean verticalFling = Math.abs( velocityY ) > Math.abs( velocityX );
			if( verticalFling ) {
			
				if( velocityY < 0 ) {
					openNextScreen();
				} 
				else {
					openPreviousScreen();
				}
			} 
			else  {
			
				int page = pageForFling( velocityX );
				scrollToPage( page );
			}
			
			return true;
		}
		
		//	OnGestureListener methods END

		private boolean blockPrevious;

		/**
		 * blockPrevious comes from connectionLost and blockNext from offline; each stops only its
		 * own vertical-fling screen change.
		 */
		private boolean blockNext;
		
		/**
		 * The order matters: the listeners come first, then currentPage is set from pagerState,
		 * then refreshPageCount clamps it to the real child count. Since no page listener can be
		 * set yet, these notifications only record notifiedPage, and the pager is scrolled to the
		 * page later by onSizeChanged.
		 */
		private PagerController(
				final ScreenPagerHandle handle,
				final ScreenPager pager, 
				final String screenName,
				final boolean connectionLost,
				final boolean offline,
				final int pagerState) {
			
			this.handle = handle;
			this.pager = pager;
			this.screenName = screenName;
			this.blockPrevious = connectionLost;
			this.blockNext = offline;
			
	        pager.setOnHierarchyChangeListener(this);
	        pager.setOnSizeChangeListener(this);
	        pager.setOnFlingListener(gestureListener);
	        pager.setOnTouchListener(this);
	        
	        gestureDetector = new GestureDetector(pager.getContext(), this);
			gestureDetector.setIsLongpressEnabled(true);
			
			scroller = new SmoothScroller();
			
			//	Start at the given page
			this.currentPage = pagerState;
			notifySelectedPage();
			
			refreshPageCount();
		}
		
		/**
		 * Drives the Scroller by posting itself to the pager each frame until the animation ends. Each step
		 * goes through scrollToX, so currentPage and the indicator follow.
		 */
		private final class SmoothScroller implements Runnable {
			/**
			 * The Scroller only computes positions; the run method applies them through scrollToX.
			 */
			private final Scroller delegate = new Scroller( pager.getContext() );
			
			boolean isScrollFinished() {
				return delegate.isFinished();
			}
			
			/**
			 * Removing the pending frame and forcing the Scroller to finish makes isScrollFinished
			 * true, so the next release can snap.
			 */
			void stopScroll() {
				pager.removeCallbacks( this );
				delegate.forceFinished( true );
			}
			
			void startScroll( int startX, int endX ) {
				// Any pending frame is removed first so only one chain of animation callbacks runs
				// at a time.
				pager.removeCallbacks( this );
				delegate.startScroll( startX, 0, endX - startX, 0 );
				pager.postOnAnimation( this );
			}

			public void run() {
				final boolean animating = delegate.computeScrollOffset();
				
				// The position is applied even on the last call, when computeScrollOffset has
				// returned false, so the pager lands exactly on the end position.
				PagerController.this.scrollToX( delegate.getCurrX() );
				
				if( animating ) {
					pager.postOnAnimation( this );
				}
			}
		}
		
		private int pageForFling( float velocityX ) {
				
			// The clamp matters at the edges: a leftward fling on the last page would otherwise
			// point one page past the end.
			int page = pageForOffset( velocityX );
			
			//	never snap to a page that doesn't exist
			page = Math.max( 0, Math.min( pageCount - 1, page ) );
			
			return page;
		}
		
		/**
		 * Example with a width of 1000 and scrollX 2300: page is 2 and offset is 300. A positive
		 * direction keeps page 2 (page 1 only when the offset is 0), a negative one gives 3, and
		 * with no direction an offset of 300 stays on 2 while 600 would give 3.
		 */
		private int pageForOffset( float direction ) {
			
			final int x = pager.getWidth();
			final int scrollX = pager.getScrollX();
			final int page = scrollX / x;
			final int offset = scrollX - page * x;
			
			int result = page;
			
			if( direction > 0 ) {
				
				if( offset <= 0 ) {
					result--;
				}
			} 
			else if( direction < 0 ) {
				result++;
			} 
			else {//	default, no bias on direction
				
				//	Greater than 50% - snap to next page
				if( offset > x / 2 ) {
					result++;
				}
			}
			
			return result;
		}
		
		/**
		 * The page is not clamped here; the callers keep it in range, and scrollToX clamps every
		 * animation frame anyway.
		 */
		public void scrollToPage( final int page ) {
			
			final int paddedWidth = pager.getWidth();
			final int startX = pager.getScrollX();
			final int endX = page * paddedWidth;
			
			if( startX != endX ) {
				scroller.startScroll( startX, endX );
			}
		}
		
		//	Scrolls the pager to the given X, clamped to the range of the existing pages.
		private void scrollToX( final int screenX ) {
			final int pageW = pager.getWidth();
			// Example with a width of 1000 and 3 pages: 2600 is clamped to 2000, giving page (2000
			// + 500) / 1000 = 2; 1400 gives page 1 and 1600 gives page 2.
			final int scrollX = Math.max( 0, Math.min( ( pageCount - 1 ) * pageW, screenX ) );
			
			pager.scrollTo( scrollX, 0 );
			
			//	The page covering most of the viewport becomes the current one
			
			currentPage = ( scrollX + pageW / 2 ) / pageW;
			
			notifySelectedPage();
			
			handle.setPageIndicator( currentPage, pageCount );
		}
		
		public int getCurrentPage() {
			return this.currentPage;
		}
		
		/**
		 * overridePendingTransition has to follow startActivity to affect that transition, which
		 * is why the animation is set after the start.
		 */
		private void openNextScreen(){
			if( ! this.blockNext){
				startScreenActivity( 1, this.screenName );
				animateNextScreen();
			}
		}
		
		private void openPreviousScreen(){
			if( ! this.blockPrevious){
				startScreenActivity( 0, this.screenName );
				animatePreviousScreen();
			}
		}

		//	direction: 1 for the next screen, 0 for the previous one
		@SuppressLint( "InlinedApi" )
		private void startScreenActivity( int direction, String room ) {
			// The intent is started from the application context, so FLAG_ACTIVITY_NEW_TASK is
			// required; CLEAR_TASK makes the new screen replace the existing task. The room extra
			// carries screenName, and direction tells the target which neighbour to show.
			ProfileManager.setKeepActive( true );
			
			final ProfileUri profileUri = ProfileManager.getActiveProfileUri();
			final Intent pagerIntent = PagerControllerFactory.createIntentFor( ProfileManager.getBundle( profileUri ).getNavigationMode() );
			pagerIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
			
			pagerIntent.putExtra( IntentKeys.profileUriExtra, profileUri );
			pagerIntent.putExtra( IntentKeys.roomIdExtra, room );
			pagerIntent.putExtra( IntentKeys.roomNavigationExtra, direction );
			AppContext.getContext().startActivity( pagerIntent );
		}
		
		private void animateNextScreen() {
			if( activity != null ) {
				activity.overridePendingTransition( R.anim.slide_in_bottom, R.anim.slide_out_top );
			}
		}
		
		private void animatePreviousScreen() {
			if( activity != null ) {
				activity.overridePendingTransition( R.anim.slide_in_top, R.anim.slide_out_bottom );
			}
		}
		
		
		private boolean isOnChild( final MotionEvent e1, final MotionEvent e2 ) {
			// A gesture counts as on a blocker if either its start or its end point lies on one.
			return isPointInChild( e1 ) || isPointInChild( e2 );
		}
		
		private boolean isPointInChild( final MotionEvent e ) {
			final float x = e.getX();
			final float y = e.getY();
			
			return hitTestChild( pager, x, y );
		}
		
		//	Whether the point lies on a ScrollBlocker somewhere below the given group
		private boolean hitTestChild( final ViewGroup group, final float x, final float y ) {
			
			// Hit rects are in the pager's content coordinates, so they are shifted back by the
			// scroll offset of the current page. The first child containing the point decides: a
			// ViewGroup is searched with the point moved into its own coordinates, and its
			// siblings are not tried.
			for( int i = 0; i < group.getChildCount(); i++ ) {
				final View child = group.getChildAt( i );
				final Rect hitRect = new Rect();
				
				child.getHitRect( hitRect );
				
				final int itemX = currentPage * pager.getWidth();
				hitRect.left -= itemX;
				hitRect.right -= itemX;
				
				if( hitRect.contains( (int)x, (int)y ) ) {
					if (child instanceof ScrollBlocker) {
						return true;
					}
					else if ( child instanceof ViewGroup ) {
						return hitTestChild( (ViewGroup)child, x - ( hitRect.left + itemX ), y - ( hitRect.top ) );
					}
				}
			}
			
			return false;
		}
			
	}
	
	/**
	 * Receives a page index only when it differs from the last one reported.
	 */
	public static interface PageSelectedListener {
		public void onPageSelected(int pageIndex);
	}
}
