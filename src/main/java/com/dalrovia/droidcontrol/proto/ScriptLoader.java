/*
 * Provides JavaScript driver source for JavascriptConnectionHandler. loadScript returns decrypted
 * code, and loadScriptRaw returns the text as stored.
 */
package com.dalrovia.droidcontrol.proto;

import com.dalrovia.droidcontrol.config.util.JsDecrypter;
import com.dalrovia.droidcontrol.config.JavascriptDriver;
import com.dalrovia.droidcontrol.resources.ProfileResources;
import com.dalrovia.droidcontrol.resources.ProfileUri;
import com.dalrovia.util.Base642;

import java.io.IOException;

/**
 * Finds script source in two places. First it tries the resource named by getScriptFile in the
 * profile. If that is absent or empty, it uses the getJsCode string itself as the code.
 */
public class ScriptLoader
{
	public static String loadScript(ProfileUri profileUri, JavascriptDriver driver)
	{
		String out = null;
		try
		{
			out = loadScriptFromResource(profileUri, driver);
		}
		catch (IOException | NullPointerException e) { }
		if (out == null || out.isEmpty())
		{
			out = driver.getJsCode();
			if (out != null && !out.isEmpty())
			{
				// Inline encrypted code is passed through Base642.decode before decryption.
				// Resource code is instead decrypted from bytes read a second time.
				if (JsDecrypter.isEncryptedCode(out)) {
					out = JsDecrypter.decrypt(Base642.decode(out, 0));
				}
			}
		}
		// Can be null or empty when neither source holds code.
		return out;
	}

	/**
	 * Does no decryption. Unlike loadScript, it lets an IOException from the resource reach the
	 * caller.
	 */
	public static String loadScriptRaw(ProfileUri profileUri, JavascriptDriver driver) throws IOException
	{
		String out = null;
		try
		{
			out = readScriptResource(profileUri, driver);
		}
		catch (NullPointerException e) { }
		if (out == null || out.isEmpty()) {
			out = driver.getJsCode();
		}
		return out;
	}

	private static String loadScriptFromResource(ProfileUri profileUri, JavascriptDriver driver) throws IOException
	{
		String out;
		// The resource is read as text to test for encryption, then read again as bytes for
		// decryption.
		if (JsDecrypter.isEncryptedCode(out = readScriptResource(profileUri, driver)))
		{
			out = JsDecrypter.decrypt(new ProfileResources(profileUri).readCodeBytes(driver.getId()));
		}
		return out;
	}

	private static String readScriptResource(ProfileUri profileUri, JavascriptDriver driver) throws IOException
	{
		return new ProfileResources(profileUri).readCode(driver.getId());
	}
}
