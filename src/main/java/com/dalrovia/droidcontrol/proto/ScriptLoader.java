package com.dalrovia.droidcontrol.proto;

import com.dalrovia.droidcontrol.config.util.JsDecrypter;
import com.dalrovia.droidcontrol.config.JavascriptDriver;
import com.dalrovia.droidcontrol.resources.ProfileResources;
import com.dalrovia.droidcontrol.resources.ProfileUri;
import com.dalrovia.util.Base642;

import java.io.IOException;

/**
 * Finds script source in two places. First it tries the resource named by getScriptFile in the
 * profile. If that is absent or empty, it uses the getScriptPath string itself as the code.
 */
public class ScriptLoader
{
	public static String loadScript(ProfileUri profileUri, JavascriptDriver connectionConfig2)
	{
		String out = null;
		try
		{
			out = loadScriptFromResource(profileUri, connectionConfig2);
		}
		catch (IOException | NullPointerException e) { }
		if (out == null || out.isEmpty())
		{
			out = connectionConfig2.getScriptPath();
			if (out != null && !out.isEmpty())
			{
				// Inline code that isEncryptedCode accepts is Base64-decoded and then decrypted.
				if (JsDecrypter.isEncryptedCode(out)) {
					out = JsDecrypter.decrypt(Base642.decode(out, 0));
				}
			}
		}
		return out;
	}

	/**
	 * Same lookup without decryption. Only NullPointerException is swallowed; IOException reaches
	 * the caller.
	 */
	public static String loadScriptRaw(ProfileUri profileUri, JavascriptDriver connectionConfig2) throws IOException
	{
		String out = null;
		try
		{
			out = readScriptResource(profileUri, connectionConfig2);
		}
		catch (NullPointerException e) { }
		if (out == null || out.isEmpty()) {
			out = connectionConfig2.getScriptPath();
		}
		return out;
	}

	private static String loadScriptFromResource(ProfileUri profileUri, JavascriptDriver connectionConfig2) throws IOException
	{
		String out;
		// An encrypted resource is read a second time as bytes, because decrypt takes bytes.
		if (JsDecrypter.isEncryptedCode(out = readScriptResource(profileUri, connectionConfig2)))
		{
			out = JsDecrypter.decrypt(new ProfileResources(profileUri).readCodeBytes(connectionConfig2.getId()));
		}
		return out;
	}

	private static String readScriptResource(ProfileUri profileUri, JavascriptDriver connectionConfig2) throws IOException
	{
		return new ProfileResources(profileUri).readCode(connectionConfig2.getId());
	}
}
