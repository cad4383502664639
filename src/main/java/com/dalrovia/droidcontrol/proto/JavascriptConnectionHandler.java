/*
 * Runs a device driver written in JavaScript inside a Rhino context and connects it to the
 * profile's controls. doStart evaluates the loaded script, calls its main, then looks up init,
 * start, stop, read, write and getLastError and hands the wrapped JavascriptInterface to init.
 * Reads and writes call those functions through callScript with the stored context and scope, so
 * they only work after doStart has succeeded. Values the script pushes back come in by name
 * through the write listener. doStop calls the script's stop and exits the context.
 */
package com.dalrovia.droidcontrol.proto;

import com.dalrovia.droidcontrol.config.DeviceControl;
import com.dalrovia.droidcontrol.config.JavascriptAddress;
import com.dalrovia.droidcontrol.config.JavascriptDriver;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.resources.ProfileUri;

import java.io.IOException;

import lombok.SneakyThrows;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;

class JavascriptConnectionHandler extends ConnectionHandler
{
	private ProfileUri profileUri;
	/**
	 * Created once in the constructor and passed to the script's init on every start.
	 */
	private final JavascriptInterface jsInterface;
	/**
	 * Non-null only between a successful Context.enter in doStart and the reset in doStop or the
	 * start failure path.
	 */
	private Context context;
	private Function readFunction;
	private Function writeFunction;
	private Function lastErrorFunction;
	private Function stopFunction;
	private ScriptableObject scope;

	private JavascriptDriver driver;

	@Override
	public boolean accepts(DeviceControl address, Object value)
	{
		// isWriteAllowed returns true for any address and value, so every write is accepted here.
		return isWriteAllowed((JavascriptAddress)address, value);
	}

	@Override
	protected void readValue(DeviceControl address)
	{
		readAddress((JavascriptAddress)address);
	}

	@Override
	protected void writeValue(DeviceControl address, Object value)
	{
		sendValue((JavascriptAddress)address, value);
	}

	static interface JsWriteListener
	{
		void write(String name, Object value);
	}

	JavascriptConnectionHandler(Profile profile, ProfileUri profileUri, JavascriptDriver driver)
	{
		super("JSConnectionHandler", JavascriptAddress.class, profile, driver, 0);
		this.profileUri = profileUri;
		this.driver = driver;
		// Values the script pushes back (updateAddressValue) arrive here and are reported as received,
		// so they reach the controls. Names are matched case-insensitively against the configured
		// addresses, and unknown names are only logged.
		JsWriteListener writeListener = new JsWriteListener() {
			@Override
			public void write(String name, Object value) {
				DeviceControl address = findAddress(name);
				if (address == null) {
					logger.warn("No address with name {} found.", name);
				}
				else {
					notifyValueReceived(address, value);
				}
			}
		};
		this.jsInterface = new JavascriptInterface(profile, this, this.driver, writeListener);
	}

	/**
	 * Linear search over the profile's actions that skips anything that is not a
	 * JavascriptAddress. The first case-insensitive match wins when names repeat, and null comes
	 * back when nothing matches.
	 */
	private DeviceControl findAddress(String name)
	{
		for (DeviceControl address : config.getActions()) {
			if (address instanceof JavascriptAddress) {
				if (((JavascriptAddress) address).getPropertyName().equalsIgnoreCase(name)) {
					return address;
				}
			}
		}
		return null;
	}

	@Override
	protected void doStart() throws IOException
	{
		try
		{
			logger.debug("Starting Javascript connection {}.", this.driver.getName());
			this.context = Context.enter();
			// Level -1 makes Rhino interpret the script instead of compiling it to Java classes.
			this.context.setOptimizationLevel(-1);
			this.scope = this.context.initStandardObjects();

			// Wraps the Java object so the script can call its public methods. It is passed to
			// init below.
			Object wrappedOut = Context.javaToJS(this.jsInterface, this.scope);
			// The prefix binds a global named window to the top-level scope, for scripts that
			// refer to window.
			String code = "var window = this;" + ScriptLoader.loadScript(this.profileUri, this.driver);
			Object result = this.context.evaluateString(this.scope, code, this.driver.getName(), 0, null);
			logger.trace("Javascript evaluation result: {}", result);

			// If the script defines no function under one of these names, scope.get returns no
			// Function, so the cast throws and the catch below fails the start. main runs before
			// the other lookups, so it can still define or replace them.
			Function main = (Function)this.scope.get("main");
			callScript(main, new Object[0]);
			
			Function init = (Function)this.scope.get("init");
			Function start = (Function)this.scope.get("start");
			this.stopFunction = (Function)this.scope.get("stop");
			this.readFunction = (Function)this.scope.get("read");
			this.writeFunction = (Function)this.scope.get("write");
			this.lastErrorFunction = (Function)this.scope.get("getLastError");

			logger.trace("Initializing...");
			Object initResult = callScript(init, new Object[] { wrappedOut });
			logger.trace("Init done. Result: {}", initResult);
			// start runs only after init has returned.
			Object startResult = callScript(start, new Object[0]);
			logger.trace("Start done. Result: {}", startResult);
		}
		catch (Throwable err)
		{
			// A failure anywhere during start fails the start, so the handler is not marked running.
			logger.error("Error running Javascript", err);
			// Exits only when Context.enter was reached, so enter and exit stay paired.
			if (this.context != null)
			{
				Context.exit();
				this.context = null;
			}
			throw new IOException("Could not start connection", err);
		}
	}

