package com.dalrovia.droidcontrol.config.util;

import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.Room;
import com.dalrovia.droidcontrol.config.RoomLayout;
import com.dalrovia.droidcontrol.config.Section;
import com.dalrovia.droidcontrol.config.layout.ControlComponent;
import com.dalrovia.droidcontrol.config.layout.EntryLayoutComponent;
import com.dalrovia.droidcontrol.config.layout.LayoutComponent;
import com.dalrovia.droidcontrol.config.layout.LayoutContainer;
import com.dalrovia.droidcontrol.config.layout.LayoutEntry;
import com.dalrovia.droidcontrol.config.layout.PageComponent;

/**
 * Walks the pages of a profile or of one room and reports every control placed on them, with
 * the component that holds it and the top-level page it is on.
 */
public abstract class ControlTreeWalker {

	/**
	 * Every room of every section, in order.
	 */
	public void visitProject(Profile profile) {
		for (Section section : profile.getSections()) {
			for (Room room : section.getRoomList()) {
				visitPanel(room);
			}
		}
	}

	/**
	 * Every page of every layout of the room.
	 */
	public void visitPanel(Room room) {
		for (RoomLayout layout : room.getLayoutList()) {
			for (PageComponent page : layout.getItems()) {
				visitPage(page);
			}
		}
	}

	public void visitPage(PageComponent page) {
		walk(page.getComponent(), page, page);
	}

	private void walk(LayoutComponent component, LayoutComponent parent, PageComponent page) {
		if (component instanceof ControlComponent) {
			visitTarget((ControlComponent) component, parent, page);
		} else if (component instanceof EntryLayoutComponent) {
			walk(((EntryLayoutComponent<?>) component).getComponent(), component, page);
		} else if (component instanceof LayoutContainer) {
			for (LayoutEntry<?> entry : ((LayoutContainer<?, ?>) component).getEntries()) {
				walk(entry.getComponent(), component, page);
			}
		}
	}

	/**
	 * Called once for each placement of a control.
	 */
	protected abstract void visitTarget(ControlComponent control, LayoutComponent parent, PageComponent page);
}
