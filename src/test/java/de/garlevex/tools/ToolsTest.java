/*
 * Robolectric tests of Tools' static helpers against a fresh plain activity. They cover the
 * location setting, the location settings screen, and each branch of installAPK. Those branches
 * are unknown apps refused, settings not writable, a readable file, and a missing file. Each
 * outcome is read from shadows: started activities, installer sessions, and messages logged under
 * "Unity".
 */
package de.garlevex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest
{
	private Activity activity;

	/**
	 * Unknown-app installs are allowed by default, so installAPK tests reach the checks after it;
	 * one test turns this off.
	 */
	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
	}

	private PackageInstaller installer()
	{
		return activity.getPackageManager().getPackageInstaller();
	}

	@Test
	public void locationFollowsTheDeviceSetting()
	{
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(true);
		assertTrue(Tools.isLocationServicesEnabled(activity));
		shadowOf(lm).setLocationEnabled(false);
		assertFalse(Tools.isLocationServicesEnabled(activity));
	}

	@Test
	public void opensLocationSettings()
	{
		Tools.setLocationServicesEnabled(activity);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void unknownAppsNotAllowedOpensSecuritySettings()
	{
		// Refused installs send the user to security settings and finish the calling activity.
		shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
		Tools.installAPK("/no/such.apk", activity, activity);
		assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void settingsNotWritableAsksForThem()
	{
		// MODE_ERRORED makes the app unable to write settings, so installAPK asks for that
		// permission with request code 111 and opens no session.
		shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
		Tools.installAPK("/no/such.apk", activity, activity);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
		assertEquals("package:" + activity.getPackageName(), request.intent.getDataString());
		assertEquals(111, request.requestCode);
		assertTrue(installer().getAllSessions().isEmpty());
	}

	@Test
	public void installsAReadableFile() throws Exception
	{
		File apk = File.createTempFile("update", ".apk");
		try (FileOutputStream out = new FileOutputStream(apk))
		{
			// The zip local-header signature, enough for a file that exists and can be read.
			out.write(new byte[] { 'P', 'K', 3, 4 });
		}
		Tools.installAPK(apk.getPath(), activity, activity);
		assertEquals(1, installer().getAllSessions().size());
		// The install status is delivered through the main looper, so it appears only after
		// idling. It arrives as a started activity with action installAPK aimed at
		// UnityPlayerActivity.
		shadowOf(Looper.getMainLooper()).idle();
		Intent status = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals("installAPK", status.getAction());
		assertEquals(UnityPlayerActivity.class.getName(), status.getComponent().getClassName());
	}

	@Test
	public void invalidPathInstallsNothing()
	{
		// A missing file opens no session and reports to the UpdateController object through
		// DebugLog.
		Tools.installAPK("/no/such.apk", activity, activity);
		assertTrue(installer().getAllSessions().isEmpty());
		assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(log -> log.msg.equals("UpdateController DebugLog apkPath is not valid")));
	}
}
