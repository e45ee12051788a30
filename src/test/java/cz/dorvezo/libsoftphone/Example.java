/*
 * Runs the library's path from setup to an outgoing call under Robolectric, printing what the
 * shadow telecom holds after each step. The app is handed to AndroidUtil before the mode is
 * stored, the mode is stored before an account is looked up, and the account is found before the
 * call is placed, since each step reads what the one before it left.
 */
package cz.dorvezo.libsoftphone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.net.Uri;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelecomManager;

/**
 * README's example: an app's part, run under Robolectric as the Android host
 * ({@code mvn -B -q test -Dtest=Example}).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        final Application app = RuntimeEnvironment.getApplication();
        // the host's part: the user grants what the app's manifest asks for
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.MANAGE_OWN_CALLS);
        final TelecomManager telecom = app.getSystemService(TelecomManager.class);

        // Must come before the next line: Preferences.Value reaches SharedPreferences through
        // AndroidUtil.getContext(), which would still be null.
        AndroidUtil.setApplication(app);
        Instance.preferences.callIntegrationMode.set("bestEffort");
        TelecomUtil.registerCallingAccount("Softphone", "alice", null,
                new ComponentName(app, "com.example.SoftphoneConnectionService"), true);
        System.out.println("registered: " + telecom.getSelfManagedPhoneAccounts().size() + " self-managed account");

        // With mode bestEffort this is expected to be the self-managed account just registered; a
        // null here would fail at getId() below.
        final PhoneAccountHandle handle = TelecomUtil.findApplicablePhoneAccountHandle();
        System.out.println("handle: " + handle.getId() + " of " + handle.getComponentName().flattenToShortString());

        TelecomUtil.callWithAccount(Uri.parse("tel:+420123456789"), handle);
        final ShadowTelecomManager.OutgoingCallRecord call = shadowOf(telecom).getLastOutgoingCall();
        System.out.println("placed: " + call.address + " on " + call.extras.getParcelable(
                TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, PhoneAccountHandle.class).getId());
    }
}
