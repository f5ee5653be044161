/*
 * Bridges a Unity game to Android. Unity calls Initialize with a game-object name, then
 * SetAppContext with its activity, and the other methods use that stored activity as their
 * context. The context is static and shared by all instances. The game-object name lives only on
 * the instance that Initialize creates, and that object receives save errors.
 */
package de.garlevex.tetrawatertest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

public class ToolsController extends UnityPlayerActivity
{
	private String unityGameObject;
	public static ToolsController instance;
	private static Context unityContext;

	/**
	 * Calling this again replaces instance and its game-object name.
	 */
	public static void Initialize(String _unityGameObject)
	{
		instance = new ToolsController();
		instance.unityGameObject = _unityGameObject;
	}
	
	public void SetAppContext(Activity activity)
	{
		unityContext = activity;
	}
	
	/**
	 * Returns an empty string instead of failing when SetAppContext has not run yet.
	 */
	public String GetCountryCode()
	{
		if (unityContext != null)
			return unityContext.getResources().getConfiguration().locale.getCountry();
		else
			return "";
	}
	
	public static Context getAppContext() 
	{
	    return unityContext;
	}
	
	@Override
	public void onBackPressed() {
	    
	}
	
	/**
	 * Any failure is sent to the DebugInfo method of the stored game object instead of being
	 * thrown, including a null context before SetAppContext.
	 */
	public void SaveImageToGallery(String path, String title)
	{
		try
		{

			File file = new File (path); 	
	        MediaStore.Images.Media.insertImage(unityContext.getContentResolver(), file.getAbsolutePath(), title , "Image");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

				intent.setData(Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)));
				unityContext.sendBroadcast(intent);
			}
			else
			{
				unityContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
			}
		}
		catch (Exception e)
		{
			UnityPlayer.UnitySendMessage(unityGameObject, "DebugInfo", "Could not save picture, " + e.getMessage());
		}
	}

}
