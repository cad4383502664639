/*
 * Adds D-pad handling to a slider. While dpadMode is on, pressing left or right jumps the slider
 * to position 0 or 1, and releasing either key while the slider has focus sets it to 0.5, halfway
 * between them. A disabled slider reports keys as unhandled, and all other keys go to the
 * superclass.
 */
package com.dalrovia.droidcontrol.widget;

import android.content.Context;
import android.view.KeyEvent;

public class Slider extends SliderWidget {

	public Slider( Context context ) {
		super( context );
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		// A disabled slider returns false, so the key goes on to other handlers.
		if( !isEnabled() ) {
			return false;
		} else if( dpadMode ) {
			switch( keyCode ) {
			
			case KeyEvent.KEYCODE_DPAD_LEFT:
				
				// Jump directly to min
				setSliderPosition( 0f );
				return true;
				
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				
				// Jump directly to max
				setSliderPosition( 1f );
				return true;
			}
		}
		
		return super.onKeyDown( keyCode, event );
	}
	
	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event ) {
		if( !isEnabled() ) {
			return false;
		} else if( dpadMode && this.hasFocus() ) {
			switch( keyCode ) {
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_LEFT:
				setSliderPosition( 0.5f );
				return true;
			}
		}
		
		return super.onKeyUp( keyCode, event );
	}
}
