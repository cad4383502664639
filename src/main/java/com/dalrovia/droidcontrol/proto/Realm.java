/*
 * Defines what a caller uses to work with one profile's devices: reading addresses, processing
 * action lists, evaluating expressions against current values, following connection state and
 * errors, scheduling periodic reads and getting per-control state. RealmManager creates and
 * destroys instances.
 */
package com.dalrovia.droidcontrol.proto;

import com.dalrovia.connection2.AddressListener;
import com.dalrovia.connection2.ConnectionErrorHandler;
import com.dalrovia.connection2.ConnectionState;
import com.dalrovia.connection2.Refreshable;
import com.dalrovia.droidcontrol.config.ActionList;
import com.dalrovia.droidcontrol.config.DeviceControl;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.config.expression.EvaluationException;
import com.dalrovia.droidcontrol.config.expression.Expression;
import com.dalrovia.droidcontrol.config.expression.Resolver;
import com.dalrovia.droidcontrol.config.expression.Value;
import com.dalrovia.droidcontrol.controller.control.ControlState;

import java.util.HashSet;

public abstract interface Realm
{
	public abstract void readAddresses(HashSet<DeviceControl> addresses);

	public abstract void processEvents(ActionList actions);

	/**
	 * Same as processEvents, but with a caller-supplied Resolver.
	 */
	public abstract void processEventsWithResolver(ActionList actions, Resolver resolver);

	public abstract AddressListener getConnectionStateListener();

	public abstract ConnectionState getConnectionState();

	public abstract Profile getProfile();

	public abstract void setErrorHandler(ConnectionErrorHandler errorHandler);

	/**
	 * The listener is refreshed each time the connection comes up; null removes it.
	 */
	public abstract void setEventListener(Refreshable eventListener);

	public abstract Value<Boolean> readBoolean(Expression expression) throws EvaluationException;

	public abstract Value<Double> readDouble(Expression expression) throws EvaluationException;

	/**
	 * Evaluates with the given Resolver. readBoolean and readDouble return typed values instead.
	 */
	public abstract Value<?> evaluateExpression(Expression expression, Resolver resolver) throws EvaluationException;

	public abstract void schedulePeriodicReads(HashSet<DeviceControl> addresses);

	/**
	 * Takes the same kind of address set as schedulePeriodicReads.
	 */
	public abstract void cancelPeriodicReads(HashSet<DeviceControl> addresses);

	public abstract <C extends ControlConfig> ControlState<C> getControlState(C control);

	/**
	 * RealmManager.destroyRealm calls RealmImpl.shutdown rather than this method.
	 */
	public abstract void close();
}