	/**
	 * Called by the script through JavascriptInterface.abortConnection(): the connection is
	 * reported as closed, so the queue stops and restarts it.
	 */
	void abort()
	{
		logger.warn("Connection aborted by the script.");
		onConnectionError("Connection aborted by script", new IOException("Connection aborted by script"));
	}

	/**
	 * A response of a channel that could not be handed to the script. With an address name, the
	 * read of that address counts as failed.
	 */
	void onResponseError(String name, String response)
	{
		logger.warn("Could not handle response for {}: {}", name, response);
		if (name != null)
		{
			DeviceControl address = findAddress(name);
			if (address != null)
			{
				notifyReadFailed(address);
			}
		}
	}

	@Override
	protected void doStop()
	{
		try
		{
			// A null context means the handler was never started or is already stopped, so nothing
			// is called.
			if (this.context != null)
			{
				try
				{
					// callScript returns null without calling anything when stopFunction is null.
					callScript(this.stopFunction, new Object[0]);
				}
				catch (RuntimeException e)
				{
					// Errors raised by the script's stop() are logged and do not fail the stop
					logger.warn("Error in the script's stop().", e);
				}
				finally
				{
					// Context.exit balances the Context.enter made in doStart, when doStart ran on
					// this thread.
					if (Context.getCurrentContext() == this.context)
					{
						Context.exit();
					}
					this.context = null;
				}
			}
		}
		catch (Throwable e)
		{
			logger.error("Error while stopping connection.", e);
			throw e;
		}
	}

	public boolean isWriteAllowed(JavascriptAddress address, Object value)
	{
		return true;
	}

	@SneakyThrows
	protected void sendValue(JavascriptAddress address, Object value)
	{
		try
		{
			boolean success = writeProperty(address.getPropertyName(), value);
			// A false result from the script's write only logs getLastError and calls
			// notifyReadSent for the address. Any other result reports the written value as
			// received at once, without waiting for the script to confirm it.
			if (!success)
			{
				Object error = callScript(this.lastErrorFunction, new Object[0]);
				logger.warn("getLastError(): {}", error);
				notifyReadSent(address);
			}
			else
			{
				notifyValueReceived(address, value);
			}
		}
		catch (Throwable e)
		{
			logger.error("Error while sending.", e);
			throw new IOException("Error while sending.", e);
		}
	}

	@SneakyThrows
	protected synchronized void readAddress(JavascriptAddress address)
	{
		try
		{
			// The boolean result is ignored. A read value reaches the controls only when the
			// script pushes it through the write listener.
			readProperty(address.getPropertyName());
		}
		catch (Throwable e)
		{
			logger.error("Error while reading.", e);
			throw new IOException("Error while reading.", e);
		}
	}

	private boolean readProperty(Object propertyName) throws IOException
	{
		try
		{
			startIfNotRunning();
			logger.trace("readProperty() start");
			Object result = callScript(this.readFunction, new Object[] { propertyName });
			logger.trace("readProperty() result: {}", result);
			// Maps the script's return value: a Boolean is used as it is, any other non-null value
			// counts as success, and null counts as failure. For example, a returned string gives
			// true.
			if (result instanceof Boolean) {
				return ((Boolean)result).booleanValue();
			}
			else if (result != null) {
				return true;
			}
			else {
				return false;
			}
		}
		catch (Throwable error)
		{
			logger.error("Error reading property.", error);
			// The read is reported as failed for the address that findAddress matches to the name,
			// and the error is then rethrown as an IOException.
			notifyReadFailed(findAddress((String)propertyName));
			throw new IOException("Error reading property", error);
		}
	}

	private boolean writeProperty(Object propertyName, Object value) throws IOException
	{
		try
		{
			logger.trace("writeProperty() start. Function: {}, property name: {}, value: {}", this.writeFunction, propertyName, value);
			Object result = callScript(this.writeFunction, new Object[] { propertyName, value });
			logger.trace("writeProperty() result: {}", result);
			if (result instanceof Boolean) {
				return ((Boolean)result).booleanValue();
			}
			else if (result != null) {
				return true;
			}
			else {
				return false;
			}
		}
		catch (Throwable error)
		{
			logger.error("Error writing property.", error);
			throw new IOException("Error writing property", error);
		}
	}

	private Object callScript(Function function, Object... args)
	{
		if (function != null)
		{
			if (args == null) {
				args = new Object[0];
			}
			// Passing scope as thisObj makes this inside the called function the global scope.
			Object out = function.call(this.context, this.scope, this.scope, args);
			// A null return is only logged, using the text from getLastError when the script has
			// one. The null is still returned to the caller.
			if (out == null)
			{
				String error = null;
				if (this.lastErrorFunction != null) {
					error = this.lastErrorFunction.call(this.context, this.scope, this.scope, new Object[0]).toString();
				}
				logger.error("Error calling function {}: {}", function, error);
			}
			return out;
		}
		return null;
	}

	public String toString()
	{
		return "JSConnectionHandler{" +
				"instanceNumber=" + instanceNumber +
				'}'; 
	}
}
