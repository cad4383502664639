/*
 * ToggleSwitch is a CompoundButton that draws a color-tinted track beneath its normal drawing. The
 * track comes from the buttonBackground attribute and is mutated, so its color filter does not
 * change other users of the same drawable. toggle does nothing, so clicks never flip the checked
 * state by themselves. A background LayerDrawable may hold a layer with the id switch_toggle,
 * which is dimmed while the switch is disabled.
 */
package com.dalrovia.droidcontrol.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.dalrovia.aycontrol.R;

/**
 * Switch button with a color tinted track drawable; it is never toggled by itself.
 * 
 */
public class ToggleSwitch extends CompoundButton {
	
	public ToggleSwitch( Context context ) {
		this( context, null );
	}
	
	public ToggleSwitch( Context context, AttributeSet attributeSet ) {
		this( context, attributeSet, R.attr.styleWidgetSwitch );
	}
	
	public ToggleSwitch( Context context, AttributeSet attributeSet, int defaultStyle ) {
		super( context, attributeSet, defaultStyle );
		TypedArray a = context.obtainStyledAttributes( attributeSet, R.styleable.Button, defaultStyle, 0 );
		final Drawable drawable = a.getDrawable( R.styleable.Button_buttonBackground );
		a.recycle();
		// mutate gives this view its own drawable state, so setColorFilter does not tint other
		// views that share the same resource.
		trackDrawable = drawable == null ? null : drawable.mutate();
		// color starts at 0, so white always counts as a change and gets applied; multiplying by
		// white leaves the track's colors unchanged.
		setColor( Color.WHITE );
	}
	
	public int getColor() {
		return color;
	}
	
	public void setColor( int color ) {
		// Repeating the same color does no work and causes no redraw.
		if( this.color != color ) {
			this.color = color;
			if( trackDrawable != null ) {
				trackDrawable.setColorFilter( color, PorterDuff.Mode.MULTIPLY );
				invalidate();
			}
		}
	}
		
	@Deprecated
	@Override
	public void toggle() {
		//	Toggling is disabled
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Reads the toggle layer from the background once inflation is finished.
		updateToggleDrawable( getBackground() );
	}
	
	@Override
	protected void onSizeChanged( int w, int h, int oldw, int oldh ) {
		if( trackDrawable != null ) {
			// The track is stretched over the whole view.
			trackDrawable.setBounds( 0, 0, w, h );
		}
	}
	
	@Override
	public void draw( Canvas canvas ) {
		// The track is drawn first so that the background and content paint over it.
		if( trackDrawable != null ) {
			trackDrawable.draw( canvas );
		}
		
		super.draw( canvas );
	}
	
	@Override
	public void setBackgroundDrawable( Drawable drawable ) {
		super.setBackgroundDrawable( drawable );
		
		updateToggleDrawable( drawable );
	}
	
	/**
	 * A background that is not a LayerDrawable leaves the previously found toggle layer in place.
	 */
	private void updateToggleDrawable( Drawable drawable ) {
		if( drawable instanceof LayerDrawable ) {
			toggleDrawable = ( ( LayerDrawable )drawable ).findDrawableByLayerId( R.id.switch_toggle );
		}
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		
		if( toggleDrawable != null) {
			// An alpha of 127 is about half of the fully opaque 255, so a disabled switch shows a
			// half-transparent toggle.
			toggleDrawable.setAlpha( isEnabled() ? 255 : 127 );
		}
	}
	
	private final Drawable trackDrawable;
	
	private Drawable toggleDrawable;
	
	private int color;
}
