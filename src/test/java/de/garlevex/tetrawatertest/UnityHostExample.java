/*
 * Plays the game's calls against a launched ToolsController, then prints what Android recorded.
 * The calls cover binding, country code, gallery save, the location check and settings, APK
 * install and the back key. The printout covers gallery inserts, broadcasts, started activities,
 * install sessions and whether they were committed, the finishing flag, and every message sent to
 * the game. Inputs come from the system properties image, title and apk.
 */
package de.garlevex.tetrawatertest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.KeyEvent;

import de.garlevex.tools.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does what Unity and the game's C# scripts do, under Robolectric, and prints what Android recorded.
 * mvn -q test -Dtest=UnityHostExample -Dimage=<an image file> -Dtitle=<a title> -Dapk=<a file>
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void run() throws Exception
	{
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// Launched with the MAIN/LAUNCHER intent, as the launcher would start it.
		ToolsController activity = Robolectric.buildActivity(ToolsController.class, launch).setup().get();
		Application application = activity.getApplication();

		ToolsController.Initialize("GameController");
		ToolsController.instance.SetAppContext(activity);
		System.out.println("country code: " + ToolsController.instance.GetCountryCode());
		ToolsController.instance.SaveImageToGallery(System.getProperty("image"), System.getProperty("title"));
		System.out.println("location on: " + Tools.isLocationServicesEnabled(activity));
		Tools.setLocationServicesEnabled(activity);
		// Installs from unknown sources are allowed, so installAPK passes that check instead of
		// opening security settings and finishing the activity.
		shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
		Tools.installAPK(System.getProperty("apk"), activity, activity);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Runs work posted to the main looper, such as the installer's status delivery, before
		// anything is printed.
		shadowOf(Looper.getMainLooper()).idle();

		for (ShadowContentResolver.InsertStatement insert : shadowOf(activity.getContentResolver()).getInsertStatements())
			System.out.println("image inserted: " + insert.getContentValues().getAsString("_display_name"));
		for (Intent broadcast : shadowOf(application).getBroadcastIntents())
			System.out.println("broadcast: " + broadcast.getAction() + " " + broadcast.getData());
		// Each getNextStartedActivity call consumes one recorded start, so the loop ends at null
		// once all are printed.
		for (Intent started = shadowOf(application).getNextStartedActivity(); started != null; started = shadowOf(application).getNextStartedActivity())
			System.out.println("activity started: " + started);
		PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
		for (PackageInstaller.SessionInfo session : installer.getAllSessions())
		{
			// Robolectric keeps the status receiver that commit() was given
			Object committedTo = ReflectionHelpers.getField(Shadow.extract(installer.openSession(session.getSessionId())), "statusReceiver");
			// A receiver present means installAPK reached commit() for that session.
			System.out.println("install session " + session.getSessionId() + ", committed: " + (committedTo != null));
		}
		System.out.println("finishing: " + activity.isFinishing());
		for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Unity"))
			System.out.println("game received: " + log.msg);
	}
}
