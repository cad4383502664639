package com.dalrovia.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.dalrovia.app.AppContext;
import com.dalrovia.aycontrol.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Android runtime permission handler. */
public class PermissionHandler
{
	private static final Logger log = LoggerFactory.getLogger("PermissionHandler");

	/**
	 * Checks if all given permissions are granted.
	 * @param permissions to check.
	 * @return true if all permissions are granted, false otherwise.
	 */
	public static boolean hasAllPermissions(Permission... permissions)
	{
		// Stops at the first missing permission. An empty argument list returns true.
		for (Permission permission : permissions)
		{
			if (!hasPermission(permission))
				return false;
		}
		return true;
	}

	/**
	 * Checks if the given permission is granted.
	 * @param permission to check.
	 * @return true if granted, false otherwise.
	 */
	public static boolean hasPermission(Permission permission)
	{
		Context context = AppContext.getContext();
		int permissionStatus = ContextCompat.checkSelfPermission(context, permission.getManifestName());
		return permissionStatus == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Requests each given permission which is not granted yet. Where a rationale should be shown, it is shown
	 * instead of the request.
	 *
	 * @param activity which requested the permission.
	 * @param permissions to request.
	 */
	public static void requestPermissions(Activity activity, Permission... permissions)
	{
		// Starts from every given permission and drops those already granted or handed to a
		// rationale dialog. The rest are requested together in one system dialog.
		List<Permission> permissionsToRequest = new ArrayList<Permission>(Arrays.asList(permissions));
		for (Permission permission : permissions)
		{
			if (hasPermission(permission))
			{
				// Permission already granted
				permissionsToRequest.remove(permission);
			}
			else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.getManifestName()))
			{
				// Permission denied, explain
				showRationale(activity, permission);
				// Dropped here because the rationale dialog requests it on its own if the user
				// agrees.
				permissionsToRequest.remove(permission);
			}
		}

		// Request remaining permissions
		if (!permissionsToRequest.isEmpty())
		{
			Permission[] remainingPermissions = permissionsToRequest.toArray(
					new Permission[permissionsToRequest.size()]);
			requestPermissionsDirectly(activity, remainingPermissions);
		}
	}

	/**
	 * The request code is the first permission's ordinal. The permissions array must not be empty,
	 * or indexing it throws.
	 */
	private static void requestPermissionsDirectly(Activity activity, Permission... permissions)
	{
		List<String> manifestPermissions = new ArrayList<String>();
		for (Permission permission : permissions)
		{
			manifestPermissions.add(permission.getManifestName());
		}
		ActivityCompat.requestPermissions(
				activity,
				manifestPermissions.toArray(new String[manifestPermissions.size()]),
				permissions[0].ordinal());
	}

	/** Explain why the given permission is needed and allow the user to revisit the decision. */
	public static void showRationale(final Activity activity, final Permission permission)
	{
		log.debug("Showing permission rationale for {}.", permission);
		UiUtils.showConfirmDialog(
				activity,
				R.string.title_permission_request,
				permission.getRationaleResId(),
				R.string.button_grant_permission,
				R.string.cancel,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Only this one permission is requested, and only after the user agrees.
						// Cancelling requests nothing.
						requestPermissionsDirectly(activity, permission);
					}
				});
	}
}
