/*
 * Counts how much a profile uses of each licensed resource and checks those counts against a
 * License. create builds an empty instance and runs initialize, which fills the counters in a
 * fixed order: sections and rooms, then connections, then distinct controls routed through the
 * visitor, then rooms with subtitles. All counters are instance fields that start at zero and are
 * filled only during create, so each profile needs its own instance. matches compares every
 * counter and flag with the license limits, and the getters expose a subset of the counters to
 * UsageStatistics.
 */
package com.dalrovia.droidcontrol.license;

import com.dalrovia.droidcontrol.config.Connection;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.Room;
import com.dalrovia.droidcontrol.config.Section;
import com.dalrovia.droidcontrol.config.SheetStyle;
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
import com.dalrovia.droidcontrol.config.layout.ControlComponent;
import com.dalrovia.droidcontrol.config.layout.LayoutComponent;
import com.dalrovia.droidcontrol.config.layout.PageComponent;
import com.dalrovia.droidcontrol.config.util.ActionCollector;
import com.dalrovia.droidcontrol.config.util.ControlTreeWalker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Checks a profile for the number of each type of connection, control or resources in use.
 */
public class ProfileUsage {

    private int knxConnections;
    private int irConnections;
    private int httpConnections;
    private int reservedCount;
    private int sonosConnections;
    private int jsConnections;
    private int connectionCount;
    private int sceneControls;
    private int sipControls;
    private int rgbControls;
    private int squeezeBoxRemotes;
    private int ipCameras;
    private int standardControls;
    private int controlCount;
    private int multimediaButtons;
    private int sectionCount;
    private int roomCount;
    private int flaggedItemCount;
    private boolean premiumRequired;
    private boolean graphicalMenu;
    private boolean remoteConnection;
    private boolean demoMode;

    /**
     * Any positive count turns demoMode on: 0 leaves it false, 2 sets it true, and a negative
     * value also leaves it false.
     */
    public static ProfileUsage create(Profile profile, int demoFilesWithCustomCode) {
        ProfileUsage usage = new ProfileUsage();
        usage.initialize(profile);
        if (demoFilesWithCustomCode > 0) {
            usage.demoMode = true;
        }
        return usage;
    }

    /**
     * The constructor is private so that every instance goes through create and has its counters
     * filled.
     */
    private ProfileUsage() { }

    /**
     * Only countSectionsAndRooms resets its counters; the other counters only add to their fields,
     * so running initialize a second time on one instance would double them.
     */
    private void initialize(Profile profile) {
        countSectionsAndRooms(profile);
        countConnections(profile);
        countControls(profile);
        countFlaggedItems(profile);
        premiumRequired = false;
        // graphicalMenu is true only when the layout style is TILES; matches then requires the
        // license's hotel-mode flag.
        graphicalMenu = profile.getLayoutStyle() == SheetStyle.TILES;
    }

    /**
     * Two sections holding 3 and 0 rooms give sectionCount 2 and roomCount 3.
     */
    private void countSectionsAndRooms(Profile profile) {
        ArrayList<Section> sections = profile.getSections();
        sectionCount = sections.size();
        roomCount = 0;
        for (Section section : sections) {
            roomCount += section.getRoomCount();
        }
    }

    private void countConnections(Profile profile) {
        // collect and count all connections
        Set<Connection> allConnections = ActionCollector.toEntries(profile);
        // The total is the size of the collected set, so connections that the set treats as equal
        // are counted once, while each one is also counted under its type below.
        connectionCount = allConnections.size();
        for (Connection connection : allConnections) {
            // One non-local connection is enough to set remoteConnection, and it is never cleared.
            if (!connection.isLocal()) {
                remoteConnection = true;
            }
            switch (connection.getType()) {
                case KNX: knxConnections++; break;
                case IR: irConnections++; break;
                case HTTP: httpConnections++; break;
                case SONOS: sonosConnections++; break;
                case JS: jsConnections++; break;
                default:
                    // A connection type missing from this switch aborts the whole count;
                    // UsageStatistics catches this exception and leaves that profile out of its
                    // report.
                    throw new IllegalStateException();
            }
        }
    }

    private void countControls(Profile profile) {
        // each control object is counted only once, even if it is used in several places
        for (ControlConfig control : collectControls(profile)) {
            // Each control calls back the matching visit method of the visitor, which increments
            // the counters for that kind.
            control.accept(visitor);
        }
    }

    private Set<ControlConfig> collectControls(Profile profile) {
        // The set is backed by an IdentityHashMap, so it compares by reference: a control object
        // placed in several pages counts once, but two separate objects with equal contents count
        // twice.
        final Set<ControlConfig> controls = Collections.newSetFromMap(new IdentityHashMap<ControlConfig, Boolean>());
        new ControlTreeWalker() {

            @Override
            protected void visitTarget(ControlComponent uiControl, LayoutComponent parent, PageComponent page) {
                ControlConfig control = uiControl.getControl();
                // Layout entries that carry no control are skipped and add nothing.
                if (control != null) {
                    controls.add(control);
                }
            }

        }.visitProject(profile);
        return controls;
    }

