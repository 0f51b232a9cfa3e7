/*
 * Empty device-admin receiver; its component names the admin in lock-task policy calls.
 */
package com.landatec.student;

import android.app.admin.DeviceAdminReceiver;

public class KioskAdminReceiver extends DeviceAdminReceiver {}
