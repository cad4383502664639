/*
 * Declares one visit overload per control config type. Each config's accept passes itself, so Java
 * selects the overload matching the config's class at compile time and returns the visitor's
 * result of type V without instanceof checks.
 */
package com.dalrovia.droidcontrol.config.control;

/**
 * Visitor with one method for each control config type.
 */
public interface ControlVisitor<V> {

    /**
     * A new config type needs its own overload here, and every implementing visitor must then
     * supply it.
     */
    V visit(BlindsConfig blindsConfig);

    V visit(ButtonConfig buttonConfig);

    V visit(LabelConfig labelConfig);

    V visit(MediaButtonConfig mediaButtonConfig);

    V visit(RgbConfig rgbConfig);

    V visit(SceneButtonConfig sceneButtonConfig);

    V visit(SipCallConfig sipCallConfig);

    V visit(SliderConfig sliderConfig);

    V visit(SliderSwitchConfig sliderSwitchConfig);

    V visit(SnapperConfig snapperConfig);

    V visit(SnapperSwitchConfig snapperSwitchConfig);

    V visit(SqueezeBoxRemoteConfig squeezeBoxRemoteConfig);

    V visit(SwitchConfig switchConfig);

    V visit(ValueDisplayConfig valueDisplayConfig);

    V visit(WebcamViewerConfig webcamViewerConfig);
}
