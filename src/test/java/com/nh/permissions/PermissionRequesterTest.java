/*
 * Drives PermissionRequester under Robolectric: creating the activity makes it request permissions
 * with code 0, and the tests feed answers through answer, then read and click the warning dialog.
 * They check what follows: finishing, description pages, a fresh request, the app-details settings
 * screen, or process exit. ShadowPackageManager supplies rationale flags and permission group
 * labels, and onApi sets SDK_INT for a single call.
 */
package com.nh.permissions;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {

    /**
     * JUnit builds a new instance per test, so each test starts from a freshly created activity
     * whose request has already been made.
     */
    private final PermissionRequester activity = Robolectric.buildActivity(PermissionRequester.class).create().get();
    private final ShadowPackageManager packages = shadowOf(activity.getPackageManager());

    private void answer(String[] permissions, int... results) {
        activity.onRequestPermissionsResult(0, permissions, results);
        // Idling runs whatever the activity posted to the main looper while handling the answer,
        // before any assertion reads its state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String[] lastRequested() {
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    }

    private void click(int which) {
        // performClick goes through the dialog's own button handling; the idle lets posted work
        // finish.
        activity.DenitedDialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String label(int which) {
        return activity.DenitedDialog.getButton(which).getText().toString();
    }

    // What a device's system holds for the platform's groups, which Robolectric lacks for these two
    private void addGroup(String permission, String group, String label) {
        // The activity resolves a permission to its group and shows the group's label, so both
        // entries are needed for a page to read "Permission: Microphone".
        PermissionInfo info = new PermissionInfo();
        info.name = permission;
        info.group = group;
        packages.addPermissionInfo(info);
        PermissionGroupInfo groupInfo = new PermissionGroupInfo();
        groupInfo.name = group;
        groupInfo.nonLocalizedLabel = label;
        packages.addPermissionGroupInfo(groupInfo);
    }

    private static void onApi(int level, Runnable run) {
        int saved = Build.VERSION.SDK_INT;
        // SDK_INT is set by reflection and restored in finally, so a failing assertion inside run
        // cannot leave a changed level for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
        try { run.run(); } finally { ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", saved); }
    }

    @Test
    public void startUpAsksAndFinishesWhenNothingIsDenied() {
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        // WRITE_EXTERNAL_STORAGE is absent because the default API level here is above 30, where
        // FixPermissionsArray drops it.
        assertArrayEquals(new String[] {RECORD_AUDIO, READ_PHONE_STATE}, lastRequested());

        answer(lastRequested(), PERMISSION_GRANTED, PERMISSION_GRANTED);
        assertTrue(activity.isFinishing());
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void fixPermissionsArrayDropsStorageAboveApi30Only() {
        String[] all = {WRITE_EXTERNAL_STORAGE, RECORD_AUDIO, READ_PHONE_STATE};
        assertArrayEquals(new String[] {RECORD_AUDIO, READ_PHONE_STATE}, PermissionRequester.FixPermissionsArray(all));
        // At API 30 and below the very same array comes back, not a filtered copy.
        onApi(30, () -> assertSame(all, PermissionRequester.FixPermissionsArray(all)));
    }

    @Test
    public void anyDenialOpensTheWarningDialog() {
        // One denial among grants is enough to keep the activity open.
        answer(lastRequested(), PERMISSION_DENIED, PERMISSION_GRANTED);

        assertFalse(activity.isFinishing());
        ShadowAlertDialog dialog = shadowOf(activity.DenitedDialog);
        assertTrue(activity.DenitedDialog.isShowing());
        // A dialog that is not cancelable cannot be dismissed with back, so the user must pick a
        // button.
        assertFalse(dialog.isCancelable());
        assertEquals("Permissions required", dialog.getTitle().toString());
        assertEquals(activity.getString("PermissionRequester_warning_message"), activity.DenitedDialogDescription.getText().toString());
        assertEquals(View.GONE, activity.DenitedDialogTitle.getVisibility());
        assertEquals("Grant", label(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Description", label(AlertDialog.BUTTON_NEGATIVE));
        assertEquals("Exit", label(AlertDialog.BUTTON_NEUTRAL));
    }

    @Test
    public void descriptionShowsOnePagePerDenial() {
        addGroup(RECORD_AUDIO, "android.permission-group.MICROPHONE", "Microphone");
        addGroup(READ_PHONE_STATE, "android.permission-group.PHONE", "Phone");
        answer(lastRequested(), PERMISSION_DENIED, PERMISSION_DENIED);

        // Description turns the dialog into one page per denied permission, in request order, so
        // RECORD_AUDIO's page comes first.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Permission description", shadowOf(activity.DenitedDialog).getTitle().toString());
        assertEquals("Permission: Microphone", activity.DenitedDialogTitle.getText().toString());
        assertEquals("Needed for voice chat: the microphone records what you say to the other players.",
                activity.DenitedDialogDescription.getText().toString());
        assertEquals("Next", label(AlertDialog.BUTTON_POSITIVE));
        // On description pages only the positive button stays visible. It reads Next until the
        // last page, where it reads Grant again.
        assertEquals(View.GONE, activity.DenitedDialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.GONE, activity.DenitedDialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());

        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Permission: Phone", activity.DenitedDialogTitle.getText().toString());
        assertEquals("Grant", label(AlertDialog.BUTTON_POSITIVE));
        assertTrue(activity.DenitedDialog.isShowing());
    }

    @Test
    public void descriptionReadsTheGroupFromPermissionInfoOnApi30() {
        addGroup(RECORD_AUDIO, "android.permission-group.MICROPHONE", "Microphone");
        // answer accepts any arrays, so a single denied permission gives a single page.
        answer(new String[] {RECORD_AUDIO}, PERMISSION_DENIED);
        // Read at once from PermissionInfo: no looper idle, which the API 31 path would need
        onApi(30, () -> activity.DenitedDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick());
        // The label was set during performClick itself, with no idle in between.
        assertEquals("Permission: Microphone", activity.DenitedDialogTitle.getText().toString());
    }

    @Test
    public void grantAsksAgainWhenEveryDenialShowsARationale() {
        // RECORD_AUDIO is the only denial and it shows a rationale, so Grant asks again for just
        // that permission instead of opening settings.
        packages.setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        answer(lastRequested(), PERMISSION_DENIED, PERMISSION_GRANTED);

        click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(activity.DenitedDialog.isShowing());
        assertArrayEquals(new String[] {RECORD_AUDIO}, lastRequested());

        answer(lastRequested(), PERMISSION_GRANTED);
        // Granting the repeated request ends the activity as an all-granted first answer does.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantOpensSettingsWhenADenialShowsNoRationaleAndAsksForAllOnReturn() {
        // No rationale is set, so the denied permission counts as permanently refused and Grant
        // opens settings.
        answer(lastRequested(), PERMISSION_DENIED, PERMISSION_GRANTED);
        click(AlertDialog.BUTTON_POSITIVE);

        Intent started, settings = null;
        // Drains every started intent and keeps the app-details one, whatever else was started.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(started.getAction())) { settings = started; }
        }
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), settings.getData());

        Intent returned = settings;
        // The result arrives at API 30, so the fresh request asks for the full list, storage
        // included.
        onApi(30, () -> shadowOf(activity).receiveResult(returned, 0, null));
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE, RECORD_AUDIO, READ_PHONE_STATE}, lastRequested());
    }

    @Test
    public void answersToOtherRequestCodesAreIgnored() {
        // Request code 1 is not the code the activity uses, so the answer has no effect: no
        // dialog, no finishing.
        activity.onRequestPermissionsResult(1, lastRequested(), new int[] {PERMISSION_DENIED, PERMISSION_DENIED});
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void exitEndsTheProcessWithStatusZero() {
        answer(lastRequested(), PERMISSION_DENIED, PERMISSION_GRANTED);
        SecurityManager saved = System.getSecurityManager();
        // Allows every other check but turns System.exit into an exception that carries the
        // status, so the JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            click(AlertDialog.BUTTON_NEUTRAL);
            // Reaching this line means the click returned without calling exit.
            throw new AssertionError("Exit did not end the process");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // Restoring the previous manager lets later tests and the runner exit normally.
            System.setSecurityManager(saved);
        }
    }
}
