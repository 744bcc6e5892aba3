/*
 * Asks at start-up for audio recording and phone state, plus external storage write on API 30 and
 * below, then collects any denials from the result. If anything was denied it shows a dialog that
 * cannot be cancelled: a warning page first (DialogType 1), then one description page per denied
 * permission (DialogType 2, indexed by DialogPage). The grant button either asks again for the
 * denied permissions or, when any was denied without a rationale, opens the app's settings screen
 * and asks for all three again on return. The lists, flags and dialog views are fields shared by
 * the result callback, the button handlers, UpdateDialog and Revoke, and the activity finishes
 * only once nothing is denied.
 */
package com.nh.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

public class PermissionRequester extends Activity {

    // Drops WRITE_EXTERNAL_STORAGE from the request on API levels above 30
    public static String[] FixPermissionsArray(String... permissions) {
        // VERSION_CODES.R is API 30, so filtering runs on 31 and up: there
        // {WRITE_EXTERNAL_STORAGE, RECORD_AUDIO, READ_PHONE_STATE} becomes {RECORD_AUDIO,
        // READ_PHONE_STATE}, while on 30 or below the input array is returned unchanged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)
        {
            // Arrays.asList is fixed-size, so the entries are copied into an ArrayList that allows
            // remove.
            ArrayList<String> filtered = new ArrayList<String>(Arrays.asList(permissions));
            for (int position = 0; position < filtered.size(); position++)
            {
                // Matches any entry containing the name as a substring, not only equal entries.
                if (!filtered.get(position).contains("android.permission.WRITE_EXTERNAL_STORAGE")) { continue; }
                filtered.remove(position);
            }
            permissions = filtered.toArray(new String[filtered.size()]);
        }
        return permissions;
    }

    private void Invoke(String... permissions)
    {
        // Request code 0 is the only code onRequestPermissionsResult handles.
        requestPermissions(FixPermissionsArray(permissions), 0);
    }

    /**
     * DialogPage indexes DenitedPermissions; OpenSettings is set by the grant button and consumed,
     * then reset, by Revoke.
     */
    public int DialogType, DialogPage;
    public boolean  OpenSettings;

    public PackageManager PackageMan;

    public AlertDialog DenitedDialog;
    public TextView DenitedDialogTitle, DenitedDialogDescription;

    /**
     * DenitedAlwaysPermissions is the subset of denials for which no rationale would be shown; a
     * non-empty subset sends the user to settings.
     */
    public final ArrayList<String> DenitedPermissions = new ArrayList<String>();
    public final ArrayList<String> DenitedAlwaysPermissions = new ArrayList<String>();

    /**
     * Redraws the dialog for the current DialogType and DialogPage; getButton returns null until
     * the dialog is shown, so this must run after show().
     */
    public final void UpdateDialog()
    {
        // Warning page: the negative button switches to the description pages, and the positive
        // button grants.
        if (DialogType == 1)
        {
            DenitedDialogTitle.setVisibility(View.GONE);
            DenitedDialogDescription.setText(getString("PermissionRequester_warning_message"));

            DenitedDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString("PermissionRequester_grant_button"));
            DenitedDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(getString("PermissionRequester_description_button"));
        }
        else
        {
            DenitedDialog.setTitle(getString("PermissionRequester_description_title"));
            DenitedDialogTitle.setVisibility(View.VISIBLE);

            // DialogPage stays in range because it starts at 0 and is only incremented while below
            // the last index.
            String permission = DenitedPermissions.get(DialogPage);

            // Below API 31 the group is read synchronously from PermissionInfo; from 31
            // getGroupOfPlatformPermission reports it later on the main executor, so the title is
            // filled in after this method returns.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            {
                try
                {
                    PermissionInfo info = PackageMan.getPermissionInfo(permission, PackageManager.GET_META_DATA);

                    String groupLabel = PackageMan.getPermissionGroupInfo(info.group, PackageManager.GET_META_DATA).loadLabel(PackageMan).toString();

                    DenitedDialogTitle.setText(String.format(getString("PermissionRequester_perm_title"), groupLabel));
                }
                catch (PackageManager.NameNotFoundException ex) { throw new RuntimeException(ex); }
            }
            else
            {
                PackageMan.getGroupOfPlatformPermission(permission, getMainExecutor(), new Consumer<String>() {
                    @Override
                    public void accept(String groupName) {
                        try
                        {
                            String groupLabel = PackageMan.getPermissionGroupInfo(groupName, PackageManager.GET_META_DATA).loadLabel(PackageMan).toString();

                            DenitedDialogTitle.setText(String.format(getString("PermissionRequester_perm_title"), groupLabel));
                        }
                        catch (PackageManager.NameNotFoundException ex) { throw new RuntimeException(ex); }
                    }
                });
            }

