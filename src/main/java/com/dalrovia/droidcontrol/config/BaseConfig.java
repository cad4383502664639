/*
 * Lets configuration objects report property changes to listeners through a PropertyChangeSupport
 * that is created on the first registration.
 */
package com.dalrovia.droidcontrol.config;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Base of the configuration objects: reports changes of their properties to registered
 * listeners.
 */
public abstract class BaseConfig {

	/**
	 * Transient, so it is not serialized with the config; it stays null until a listener is added.
	 */
	private transient PropertyChangeSupport changeSupport;

	public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
		if (changeSupport == null) {
			changeSupport = new PropertyChangeSupport(this);
		}
		changeSupport.addPropertyChangeListener(listener);
	}

	public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
		if (changeSupport != null) {
			changeSupport.removePropertyChangeListener(listener);
		}
	}

	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		// The field is read once into a local; with no listener ever added nothing is fired.
		PropertyChangeSupport support = changeSupport;
		if (support != null) {
			support.firePropertyChange(propertyName, oldValue, newValue);
		}
	}
}
