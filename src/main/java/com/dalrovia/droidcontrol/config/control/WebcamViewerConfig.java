/*
 * Configures the WEBCAM_VIEWER control by holding a URL, a refresh interval and a motion-JPEG
 * flag. As a StatelessControlConfig it has no variables. One constructor sets defaults under a
 * label, another takes the three settings with no label, and the copy constructor copies all
 * fields.
 */
package com.dalrovia.droidcontrol.config.control;

import com.dalrovia.droidcontrol.config.LocalizedString;

/**
 * Config entry for {@link ControlType#WEBCAM_VIEWER}.
 */
public class WebcamViewerConfig extends StatelessControlConfig {

    private String url;
    private int refreshInterval;
    private boolean motionJpeg;

    public WebcamViewerConfig(String id, LocalizedString label) {
        super(id, label);
        this.url = "";
        // Defaults: empty URL, refresh interval 5000 and motion JPEG off.
        this.refreshInterval = 5000;
        this.motionJpeg = false;
    }

    public WebcamViewerConfig(String id, String url, int refreshInterval, boolean motionJpeg) {
        // The cast picks the (String, LocalizedString) constructor; a bare null would match both
        // super constructors and not compile. The label stays null, so toString yields "Webcam
        // viewer ()".
        super(id, (LocalizedString) null);
        this.url = url;
        this.refreshInterval = refreshInterval;
        this.motionJpeg = motionJpeg;
    }

    public WebcamViewerConfig(String id, WebcamViewerConfig config) {
        super(id, config);
        // All three fields are immutable values or primitives, so plain assignment gives an
        // independent copy.
        url = config.url;
        refreshInterval = config.refreshInterval;
        motionJpeg = config.motionJpeg;
    }

    @Override
    public ControlType getControlType() {
        return ControlType.WEBCAM_VIEWER;
    }

    @Override
    public <V> V accept(ControlVisitor<V> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        return "Webcam viewer " + super.toString();
    }

    public String getUrl() {
        return url;
    }

    /**
     * Only the URL setter fires a property change; the interval and motion-JPEG setters do not.
     */
    public void setUrl(String url) {
        final String oldValue = this.url;
        this.url = url;
        firePropertyChange("url", oldValue, url);
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public boolean isMotionJpeg() {
        return motionJpeg;
    }

    public void setMotionJpeg(boolean motionJpeg) {
        this.motionJpeg = motionJpeg;
    }
}
