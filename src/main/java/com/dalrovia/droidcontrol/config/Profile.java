/*
 * Root of the configuration tree: a profile owns sections, each section owns rooms, each room owns
 * layouts and each layout owns page components. Each level's list hooks set the child's back-link
 * on add, clear it on remove, and pass a notice upward until invalidateCache drops the binding
 * cache here. getControlBindings rebuilds that cache on demand by walking the tree with
 * ControlTreeWalker. Actions are kept by key, and connections, controls and placements in sets;
 * some setters fire property-change events.
 */
package com.dalrovia.droidcontrol.config;

import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.config.layout.ControlComponent;
import com.dalrovia.droidcontrol.config.layout.LayoutComponent;
import com.dalrovia.droidcontrol.config.layout.PageComponent;
import com.dalrovia.droidcontrol.config.util.ControlTreeWalker;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Profile extends BaseConfig {

	private final ProfileOptions options;

	/**
	 * Holds the key argument, not the LocalizedString name, which becomes title instead.
	 */
	private String name;
	/**
	 * Taken from the default key of the name passed in, and never changed afterwards.
	 */
	private final Language defaultLanguage;

	private LocalizedString title;
	private LocalizedString welcomeMessage;
	/**
	 * Starts null, unlike welcomeMessage, which the constructor sets.
	 */
	private LocalizedString shortWelcomeMessage;
    /**
     * Starts as an immutable empty set, so adding to it throws until setAllowedThemes supplies
     * another set.
     */
    private Set<String> allowedThemes = Collections.emptySet();

	/**
	 * A RoomIndex, so getActions returns a view whose add stores an action under its key.
	 */
	private final HashMap<String, DeviceControl> actionsByName = new RoomIndex();
	
	/**
	 * HashSets, so adding an element equal to one already held has no effect.
	 */
	private final HashSet<Connection> connections = new HashSet<Connection>();
	private final HashSet<ControlConfig> controls = new HashSet<ControlConfig>();
	private final HashSet<DeviceOrientation> placements = new HashSet<DeviceOrientation>();
	
	/**
	 * Adding a section links it back to this profile; a section already linked to another profile
	 * makes setProfile throw IllegalStateException. Adding or removing a section also drops the
	 * cached bindings, since the tree has changed.
	 */
	private final ArrayList<Section> sections = new ObservableList<Section>() {
		
		@Override
		protected void onAdded(Section item) {
			item.setProfile(Profile.this);
			invalidateCache();
		}
		
		@Override
		protected void onRemoved(Object item) {
			((Section) item).setProfile(null);
			invalidateCache();
		}
	};
	
	/**
	 * Null means stale; transient, so it is not serialized and is rebuilt on first use.
	 */
	private transient HashMap<ControlConfig, HashSet<PageComponent>> bindingCache = null;
	private SheetStyle layoutStyle = SheetStyle.TILES;
    private Room defaultRoom;
	
	/**
	 * Delegates with a fresh ProfileOptions holding its defaults.
	 */
	public Profile(String key, LocalizedString name, LocaleProvider localeProvider) {
		this(key, name, new ProfileOptions(), localeProvider);
	}

	/**
	 * Key, name and options must be non-null; localeProvider is not checked here and is only
	 * passed to the empty welcome message in the default language.
	 */
	public Profile(String key, LocalizedString name, ProfileOptions options, LocaleProvider localeProvider) {
		super();
		
		if (key == null)
			throw new IllegalArgumentException();
		
		if (name == null)
			throw new IllegalArgumentException();

		if (options == null)
			throw new IllegalArgumentException();
		
		this.options = options;
		this.name = key;
		this.defaultLanguage = name.getDefaultKey();
		this.title = name;
		this.welcomeMessage = new LocalizedString(defaultLanguage, "", localeProvider);
	}
	
	public ProfileOptions getOptions() {
		return options;
	}
	
	public String getName() {
		return name;
	}
	
	public Language getDefaultLanguage() {
		return defaultLanguage;
	}
	
	public LocalizedString getTitle() {
		return title;
	}
	
	public LocalizedString getWelcomeMessage() {
		return welcomeMessage;
	}
	
	/**
	 * Fires "welcomeMessage" with the old and new values; null is accepted.
	 */
	public void setWelcomeMessage(LocalizedString msg) {
		LocalizedString oldValue = this.welcomeMessage;
		this.welcomeMessage = msg;
		firePropertyChange("welcomeMessage", oldValue, msg);
	}

	/**
	 * Returns allowedThemes; the short welcome message itself comes from getShortWelcomeMessage.
	 */
	public Set<String> getAllowedThemes() {
        return allowedThemes;
    }

	/**
	 * Keeps the given set itself; null is accepted and is then what getAllowedThemes
	 * returns.
	 */
	public void setAllowedThemes(Set<String> allowedThemes) {
        this.allowedThemes = allowedThemes;
    }

	/**
	 * A second action with the same key replaces the first.
	 */
	public void addAction(DeviceControl action) {
		actionsByName.put(action.getKey(), action);
	}
	
	/**
	 * Returns null for an unknown key.
	 */
	public DeviceControl getAction(String key) {
		return actionsByName.get(key);
	}
	
	/**
	 * Returns RoomIndex's cached ControlValues view, so it reflects later additions.
	 */
	public Collection<DeviceControl> getActions() {
		return actionsByName.values();
	}
	
	public void addConnection(Connection conn) {
		connections.add(conn);
	}
	
	/**
	 * Returns the internal set itself, so callers' changes alter the profile.
	 */
	public HashSet<Connection> getConnections() {
		return connections;
	}
	
	public int getSectionCount() {
		return sections.size();
	}
	
	public ArrayList<Section> getSections() {
		return sections;
	}
	
	/**
	 * Out-of-range indexes give null instead of throwing: with two sections, index 2 or -1 gives
	 * null.
	 */
	public Section getSection(int index) {
		if (index < 0 || index >= sections.size())
			return null;			
		return sections.get(index);
	}

	public void addControl(ControlConfig control) {
		controls.add(control);
	}
	
	public Set<ControlConfig> getControls() {
		return controls;
	}
	
	/**
	 * Null when the control is placed on no page component; the set returned is the cached one
	 * itself.
	 */
	public HashSet<PageComponent> getControlBindings(ControlConfig control) {
		return getRoomControlsMap().get(control);
	}

	public SheetStyle getLayoutStyle() {
		return layoutStyle;
	}

	/**
	 * Null is rejected, so layoutStyle is never null.
	 */
	public void setLayoutStyle(SheetStyle layoutStyle) {
		if (layoutStyle == null)
			throw new IllegalArgumentException();
		this.layoutStyle = layoutStyle;
	}
	
	public Room getDefaultRoom() {
        return defaultRoom;
    }

    public void setDefaultRoom(Room defaultRoom) {
        Room oldValue = this.defaultRoom;
        this.defaultRoom = defaultRoom;
        firePropertyChange("defaultRoom", oldValue, defaultRoom);
    }
    
    @Override
	public String toString() {
        return "Profile ("+title+")";
    }
    
	/**
	 * Called by the sections list hooks and by Section.notifyProfile; the next getControlBindings
	 * call rebuilds the map.
	 */
	void invalidateCache() {
		bindingCache = null;
	}

	private HashMap<ControlConfig, HashSet<PageComponent>> getRoomControlsMap() {
		if (bindingCache == null) {
			bindingCache = buildRoomControlsMap();
		}
		return bindingCache;
	}

	/**
	 * Each target visited adds its page component to the set keyed by the target's control config,
	 * creating the set on first sight. A control shown by two components yields one entry with a
	 * set of two.
	 */
	private HashMap<ControlConfig, HashSet<PageComponent>> buildRoomControlsMap() {
		
		final HashMap<ControlConfig, HashSet<PageComponent>> map = new HashMap<ControlConfig, HashSet<PageComponent>>();
		
		new ControlTreeWalker() {
			
			@Override
			protected void visitTarget(ControlComponent control, LayoutComponent layout, PageComponent component) {
				ControlConfig target = control.getControl();
				
				HashSet<PageComponent> pages = map.get(target);
				
				if (pages == null) {
					pages = new HashSet<PageComponent>();
					map.put(target, pages);
				}
				
				pages.add(component);
			}
		}.visitProject(this);
		
		return map;
	}

	/**
	 * HashMap whose values() returns one lazily created ControlValues view that also accepts add.
	 */
	private static final class RoomIndex extends HashMap<String, DeviceControl> {
		private ControlValues valueView;
		
		@Override
		public Collection<DeviceControl> values() {
			super.values();
			ControlValues asList = valueView;
			if(asList == null){
				asList = new ControlValues();
				valueView = asList;
			}

			return asList;
		}
		
		/**
		 * The plain HashMap values view, used by ControlValues for iteration.
		 */
		Collection<DeviceControl> getValues(){
			return super.values();
		}
		
		private final class ControlValues extends AbstractCollection<DeviceControl>{

			@Override
			public boolean add(DeviceControl object) {
				return addAction(object);
			}
			
			/**
			 * Stores the item under its key, replacing any entry with that key, and returns true
			 * only if the key was new. Adding two actions keyed "k" returns true, then false, and
			 * size stays 1.
			 */
			public boolean addAction(DeviceControl item) {
				boolean contained = containsKey(item.getKey());
				put(item.getKey(), item);
				return !contained;
			}

			@Override
			public Iterator<DeviceControl> iterator() {
				return getValues().iterator();
			}

			@Override
			public int size() {
				return RoomIndex.this.size();
			}
			
			@Override
			public boolean contains(Object obj) {
				// containsValue scans every entry, so this is linear in the map size.
				return RoomIndex.this.containsValue(obj);
			}
			
			@Override
			public void clear() {
				RoomIndex.this.clear();
			}
		}
	}

	public LocalizedString getShortWelcomeMessage() {
		return shortWelcomeMessage;
	}
	
	/**
	 * Fires "shortWelcomeMessage" with the old and new values.
	 */
	public void setShortWelcomeMessage(LocalizedString msg) {
		LocalizedString oldValue = this.shortWelcomeMessage;
		
		this.shortWelcomeMessage = msg;
		
		firePropertyChange("shortWelcomeMessage", oldValue, msg);
	}

	public HashSet<DeviceOrientation> getPlacements() {
		return placements;
	}
	
	public void addPlacement(DeviceOrientation orientation) {
		placements.add(orientation);
	}
}
