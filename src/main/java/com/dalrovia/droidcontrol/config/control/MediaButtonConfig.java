/*
 * Extends the button configuration with a RemoteKey, exposed as the mediaButtonType property, and
 * stores the given description as the note through setNote.
 */
package com.dalrovia.droidcontrol.config.control;

import com.dalrovia.droidcontrol.config.ActionList;
import com.dalrovia.droidcontrol.config.LocalizedString;

/**
 * A button with embedded media control functionality.
 * 
 *
 */
public class MediaButtonConfig extends ButtonConfig {
  private RemoteKey type;
  
  /**
   * Only an up sequence is accepted; null is handed to ButtonConfig as the down sequence, where it
   * passes through protectNull.
   */
  public MediaButtonConfig(String id, LocalizedString label, String description,
      RemoteKey type, ActionList buttonUpSequence) {
    super(id, label, buttonUpSequence, null);
    
    setNote(description);
    this.type = type;
  }
  
  public MediaButtonConfig(String id, MediaButtonConfig config) {
    super(id, config);
    this.type = config.type;
  }

  public RemoteKey getMediaButtonType() {
    return this.type;
  }
  
  /**
   * The event is named mediaButtonType, not type, and carries the old and new key.
   */
  public void setMediaButtonType(RemoteKey type) {
    final RemoteKey oldType = this.type;
    this.type = type;
    
    firePropertyChange("mediaButtonType", oldType, type);
  }
  
  @Override
  public ControlType getControlType() {
    return ControlType.MEDIA_BUTTON;
  }

  @Override
  public <V> V accept(ControlVisitor<V> visitor) {
    return visitor.visit(this);
  }
  
  @Override
  public String toString() {
    return "MediaButton " + super.toString();
  }
}
