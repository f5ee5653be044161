/*
 * Checks that MyAdmin is declared in the manifest as a device admin receiver. Its metadata must
 * parse into a DeviceAdminInfo, and it must be guarded by the BIND_DEVICE_ADMIN permission.
 */
package de.garlevex.tools;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.admin.DeviceAdminInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyAdminTest
{
	@Test
	public void registeredAsDeviceAdmin() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// GET_META_DATA is needed; DeviceAdminInfo reads the device-admin metadata from it and
		// throws if that is missing or malformed.
		ActivityInfo receiver = context.getPackageManager().getReceiverInfo(new ComponentName(context, MyAdmin.class), PackageManager.GET_META_DATA);
		ResolveInfo resolveInfo = new ResolveInfo();
		resolveInfo.activityInfo = receiver;
		DeviceAdminInfo info = new DeviceAdminInfo(context, resolveInfo);
		// Flattened as package/class, tying the receiver to this app's package.
		assertEquals("de.garlevex.tetrawatertest/de.garlevex.tools.MyAdmin", info.getComponent().flattenToString());
		assertEquals(Manifest.permission.BIND_DEVICE_ADMIN, receiver.permission);
	}
}
