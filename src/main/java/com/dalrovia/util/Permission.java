package com.dalrovia.util;

import android.Manifest;

import com.dalrovia.aycontrol.R;

/**
 * Each constant pairs a manifest permission name with the rationale text shown when the system
 * asks the app to explain.
 */
public enum Permission
{
	/**
	 * Ordinals serve as permission request codes, so reordering these constants changes the codes
	 * seen in result callbacks.
	 */
	RECORD_AUDIO(Manifest.permission.RECORD_AUDIO, R.string.permission_rationale_record_audio),
	USE_SIP(Manifest.permission.USE_SIP, R.string.permission_rationale_use_sip),
	WRITE_EXTERNAL_STORAGE(
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			R.string.permission_rationale_write_external_storage),
	GET_ACCOUNTS(Manifest.permission.GET_ACCOUNTS, R.string.permission_rationale_get_accounts),
	ACCESS_COARSE_LOCATION(
			Manifest.permission.ACCESS_COARSE_LOCATION,
			R.string.permission_rationale_access_coarse_location);
	private final String manifestName;
	private final int rationaleResId;

	Permission(String manifestName, int rationaleResId)
	{
		this.manifestName = manifestName;
		this.rationaleResId = rationaleResId;
	}

	/**
	 * Returns Android manifest constant for the permission.
	 * @return permission name.
	 */
	public String getManifestName()
	{
		return manifestName;
	}

	/**
	 * Returns string resource ID for the permission rationale text shown to the user.
	 * @return string resource ID of permission rationale.
	 */
	public int getRationaleResId()
	{
		return rationaleResId;
	}

	/**
	 * Finds a permission for the given manifest name.
	 * @param manifestName for which to find a permission.
	 * @return the matching permission or null if none is found.
	 */
	public static Permission fromManifestName(String manifestName)
	{
		// Linear scan over all constants. Unknown names and null both return null.
		for (Permission permission : values())
		{
			if (permission.getManifestName().equals(manifestName))
				return permission;
		}
		return null;
	}
}
