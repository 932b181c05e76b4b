/*
 * Checks the runtime-permission flow of the app's activities and the start-up of its two guard
 * services under Robolectric. The first test launches MainActivity as a launcher would and follows
 * the notification-permission request through a refusal and the dialog that asks again. The second
 * uses HookActivity, a RequirePermissionActivity subclass that counts calls to its grant hook, to
 * show that the hook runs during onCreate when the permission is already held. The third starts
 * each service and reads its foreground notification.
 */
package com.js.jscom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.js.jscom.base.RequirePermissionActivity;
import com.js.jscom.service.GuardService;
import com.js.jscom.service.MainGuardService;
import com.js.jscom.window.BrowserWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionAndServicesTest {

    public static class HookActivity extends RequirePermissionActivity {
        /**
         * Counts calls to the hook, so a test can see that it ran once and only during create.
         */
        int hookCalls;

        @Override
        public void onGetAllPermissionWhenCreate() {
            hookCalls++;
        }
    }

    /**
     * A new user's launcher start, with nothing granted, shows the home page and asks for
     * what is missing; a refusal shows the dialog whose OK asks again.
     */
    @Test
    public void firstStartWithNothingGrantedShowsTheHomePageThenAsks() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Waits for the home page to load before checking the windows, the bars and the permission
        // request.
        Launch.waitForPage(activity.getShowingWindow());
        assertEquals(1, activity.getAllWindowsCount());
        assertEquals(BrowserWindow.getHomeUrl(), activity.getShowingWindow().getUrl());
        assertTrue(activity.getTopBarFragment().getView().isShown() && activity.getBottomBarFragment().getView().isShown());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // With nothing granted, the request holds exactly the notification permission.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);

        // Feeds a denial back as the system would, with the same request code and permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        refused.findViewById(R.id.Dialog_BtnOk).performClick();
        // A different request object as the last one shows that OK asked again.
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void hookRunsInsideOnCreateWhenAlreadyGranted() {
        // Granting before create lets the activity find the permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<HookActivity> controller = Robolectric.buildActivity(HookActivity.class).create();
        // The hook has run by the end of create, before start or resume.
        assertEquals(1, controller.get().hookCalls);
        controller.start().resume();
        assertEquals(1, controller.get().hookCalls);
        // No permission was requested, since none was missing.
        assertEquals(null, shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    public void guardServicesStartInTheForeground() {
        for (Class<? extends Service> c : java.util.List.of(MainGuardService.class, GuardService.class)) {
            // startCommand with flags 0 and start id 1 runs the service's start command, after
            // which it is expected to have gone to the foreground.
            Service service = Robolectric.buildService(c).create().startCommand(0, 1).get();
            Notification notification = shadowOf(service).getLastForegroundNotification();
            assertNotNull(c.getName(), notification);
            // Both services post their foreground notification on the same channel.
            assertEquals("jscom_script", notification.getChannelId());
        }
    }
}
