/*
 * Stands in for the game engine that loads this plug-in, which is not rebuilt here: under
 * Robolectric as the Android host, it starts PermissionRequester, hands it the user's answers
 * (-Ddenied=, comma-separated permission names; all others granted) and calls PingUtil.Execute
 * (-Daddress=) with a callback, printing what each does. Run it with -Dtest=HostExample.
 */
package com.brasafen.css.ping;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.nh.permissions.PermissionRequester;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws InterruptedException {
        PermissionRequester activity = Robolectric.buildActivity(PermissionRequester.class).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        System.out.println("asked for: " + String.join(", ", asked));

        List<String> denied = Arrays.asList(System.getProperty("denied", "").split(","));
        int[] answers = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            answers[i] = denied.contains(asked[i]) ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        }
        activity.onRequestPermissionsResult(0, asked, answers);
        shadowOf(Looper.getMainLooper()).idle();
        if (activity.isFinishing()) {
            System.out.println("activity finished");
        } else {
            AlertDialog dialog = activity.DenitedDialog;
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + "\n  " + activity.DenitedDialogDescription.getText());
            for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                System.out.println("  button: " + dialog.getButton(button).getText());
            }
        }

        String address = System.getProperty("address", "");
        AtomicReference<Boolean> result = new AtomicReference<>();
        PingUtil.Execute(address, result::set);
        while (result.get() == null) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("address \"" + address + (result.get() ? "\" is reachable" : "\" is not reachable"));
    }
}