    /**
     * controlCount counts every control kind except labels and media buttons. For example, a
     * switch, a label and a media button give controlCount 1, standardControls 1 and
     * multimediaButtons 1.
     */
    private final ControlVisitor<Void> visitor = new ControlVisitor<Void>() {

        @Override
        public Void visit(BlindsConfig control) {
            controlCount++;
            standardControls++;
            return null;
        }

        @Override
        public Void visit(ButtonConfig control) {
            controlCount++;
            standardControls++;
            return null;
        }

        @Override
        public Void visit(LabelConfig control) {
            // Labels add to no counter, so a license never limits them.
            return null;
        }

        @Override
        public Void visit(MediaButtonConfig control) {
            // Media buttons are tallied only here and not in controlCount, so they are limited
            // only by the multimedia button limit.
            multimediaButtons++;
            return null;
        }

        @Override
        public Void visit(RgbConfig control) {
            controlCount++;
            rgbControls++;
            return null;
        }

        @Override
        public Void visit(SceneButtonConfig control) {
            controlCount++;
            sceneControls++;
            return null;
        }

        @Override
        public Void visit(SipCallConfig control) {
            controlCount++;
            sipControls++;
            return null;
        }

        @Override
        public Void visit(SliderConfig control) {
            controlCount++;
            standardControls++;
            return null;
        }

        @Override
        public Void visit(SliderSwitchConfig control) {
            controlCount++;
            standardControls++;
            return null;
        }

        @Override
        public Void visit(SnapperConfig control) {
            controlCount++;
            standardControls++;
            return null;
        }

        @Override
        public Void visit(SnapperSwitchConfig control) {
            controlCount++;
            standardControls++;
            return null;
        }

        @Override
        public Void visit(SqueezeBoxRemoteConfig control) {
            controlCount++;
            squeezeBoxRemotes++;
            return null;
        }

        @Override
        public Void visit(SwitchConfig control) {
            controlCount++;
            standardControls++;
            return null;
        }

        @Override
        public Void visit(ValueDisplayConfig control) {
            controlCount++;
            standardControls++;
            return null;
        }

        @Override
        public Void visit(WebcamViewerConfig control) {
            controlCount++;
            ipCameras++;
            return null;
        }

    };

    /**
     * Counts the rooms that have a subtitle across all sections; matches checks this total against
     * the license's PIN area limit.
     */
    private void countFlaggedItems(Profile profile) {
        for (Section section : profile.getSections()) {
            for (Room room : section.getRoomList()) {
                if (room.hasSubtitle()) {
                    flaggedItemCount++;
                }
            }
        }
    }

    /**
     * Checks, whether the given license allows for the configuration profile represented by the
     * setting of this {@link ProfileUsage} instance.
     *
     * @param license {@link License}
     * @return {@code true}, if the license allows for the usage of this profile, or {@code false} otherwise
     */
    public boolean matches(License license) {
        // Every count must be at most its limit, and each boolean only requires its license flag
        // when the flag here is set. For example, knxConnections 3 against a KNX limit of 2 gives
        // false, and the remaining checks are skipped.
        return (knxConnections <= license.getNumberOfKnxConnections())
                && (irConnections <= license.getNumberOfIrConnections())
                && (httpConnections <= license.getNumberOfHttpConnections())
                && (reservedCount <= license.getNumberOfDmxConnections())
                && (sonosConnections <= license.getNumberOfSonosConnections())
                && (jsConnections <= license.getNumberOfJsConnections())
                && (connectionCount <= license.getNumberOfConnections())
                && (sceneControls <= license.getNumberOfSceneControls())
                && (sipControls <= license.getNumberOfSipControls())
                && (rgbControls <= license.getNumberOfRgbControls())
                && (squeezeBoxRemotes <= license.getNumberOfSqueezeBoxControls())
                && (ipCameras <= license.getNumberOfIpCameras())
                && (standardControls <= license.getNumberOfStandardControls())
                && (controlCount <= license.getNumberOfControls())
                && (multimediaButtons <= license.getNumberOfMultimediaButtons())
                && (flaggedItemCount <= license.getNumberOfPinAreas())
                && (!premiumRequired || license.isUseLogoImage())
                && (!graphicalMenu || license.isUseHotelMode())
                && (!remoteConnection || license.isUseRemote())
                && (!demoMode || license.isUseCustomJavascriptCode());
    }

    public int getKnxConnections() {
        return knxConnections;
    }

    public int getIrConnections() {
        return irConnections;
    }

    public int getHttpConnections() {
        return httpConnections;
    }

    /**
     * The total number of rooms summed over every section.
     */
    public int getRooms() {
        return roomCount;
    }

    public int getSections() {
        return sectionCount;
    }

    public int getSceneControls() {
        return sceneControls;
    }

    public int getSipControls() {
        return sipControls;
    }

    public int getRgbControls() {
        return rgbControls;
    }

    public int getIpCameras() {
        return ipCameras;
    }

    public int getStandardControls() {
        return standardControls;
    }

    public int getMultimediaButtons() {
        return multimediaButtons;
    }

    public boolean isGraphicalMenu() {
        return graphicalMenu;
    }

    public boolean isRemoteConnection() {
        return remoteConnection;
    }

}
