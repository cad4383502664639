/*
 * Describes a scene button control by the set of ids of the controls it targets, on top of the id
 * and label kept by StatelessControlConfig.
 */
package com.dalrovia.droidcontrol.config.control;

import com.dalrovia.droidcontrol.config.LocalizedString;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * {@link ControlConfig} implementation for scene definition controls.
 * 
 *
 */
public class SceneButtonConfig extends StatelessControlConfig {
  /**
   * Starts as the immutable Collections.emptySet(), so targets must be assigned through
   * setTargetControlIds before the set returned by the getter can be changed.
   */
  private Set<String> targetControlIds = Collections.emptySet();

  /**
   * The copy holds a new HashSet of the source's ids, so either set can be changed without
   * affecting the other.
   */
  public SceneButtonConfig(String id, SceneButtonConfig config) {
    super(id, config);
    targetControlIds = new HashSet<>(config.targetControlIds);
  }
  
  public SceneButtonConfig(String id, LocalizedString label) {
    super(id, label);
  }

  @Override
  public ControlType getControlType() {
    return ControlType.SCENE_BUTTON;
  }

  @Override
  public <V> V accept(ControlVisitor<V> visitor) {
    return visitor.visit(this);
  }
  
  public Set<String> getTargetControlIds() {
    return targetControlIds;
  }
  
  public void setTargetControlIds(Set<String> targetControlIds) {
    this.targetControlIds = targetControlIds;
  }
  
  @Override
  public String toString() {
    return "Scene Button " + super.toString();
  }
}
