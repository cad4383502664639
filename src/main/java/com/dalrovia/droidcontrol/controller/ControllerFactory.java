/*
 * Builds the view controller for each control config by double dispatch: createController calls
 * accept on the config, the config invokes the matching visit method of a private ControlVisitor,
 * and that method delegates to a create method. Controllers that send commands get the shared
 * Realm connection. Stateful ones get the ControlState the connection holds for that config. The
 * media button also gets the profile, and the rest get only the config. createController then
 * applies the override label and rejects any mismatch between the config's stateful flag and
 * whether the controller is a StatefulController.
 */
package com.dalrovia.droidcontrol.controller;

import com.dalrovia.droidcontrol.config.LocalizedString;
import com.dalrovia.droidcontrol.config.control.BlindsConfig;
import com.dalrovia.droidcontrol.config.control.ButtonConfig;
import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.config.control.ControlVisitor;
import com.dalrovia.droidcontrol.config.control.LabelConfig;
import com.dalrovia.droidcontrol.config.control.MediaButtonConfig;
import com.dalrovia.droidcontrol.config.control.RgbConfig;
import com.dalrovia.droidcontrol.config.control.SceneButtonConfig;
import com.dalrovia.droidcontrol.config.control.SipCallConfig;
import com.dalrovia.droidcontrol.config.control.SliderConfig;
import com.dalrovia.droidcontrol.config.control.SliderSwitchConfig;
import com.dalrovia.droidcontrol.config.control.SnapperConfig;
import com.dalrovia.droidcontrol.config.control.SnapperSwitchConfig;
import com.dalrovia.droidcontrol.config.control.SqueezeBoxRemoteConfig;
import com.dalrovia.droidcontrol.config.control.SwitchConfig;
import com.dalrovia.droidcontrol.config.control.ValueDisplayConfig;
import com.dalrovia.droidcontrol.config.control.WebcamViewerConfig;
import com.dalrovia.droidcontrol.controller.control.ControlState;
import com.dalrovia.droidcontrol.controller.state.RgbControlState;
import com.dalrovia.droidcontrol.controller.state.SliderState;
import com.dalrovia.droidcontrol.controller.state.SliderSwitchState;
import com.dalrovia.droidcontrol.controller.state.SnapperSwitchState;
import com.dalrovia.droidcontrol.controller.state.SwitchState;
import com.dalrovia.droidcontrol.controller.state.ValueDisplayState;
import com.dalrovia.droidcontrol.proto.Realm;
import com.dalrovia.droidcontrol.resources.ProfileUri;

public class ControllerFactory
{
	//--- items ------------------------------------------------------------------------------------