            // The resource name comes from the text after the last dot, e.g.
            // "android.permission.RECORD_AUDIO" gives "PermissionRequester_perm_RECORD_AUDIO",
            // which is formatted into the description.
            DenitedDialogDescription.setText(String.format(getString("PermissionRequester_perm_description"), getString("PermissionRequester_perm_" + permission.substring(permission.lastIndexOf('.') + 1))));

            // With two denials, page 0 shows "next" and page 1 shows "grant".
            if (DenitedPermissions.size() - 1 == DialogPage) { DenitedDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString("PermissionRequester_grant_button")); }
            else { DenitedDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString("PermissionRequester_next_button")); }

            // Description pages hide the negative and exit buttons; nothing switches DialogType
            // back to 1, so they stay hidden.
            DenitedDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
            DenitedDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
        }
    }

    // Looks up a string resource by its name
    public final String getString(String key)
    {
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException.
        return getString(getResources().getIdentifier(key, "string", getPackageName()));
    }

    public final void Revoke(String...permissions)
    {
        permissions = FixPermissionsArray(permissions);

        DenitedAlwaysPermissions.clear();
        if (OpenSettings)
        {
            // Cleared before launching, so returning from settings re-requests instead of
            // reopening settings.
            OpenSettings = false;

            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));

            startActivityForResult(intent, 0);
        }
        else
        {
            // Emptied so the next permission result refills it from scratch.
            DenitedPermissions.clear();
            requestPermissions(permissions, 0);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        PackageMan = getPackageManager();

        Invoke("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE");
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 0 here comes only from the settings screen started in Revoke; all three permissions
        // are requested again, not only the denied ones.
        if (requestCode == 0)
        { Revoke("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE"); }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 0) { return; }

        for (int i = 0; i < permissions.length; i++)
        {
            String permission = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_DENIED)
            {
                DenitedPermissions.add(permission);
                // No rationale after a denial means the system will not show the prompt again, so
                // only the settings screen can grant it.
                if (!shouldShowRequestPermissionRationale(permission)) { DenitedAlwaysPermissions.add(permission); }
            }
        }

        if (!DenitedPermissions.isEmpty())
        {
            DialogType = 1;
            DialogPage = 0;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Not cancellable, so the user must either grant or exit.
            builder.setCancelable(false);

            builder.setTitle(getString("PermissionRequester_warning_title"));

            LinearLayout root = new LinearLayout(this);
            root.setPadding(40, 30, 40, 20);
            root.setOrientation(LinearLayout.VERTICAL);

            DenitedDialogTitle = new TextView(this);
            DenitedDialogTitle.setTextSize(18);
            DenitedDialogTitle.setTypeface(null, Typeface.BOLD);

            DenitedDialogDescription      = new TextView(this);

            root.addView(DenitedDialogTitle);
            root.addView(DenitedDialogDescription);

            builder.setView(root);

            // The placeholder labels are replaced by UpdateDialog, and the null listeners still
            // create the buttons; the real handlers are attached in onShow.
            builder.setPositiveButton("null", null);
            builder.setNegativeButton("null", null);

            builder.setNeutralButton(getString("PermissionRequester_exit_button"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    moveTaskToBack(true);
                    // Moves the task to the back and then ends the whole process.
                    System.exit(0);
                }
            });

            DenitedDialog = builder.create();
            // The buttons exist only once the dialog is shown, and replacing their View listeners
            // skips the automatic dismiss, so paging keeps the dialog open.
            DenitedDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface dialog) {

                    DenitedDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view)
                        {
                            // Grants from the warning page or the last description page, otherwise
                            // moves to the next page.
                            if ((DialogType == 1) || (DenitedPermissions.size() - 1 == DialogPage))
                            {
                                OpenSettings = !DenitedAlwaysPermissions.isEmpty();

                                Revoke(DenitedPermissions.toArray(new String[DenitedPermissions.size()]));

                                // The next permission result builds a fresh dialog if anything is
                                // still denied.
                                dialog.dismiss();
                            }
                            else { DialogPage += 1; UpdateDialog(); }
                        }
                    });

                    DenitedDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view)
                        {
                            // Only acts on the warning page, where the button is visible.
                            if (DialogType == 1) { DialogType = 2; UpdateDialog(); }
                        }
                    });
                }
            });
            DenitedDialog.show();

            // Runs after show() so getButton returns real buttons.
            UpdateDialog();
        }
        else
        { finishAndRemoveTask(); }
    }
}
