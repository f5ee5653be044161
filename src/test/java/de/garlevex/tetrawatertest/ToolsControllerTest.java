/*
 * Robolectric tests of ToolsController as the game drives it: Initialize is given a game object
 * name, SetAppContext binds an activity on the static instance, and later calls are judged only by
 * what Android's shadows recorded. Country code, gallery saving, failure reporting and the back
 * key are each checked. Messages meant for the game are read back from the log tag "Unity", where
 * UnityPlayer writes them.
 */
package de.garlevex.tetrawatertest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ToolsControllerTest
{
	/**
	 * Makes a live activity and binds it in the order the game uses: Initialize first, then
	 * SetAppContext on instance.
	 */
	private Activity bind()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ToolsController.Initialize("GameObject");
		ToolsController.instance.SetAppContext(activity);
		return activity;
	}

	@Test
	public void bindGivesTheActivityBack()
	{
		assertSame(bind(), ToolsController.getAppContext());
	}

	/**
	 * The qualifiers give the test a German locale for Germany, so the bound activity's country is
	 * "DE".
	 */
	@Test
	@Config(qualifiers = "de-rDE")
	public void countryCodeOfTheBoundActivity()
	{
		// With no activity bound, the country code must come back as an empty string rather than
		// fail.
		ToolsController.Initialize("GameObject");
		ToolsController.instance.SetAppContext(null);
		assertEquals("", ToolsController.instance.GetCountryCode());
		bind();
		assertEquals("DE", ToolsController.instance.GetCountryCode());
	}

	@Test
	public void savesImageToGallery() throws Exception
	{
		Activity activity = bind();
		File image = File.createTempFile("picture", ".png");
		try (FileOutputStream out = new FileOutputStream(image))
		{
			// A real 4x4 PNG, so the saved file decodes as an image.
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ToolsController.instance.SaveImageToGallery(image.getPath(), "Tetra");
		// The title passed in, not the file name, becomes the gallery entry's display name.
		assertEquals("Tetra", shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString("_display_name"));
		Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
	}

	@Test
	public void failedSaveTellsTheGameObject()
	{
		Activity activity = bind();
		ToolsController.instance.SaveImageToGallery("/no/such/picture.png", "Tetra");
		assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
		// UnityPlayer logs object, method and message joined by spaces, so the prefix shows the
		// error went to the name given to Initialize, method DebugInfo.
		assertTrue(ShadowLog.getLogsForTag("Unity").get(0).msg.startsWith("GameObject DebugInfo Could not save picture, "));
	}

	@Test
	public void backKeyDoesNotLeave()
	{
		// ToolsController is built as an activity here; a full back key press (down, then up) must
		// leave it running.
		ToolsController activity = Robolectric.buildActivity(ToolsController.class).setup().get();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
	}
}
