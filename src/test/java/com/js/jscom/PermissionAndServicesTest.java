package com.js.jscom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.pm.PackageManager;

import com.js.jscom.base.RequirePermissionActivity;
import com.js.jscom.service.GuardService;
import com.js.jscom.service.MainGuardService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionAndServicesTest {

    public static class HookActivity extends RequirePermissionActivity {
        int hookCalls;

        @Override
        public void onGetAllPermissionWhenCreate() {
            hookCalls++;
        }
    }

    @Test
    public void hookRunsOnceAfterThePermissionsAreGranted() {
        HookActivity activity = Robolectric.buildActivity(HookActivity.class).setup().get();
        assertEquals(0, activity.hookCalls);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertEquals(1, activity.hookCalls);
    }

    @Test
    public void hookRunsInsideOnCreateWhenAlreadyGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<HookActivity> controller = Robolectric.buildActivity(HookActivity.class).create();
        assertEquals(1, controller.get().hookCalls);
        controller.start().resume();
        assertEquals(1, controller.get().hookCalls);
        assertEquals(null, shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    public void guardServicesStartInTheForeground() {
        for (Class<? extends Service> c : java.util.List.of(MainGuardService.class, GuardService.class)) {
            Service service = Robolectric.buildService(c).create().startCommand(0, 1).get();
            Notification notification = shadowOf(service).getLastForegroundNotification();
            assertNotNull(c.getName(), notification);
            assertEquals("jscom_script", notification.getChannelId());
        }
    }
}
