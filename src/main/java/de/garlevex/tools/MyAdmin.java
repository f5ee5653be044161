package de.garlevex.tools;

import android.app.admin.DeviceAdminReceiver;

/** Device Admin Class */
public class MyAdmin extends DeviceAdminReceiver {

}
