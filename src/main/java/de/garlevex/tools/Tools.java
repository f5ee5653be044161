/*
 * Gives Unity scripts static helpers that check and open the location settings and install an APK
 * from a file path. Installation runs as a chain. installAPK checks the unknown-sources permission
 * and then the write-settings permission, and sends the user to the matching settings screen if
 * either is missing. Only when both hold and the file is readable does installPackage open a
 * PackageInstaller session, addApkToInstallSession stream the file into it, and the session get
 * committed. When debugLog is true, each step is sent as a DebugLog message to the MenuController
 * or UpdateController game object.
 */
package de.garlevex.tools;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Tools 
{
	
	private static Context myContext;
	/**
	 * Request code for the write-settings screen that installAPK opens with
	 * startActivityForResult.
	 */
	private static final int CODE_WRITE_SETTINGS_PERMISSION = 111;
	public static String TAG = "Tools";
	/**
	 * Public and static, so Unity can switch off every DebugLog message at once.
	 */
	public static boolean debugLog = true;
		
	/** Check if Location Services are enabled */
	public static boolean isLocationServicesEnabled(Context context) 
	{
		if (debugLog) UnityPlayer.UnitySendMessage("MenuController", "DebugLog", "isLocationServicesEnabled");

		// Uses a different check for each API level. Android 9 and later ask LocationManager
		// directly, 4.4 to 8.1 read the location mode setting, and older versions read the list of
		// allowed providers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (debugLog) UnityPlayer.UnitySendMessage("MenuController", "DebugLog", "isLocationServicesEnabled A " + lm);
			return lm.isLocationEnabled();
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
		    int locationMode = 0;

			locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
			if (debugLog) UnityPlayer.UnitySendMessage("MenuController", "DebugLog", "isLocationServicesEnabled B " + locationMode);

	        // Any mode other than off, such as battery saving or high accuracy, counts as enabled.
	        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
	        
		}
		else
		{
			if (debugLog) UnityPlayer.UnitySendMessage("MenuController", "DebugLog", "isLocationServicesEnabled C");
			String locationProviders = Settings.Secure.getString(context.getContentResolver(),
		            Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

			// An empty provider list means no location source is allowed.
			return !locationProviders.isEmpty();
		}
		
	}
	
	/** Open Systems Setting to set Location Services */
	public static void setLocationServicesEnabled(Activity activity)
	{
		if (debugLog) UnityPlayer.UnitySendMessage("MenuController", "DebugLog", "setLocationServicesEnabled");
		// Only opens the settings screen; the user decides there, and nothing reports back to this
		// method.
		activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}
	
	/** Install APK */
	public static void installAPK(String apkPath, Context context, Activity unityActivity)
	{
		myContext = context;
		
		if (debugLog) UnityPlayer.UnitySendMessage("UpdateController", "DebugLog", "installAPK from path " + apkPath);
		
		if (debugLog) UnityPlayer.UnitySendMessage("UpdateController", "DebugLog", "isInstallingUnknownAppsAllowed " + isInstallingUnknownAppsAllowed(context));
		if (debugLog && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) UnityPlayer.UnitySendMessage("UpdateController", "DebugLog", "canModify system setting s" + Settings.System.canWrite(context));
		
		// Each call does at most one step. If a permission is missing, the user is sent to grant
		// it and no install is tried, so Unity must call installAPK again afterwards.
		if (!isInstallingUnknownAppsAllowed(context))
		{
			// This also finishes unityActivity after opening the security settings.
			launchSettingsAppAndFinish(unityActivity);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context))
		{
			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI makes the screen open the write-settings page for this app alone.
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            unityActivity.startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
		}
		else
		{
			try {
				File apkFile = new File(apkPath);
				// A missing or unreadable path is only logged, not reported back as an error.
				if (apkFile.isFile() && apkFile.canRead()) 
				{
					if (debugLog) UnityPlayer.UnitySendMessage("UpdateController", "DebugLog", "apkPath is valid");
					installPackage(apkPath, unityActivity, context);
				}
				else
				{
					if (debugLog) UnityPlayer.UnitySendMessage("UpdateController", "DebugLog", "apkPath is not valid");
				}
			}
			catch (Exception e) 
			{
				if (debugLog) UnityPlayer.UnitySendMessage("UpdateController", "DebugLog", "Exception on installAPK " + e.getMessage());
				e.printStackTrace();
			}
		}
		
	}
	
	public static void installPackage(String apkPath, Activity activity, Context context) 
	{
		// populate fileUri
	    final String fileUri = "file:///" + apkPath;
	    
	    PackageInstaller packageInstaller = null;
	    PackageInstaller.Session session = null;
	    int sessionId = 0;
	    try {
	        packageInstaller = context.getPackageManager().getPackageInstaller();
	        // A full-install session supplies the whole package rather than adding split parts to
	        // an installed app.
	        PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
	        sessionId = packageInstaller.createSession(sessionParams);
	        session = packageInstaller.openSession(sessionId);
	        addApkToInstallSession(context, fileUri, session);

	        // When the installer finishes, it starts UnityPlayerActivity with the action
	        // installAPK, and that is how the result reaches the app.
	        Intent statusIntent = new Intent(context, UnityPlayerActivity.class);
	        statusIntent.setAction("installAPK");
	        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, statusIntent, 0);
	        // commit hands the session to the system; the install result arrives later through
	        // statusIntent.
	        session.commit(pendingIntent.getIntentSender());
	        session.close();

	        Log.i(TAG, "installPackage - commited");
	    } catch (IOException e) {
	        throw new RuntimeException("Couldn't install package", e);
	    } catch (RuntimeException e) {
	        // Runtime failures, including those wrapped by addApkToInstallSession, abandon the
	        // session before being rethrown, so the session does not stay open.
	        if (session != null) {
	            session.abandon();
	        }
	        throw e;
	    }
	}

	private static void addApkToInstallSession(Context context, String fileUri, PackageInstaller.Session session)
	{
		Log.i(TAG, "addApkToInstallSession "+ fileUri);
	    Uri apkUrl = Uri.parse(fileUri);
	    // try-with-resources closes both streams; the session entry is named package, starts at
	    // offset 0 and has length -1, which means its size is not known in advance.
	    try (OutputStream packageInSession = session.openWrite("package", 0, -1);
	        InputStream input = context.getContentResolver().openInputStream(apkUrl))
	    {
	        // openInputStream can return null, which is treated like a read failure.
	        if (input == null) {
	            throw new IOException("addApkToInstallSession");
	        }

		Log.i(TAG, "input.available: "+ input.available());
	        byte[] buffer = new byte[16384];
	        int n;
	        // Copies in 16384-byte chunks until read returns -1 at the end of the file.
	        while ((n = input.read(buffer)) >= 0) {
	            packageInSession.write(buffer, 0, n);
	        }
	    }
	    catch(Exception e)
	    {
		Log.i(TAG, "addApkToInstallSession failed " + e.toString());
		// Every failure, checked or not, leaves here as a RuntimeException, which installPackage
		// catches to abandon the session.
		throw new RuntimeException(e);
   	    }
	}
	
	/* PackageManager.canRequestPackageInstalls() is only available
	on Android v8.0+ (API 26); older versions fall back to the
	install_non_market_apps setting. */
	private static boolean isInstallingUnknownAppsAllowed(Context context) 
	{
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
	    {
	        return context.getPackageManager().canRequestPackageInstalls();
	    } 
	    else 
	    {
	        // Older versions keep unknown sources as a numeric setting; a missing value defaults
	        // to 0 and counts as not allowed.
	        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) > 0;
	    }
	}

	private static void launchSettingsAppAndFinish(Activity activity) 
	{
		if (debugLog) UnityPlayer.UnitySendMessage("UpdateController", "DebugLog", "launchSettingsAppAndFinish");
	    Intent i = new Intent(Settings.ACTION_SECURITY_SETTINGS);
	    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    activity.startActivity(i);
	    activity.finish();
	}

	
}