	private final ControlVisitor<ViewController<?>> factory = new ControlVisitor<ViewController<?>>()
	{
		@Override
		public ViewController<?> visit(BlindsConfig control)
		{
			return createBlinds(control);
		}

		@Override
		public ViewController<?> visit(ButtonConfig control)
		{
			return createButton(control);
		}

		@Override
		public ViewController<?> visit(LabelConfig control)
		{
			return createLabel(control);
		}

		@Override
		public ViewController<?> visit(MediaButtonConfig control)
		{
			return createMediaButton(control);
		}

		@Override
		public ViewController<?> visit(RgbConfig control)
		{
			return createRgb(control);
		}

		@Override
		public ViewController<?> visit(SceneButtonConfig control)
		{
			return createSceneButton(control);
		}

		@Override
		public ViewController<?> visit(SipCallConfig control)
		{
			return createSipCall(control);
		}

		@Override
		public ViewController<?> visit(SliderConfig control)
		{
			return createSlider(control);
		}

		@Override
		public ViewController<?> visit(SliderSwitchConfig control)
		{
			return createSliderSwitch(control);
		}

		@Override
		public ViewController<?> visit(SnapperConfig control)
		{
			return createSnapper(control);
		}

		@Override
		public ViewController<?> visit(SnapperSwitchConfig control)
		{
			return createSnapperSwitch(control);
		}

		@Override
		public ViewController<?> visit(SqueezeBoxRemoteConfig control)
		{
			return createSqueezeBoxRemote(control);
		}

		@Override
		public ViewController<?> visit(SwitchConfig control)
		{
			return createSwitch(control);
		}

		@Override
		public ViewController<?> visit(ValueDisplayConfig control)
		{
			return createValueDisplay(control);
		}

		@Override
		public ViewController<?> visit(WebcamViewerConfig control)
		{
			return createWebcamViewer(control);
		}

		public ViewController<?> createLabel(LabelConfig control)
		{
			// Labels need neither connection nor state, so only the config is passed.
			return new LabelController(control);
		}

		public ViewController<?> createValueDisplay(ValueDisplayConfig control)
		{
			final ValueDisplayState valueDisplayControl = getStateController(control);
			return new ValueDisplayViewFactory(control, valueDisplayControl);
		}

		public ViewController<?> createButton(ButtonConfig control)
		{
			return new ButtonController(connection, control);
		}

		public ViewController<?> createMediaButton(MediaButtonConfig control)
		{
			return new MediaButtonController(connection, profile, control);
		}

		@SuppressWarnings("unchecked")
		public ViewController<?> createSwitch(SwitchConfig control)
		{
			// Stateful creators fetch their state through getStateController, and the declared
			// local type decides what S is inferred as.
			final SwitchState switchControl = getStateController(control);
			return new SwitchController(control, switchControl);
		}

		@SuppressWarnings("unchecked")
		public ViewController<?> createSlider(SliderConfig control)
		{
			final SliderState sliderControl = getStateController(control);
			return new SliderController(control, sliderControl);
		}

		@SuppressWarnings("unchecked")
		public ViewController<?> createSliderSwitch(SliderSwitchConfig control)
		{
			final SliderSwitchState sliderSwitchControl = getStateController(control);
			return new SliderSwitchController(control, sliderSwitchControl);
		}

		public ViewController<?> createSnapper(SnapperConfig control)
		{
			return new SnapperController(connection, control);
		}

		@SuppressWarnings("unchecked")
		public ViewController<?> createSnapperSwitch(SnapperSwitchConfig control)
		{
			final SnapperSwitchState snapperSwitchControl = getStateController(control);
			return new SnapperSwitchController(control, snapperSwitchControl);
		}

		public ViewController<?> createBlinds(BlindsConfig control)
		{
			return new BlindsController(connection, control);
		}

		public ViewController<?> createWebcamViewer(WebcamViewerConfig control)
		{
			// The webcam viewer, squeeze box remote and SIP call creators likewise take the config
			// alone.
			return new WebcamViewerFactory(control);
		}

		@SuppressWarnings("unchecked")
		public ViewController<?> createRgb(RgbConfig control)
		{
			final RgbControlState rgbControl = getStateController(control);
			return new RgbController(control, rgbControl);
		}

		public ViewController<?> createSqueezeBoxRemote(SqueezeBoxRemoteConfig control)
		{
			return new SqueezeBoxRemoteController(control);
		}

		public ViewController<?> createSipCall(SipCallConfig control)
		{
			return new SipCallController(control);
		}

		public ViewController<?> createSceneButton(SceneButtonConfig control)
		{
			return new SceneButtonController(connection, control);
		}

		@SuppressWarnings("unchecked")
		private <C extends ControlConfig, S extends ControlState<C>> S getStateController(C control)
		{
			// The erased cast only checks against ControlState here, so a state object of the
			// wrong subclass fails with ClassCastException at the caller's assignment instead.
			return (S)connection.getControlState(control);
		}
	};

	private final Realm connection;
	/**
	 * Read by createMediaButton each time a media button is built.
	 */
	private ProfileUri profile;

	//--- construction -----------------------------------------------------------------------------

	public ControllerFactory(Realm connection, ProfileUri profile)
	{
		this.connection = connection;
		// The profile is passed only to media buttons, which use it for custom icons and for the
		// theme's focus overlay.
		this.profile = profile;
	}

	//--- methods ----------------------------------------------------------------------------------

	@SuppressWarnings("unchecked")
	public <C extends ControlConfig> ViewController<C> createController(C control, LocalizedString overrideLabel)
	{
		// The config chooses the visit overload for its own runtime type; the result stays
		// ViewController<?> until the checks below pass.
		ViewController<?> vc = control.accept(factory);
		// The label is set before the checks, so it is applied to each controller this method
		// returns.
		vc.setOverrideLabel(overrideLabel);

		// Stateful configs need stateful controllers and vice versa.
		if(control.isStateful() && !(vc instanceof StatefulController))
			throw new IllegalStateException();
		// Both checks throw an IllegalStateException with no message; for example, a config
		// reporting isStateful true whose branch built a LabelController fails the first check.
		if(vc instanceof StatefulController && !control.isStateful())
			throw new IllegalStateException();

		// Unchecked cast back to the caller's config type; it holds because each create method
		// builds its controller from the same config object it was given.
		return (ViewController<C>)vc;
	}
}
