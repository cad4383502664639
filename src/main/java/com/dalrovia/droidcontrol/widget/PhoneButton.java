/*
 * PhoneButton is a horizontal LinearLayout holding an icon and a label whose look follows a call
 * state. The constructor reads an icon and a background attribute for each state from the styled
 * attributes into stateStyles, while each label is a fixed string resource. setState then applies
 * the stored style. The three error-like states share the error icon and background and differ
 * only in their text, and two of them also disable the button.
 */
package com.dalrovia.droidcontrol.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.AppSettings;
import com.dalrovia.util.DensityUtils;

import java.util.HashMap;

/**
 * Draws a button that is used to initiate a phone call and to answer a phone call, the state of the button indicates the result
 * of the call operation
 * 
 */
public class PhoneButton extends LinearLayout {
	public PhoneButton( Context context ) {
		this( context, null );
	}

	/**
	 * Falls back to the theme attribute styleWidgetPhoneButton as the default style.
	 */
	public PhoneButton( Context context, AttributeSet attributeSet ) {
		this( context, attributeSet, R.attr.styleWidgetPhoneButton );
	}

	/**
	 * defaultStyle is not passed to the LinearLayout itself; it is used when reading the state
	 * attributes and when creating the icon and the label.
	 */
	public PhoneButton( Context context, AttributeSet attributeSet, int defaultStyle ) {
		super( context, attributeSet );
		
		//	Load styles
		
		TypedArray a = context.obtainStyledAttributes( attributeSet, R.styleable.PhoneButton, defaultStyle, 0 );

		// Each StateStyle resolves its resource ids right away, so they must all be created before
		// the TypedArray is recycled below.
		stateStyles.put( State.CALL, new StateStyle( a, R.styleable.PhoneButton_phoneIconCall, R.styleable.PhoneButton_phoneBackgroundCall, R.string.phone_button_call ) );
		stateStyles.put( State.CALLING, new StateStyle( a, R.styleable.PhoneButton_phoneIconCalling, R.styleable.PhoneButton_phoneBackgroundCalling, R.string.phone_button_calling ) );
		stateStyles.put( State.CALL_ESTABLISHED, new StateStyle( a, R.styleable.PhoneButton_phoneIconCallEstablished, R.styleable.PhoneButton_phoneBackgroundCallEstablished, R.string.phone_button_call_established ) );
		stateStyles.put( State.CALL_BUSY, new StateStyle( a, R.styleable.PhoneButton_phoneIconCallBusy, R.styleable.PhoneButton_phoneBackgroundCallBusy, R.string.phone_button_call_busy ) );
		stateStyles.put( State.RINGING_ACCEPT, new StateStyle( a, R.styleable.PhoneButton_phoneIconRingingAccept, R.styleable.PhoneButton_phoneBackgroundRingingAccept, R.string.phone_button_ringing_accept ) );
		stateStyles.put( State.RINGING_DECLINE, new StateStyle( a, R.styleable.PhoneButton_phoneIconRingingDecline, R.styleable.PhoneButton_phoneBackgroundRingingDecline, R.string.phone_button_ringing_decline ) );
		stateStyles.put( State.ERROR, new StateStyle( a, R.styleable.PhoneButton_phoneIconError, R.styleable.PhoneButton_phoneBackgroundError, R.string.phone_button_error ) );
		// NO_PERMISSION and NO_VOIP_SUPPORT reuse the error icon and background attributes and
		// differ only in their label.
		stateStyles.put( State.NO_PERMISSION, new StateStyle( a, R.styleable.PhoneButton_phoneIconError, R.styleable.PhoneButton_phoneBackgroundError, R.string.no_sip_permission ) );
		stateStyles.put( State.NO_VOIP_SUPPORT, new StateStyle( a, R.styleable.PhoneButton_phoneIconError, R.styleable.PhoneButton_phoneBackgroundError, R.string.voip_not_available ) );
		
		a.recycle();
		
		//	Setup layout
		
		setOrientation( HORIZONTAL );
		setGravity( Gravity.CENTER );
		setBaselineAligned( false );
		
		// The icon and the label receive the same attributes and style as the button, so their
		// background and padding are cleared so that only the button's own background shows.
		icon = new ImageView( context, attributeSet, defaultStyle );
		icon.setBackgroundDrawable( null );
		icon.setPadding( 0, 0, 0, 0 );
		icon.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
		
		label = new TextView( context, attributeSet, defaultStyle );
		label.setBackgroundDrawable( null );
		label.setPadding( 0, 0, 0, 0 );
		// getTextSize returns pixels, hence COMPLEX_UNIT_PX; the active font size acts as a
		// percentage, so 120 turns 20 px into 24 px.
		label.setTextSize( TypedValue.COMPLEX_UNIT_PX, AppSettings.getActiveFontSize() * label.getTextSize() / 100f );
		
		LayoutParams params;
		
		params = new LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		// Puts a 10 dp gap between the icon and the label.
		params.rightMargin = DensityUtils.dpToPixelsRounded( 10f );
		icon.setLayoutParams( params );
		addView( icon );
		
		params = new LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		label.setLayoutParams( params );
		addView( label );
		
		//	Set initial state
		setState( State.CALL );
	}

	/**
	 * Every enum value has an entry, so in practice only a null state reaches the throw.
	 */
	public void setState( State state ) {
		final StateStyle style = stateStyles.get( state );
		if( style == null )
		{
			throw new IllegalStateException();
		}
		
		// A resource id of 0 means the attribute was not set for that state, so the background is
		// cleared.
		if( style.backgroundRes == 0 ) 
		{
			setBackgroundDrawable( null );
		}
		else
		{
			setBackgroundResource( style.backgroundRes );
		}
		
		if( style.iconRes == 0 )
		{
			icon.setImageDrawable( null );
		}
		else
		{
			icon.setImageResource( style.iconRes );
		}
		
		if( style.labelRes == 0 )
		{
			label.setText( "" );
		}
		else
		{
			label.setText( style.labelRes );
		}
		
		// Only the two unsupported states disable the button; every other state re-enables it.
		setEnabled( state != State.NO_VOIP_SUPPORT && state != State.NO_PERMISSION );
	}
	
	private final ImageView icon;
	
	private final TextView label;
	
	private final HashMap<State, StateStyle> stateStyles = new HashMap<State, StateStyle>();
	
	public static enum State {
		CALL,
		CALLING,
		CALL_ESTABLISHED,
		CALL_BUSY,
		RINGING_ACCEPT,
		RINGING_DECLINE,
		ERROR,
		NO_PERMISSION,
		NO_VOIP_SUPPORT
	}
	
	/**
	 * The icon and background come from styled attributes, defaulting to 0 when absent, while the
	 * label id is passed in directly.
	 */
	private final class StateStyle {
		
		public final int iconRes;
		
		public final int backgroundRes;
		
		public final int labelRes;
		
		public StateStyle( TypedArray a, int iconResId, int backgrounResId, int labelResId ) {
			iconRes = a.getResourceId( iconResId, 0 );
			backgroundRes = a.getResourceId( backgrounResId, 0 );
			labelRes = labelResId;
		}
	}
}
