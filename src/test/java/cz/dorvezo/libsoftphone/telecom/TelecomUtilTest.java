/*
 * Checks TelecomUtil against Robolectric's shadow telecom, telephony and package manager. Before
 * each test, startLibrary hands the Robolectric application to AndroidUtil, because the library's
 * static lookups and its Preferences storage go through it. The helpers then register accounts,
 * grant permissions and store the call integration mode that account selection reads. Every call a
 * test adds to the static Instance.Calls registry is ended within that test, so none stays
 * non-terminal.
 */
package cz.dorvezo.libsoftphone.telecom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class TelecomUtilTest {
    private Application app;
    private ShadowTelecomManager telecom;

    @Before
    public void startLibrary() {
        app = RuntimeEnvironment.getApplication();
        AndroidUtil.setApplication(app);
        telecom = shadowOf(app.getSystemService(TelecomManager.class));
    }

    /**
     * Registers an account through TelecomUtil and returns a handle built from the same component
     * and id, which the assertions expect to equal the registered one. Only system-managed
     * accounts are enabled, so only they appear among call-capable accounts; self-managed ones
     * stay disabled.
     */
    private PhoneAccountHandle register(String packageName, String id, boolean selfManaged) {
        TelecomUtil.registerCallingAccount("label " + id, id, null,
                new ComponentName(packageName, "Service"), selfManaged);
        final PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName(packageName, "Service"), id);
        telecom.enablePhoneAccount(handle, !selfManaged);
        return handle;
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    private static void setMode(String mode) {
        Instance.preferences.callIntegrationMode.set(mode);
    }

    @Test
    public void picksAccountByCallIntegrationMode() {
        grant(Manifest.permission.READ_PHONE_STATE);
        final PhoneAccountHandle selfManaged = register(app.getPackageName(), "self", true);
        final PhoneAccountHandle managed = register(app.getPackageName(), "managed", false);

        // No mode is stored yet, so no account applies; a value other than the two named modes,
        // such as "off", also gives none.
        assertNull(TelecomUtil.findApplicablePhoneAccountHandle());
        setMode("bestEffort");
        assertEquals(selfManaged, TelecomUtil.findApplicablePhoneAccountHandle());
        setMode("managed");
        assertEquals(managed, TelecomUtil.findApplicablePhoneAccountHandle());
        setMode("off");
        assertNull(TelecomUtil.findApplicablePhoneAccountHandle());
    }

    @Test
    public void findsOwnAccountsOnly() {
        grant(Manifest.permission.READ_PHONE_STATE);
        register("com.other", "other-self", true);
        register("com.other", "other-managed", false);
        final PhoneAccountHandle selfManaged = register(app.getPackageName(), "self", true);
        assertNull(TelecomUtil.findSystemManagedPhoneAccountHandle());
        assertEquals(selfManaged, TelecomUtil.findSelfManagedPhoneAccountHandle());
        // With only a self-managed account of its own, Api26 returns it, while Api23 finds none
        // because it has no self-managed accounts.
        assertEquals(selfManaged, new TelecomUtil.Api26().findAnyPhoneAccountHandle());
        assertNull(new TelecomUtil.Api23().findAnyPhoneAccountHandle());

        final PhoneAccountHandle managed = register(app.getPackageName(), "managed", false);
        assertEquals(managed, TelecomUtil.findSystemManagedPhoneAccountHandle());
        // Once a system-managed account exists, Api26 returns it ahead of the self-managed one.
        assertEquals(managed, new TelecomUtil.Api26().findAnyPhoneAccountHandle());
    }

    @Test
    public void findsNoAccountWithoutReadPhoneState() {
        register(app.getPackageName(), "self", true);
        register(app.getPackageName(), "managed", false);
        // Both accounts exist, but READ_PHONE_STATE was not granted, so neither lookup finds them.
        assertNull(TelecomUtil.findSelfManagedPhoneAccountHandle());
        assertNull(TelecomUtil.findSystemManagedPhoneAccountHandle());
    }

    @Test
    public void opensConferenceOnApplicableAccount() {
        grant(Manifest.permission.READ_PHONE_STATE);
        final PhoneAccountHandle selfManaged = register(app.getPackageName(), "self", true);
        setMode("bestEffort");

        // The conference takes the account that bestEffort selects and parses the given string as
        // its address.
        final Conference conference = TelecomUtil.newConference("sip:room@example.org");
        assertEquals(selfManaged, conference.getPhoneAccountHandle());
        assertEquals(Uri.parse("sip:room@example.org"), conference.getAddress());
    }

    @Test
    public void movesCallsAndLogsThoseThatCannotMove() {
        // Conference move-a holds ended, first and second, and move-b holds joined; ended is ended
        // before the move, so only it stays behind.
        final CallEvent ended = Instance.Calls.add("move-a");
        final CallEvent first = Instance.Calls.add("move-a");
        final CallEvent second = Instance.Calls.add("move-a");
        final CallEvent joined = Instance.Calls.add("move-b");
        ended.end();

        // Each live call is removed from the LinkedHashMap and put back, so it goes to the end of
        // the order: move-b becomes joined, first, second.
        TelecomUtil.moveCalls("move-a", "move-b");
        // The calls are ended after the move; ended calls stay in their conference, so getCalls
        // still returns them.
        first.end();
        second.end();
        joined.end();

        assertArrayEquals(new CallEvent[]{ended}, Instance.Calls.Conferences.getCalls("move-a"));
        assertArrayEquals(new CallEvent[]{joined, first, second}, Instance.Calls.Conferences.getCalls("move-b"));
        // One log entry, tagged TelecomUtil, for the one call that could not move.
        assertEquals(1, ShadowLog.getLogsForTag("TelecomUtil").size());
        assertEquals("Could not move call", ShadowLog.getLogsForTag("TelecomUtil").get(0).msg);
    }

    @Test
    public void tellsWhetherCallsMayBePlacedOrAdded() {
        final PhoneAccountHandle selfManaged = register(app.getPackageName(), "self", true);
        final PhoneAccountHandle managed = register(app.getPackageName(), "managed", false);
        // Only MANAGE_OWN_CALLS is granted: it is enough to place a call on the self-managed
        // account but not on the system-managed one, which also needs CALL_PHONE, as checked
        // below; adding an incoming call on the system-managed account is already allowed.
        grant(Manifest.permission.MANAGE_OWN_CALLS);

        assertTrue(TelecomUtil.isSelfManaged(selfManaged));
        assertFalse(TelecomUtil.isSelfManaged(managed));
        assertTrue(TelecomUtil.canPlaceCallWithHandle(selfManaged));
        assertFalse(TelecomUtil.canPlaceCallWithHandle(managed));
        assertTrue(TelecomUtil.canAddIncomingCallWithHandle(managed));
        // below API 26 nothing is self-managed and only CALL_PHONE places a call
        final TelecomUtil.Api23 api23 = new TelecomUtil.Api23();
        assertFalse(api23.isSelfManaged(selfManaged));
        assertFalse(api23.canPlaceCallWithHandle(selfManaged));

        // With CALL_PHONE granted, Api23 can place on the same handle, and so can the
        // system-managed account.
        grant(Manifest.permission.CALL_PHONE);
        assertTrue(api23.canPlaceCallWithHandle(selfManaged));
        assertTrue(TelecomUtil.canPlaceCallWithHandle(managed));
    }

    @Test
    public void offersCallingAccountListScreenWhereItExists() {
        // The intent names a component of the telecom package; it counts as available only once
        // the package manager knows that activity.
        final Intent intent = TelecomUtil.getCallingAccountListScreenIntent();
        assertEquals("com.android.server.telecom", intent.getComponent().getPackageName());
        assertFalse(TelecomUtil.isCallingAccountListScreenAvailable());

        shadowOf(app.getPackageManager()).addActivityIfNotPresent(intent.getComponent());
        assertTrue(TelecomUtil.isCallingAccountListScreenAvailable());
    }

    @Test
    public void registersCallingAccount() {
        final PhoneAccountHandle selfManaged = register(app.getPackageName(), "self", true);
        final PhoneAccountHandle managed = register(app.getPackageName(), "managed", false);

        // The registered account keeps its label as given, has tel as its only scheme, and has
        // exactly one capability: self-managed or call provider.
        final PhoneAccount account = app.getSystemService(TelecomManager.class).getPhoneAccount(selfManaged);
        assertEquals("label self", account.getLabel().toString());
        assertEquals(PhoneAccount.CAPABILITY_SELF_MANAGED, account.getCapabilities());
        assertEquals(Collections.singletonList(PhoneAccount.SCHEME_TEL), account.getSupportedUriSchemes());
        assertEquals(PhoneAccount.CAPABILITY_CALL_PROVIDER,
                app.getSystemService(TelecomManager.class).getPhoneAccount(managed).getCapabilities());
    }

    @Test
    public void listsSimAccountsAndNamesThem() {
        final PhoneAccountHandle own = register(app.getPackageName(), "own", false);
        final PhoneAccountHandle sim1 = register("com.android.phone", "sim1", false);
        final PhoneAccountHandle sim2 = register("com.android.phone", "sim2", false);

        // Only accounts of com.android.phone are listed, in the order they were registered; the
        // app's own account is left out.
        final List<PhoneAccountHandle> handles = TelecomUtil.getAndroidPhoneAccountHandles();
        assertEquals(List.of(sim1, sim2), handles);
        // The names are the labels, in the order of the given handles, and the app's own account
        // gets its name too.
        assertArrayEquals(new CharSequence[]{"label sim2", "label own"},
                TelecomUtil.getAccountNamesForHandles(new PhoneAccountHandle[]{sim2, own}));
    }

    @Test
    public void placesCallOnlyWithHandle() {
        final PhoneAccountHandle handle = register(app.getPackageName(), "own", false);
        // With a null handle no outgoing call is recorded.
        TelecomUtil.callWithAccount(Uri.parse("tel:123"), null);
        assertTrue(telecom.getAllOutgoingCalls().isEmpty());

        TelecomUtil.callWithAccount(Uri.parse("tel:123"), handle);
        final ShadowTelecomManager.OutgoingCallRecord call = telecom.getOnlyOutgoingCall();
        assertEquals(Uri.parse("tel:123"), call.address);
        assertEquals(handle, call.extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, PhoneAccountHandle.class));
    }

    @Test
    public void tellsExternalCallFromCallStateWithoutReadPhoneState() {
        // Telecom reports a call, but without READ_PHONE_STATE and with no mode set, that alone is
        // not counted, while the ringing telephony call state is.
        telecom.setIsInCall(true);
        assertFalse(TelecomUtil.hasExternalCall());
        final ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(TelecomUtil.hasExternalCall());
        // apps targeting Android 12 or later get no call state without READ_PHONE_STATE
        telephony.setReadPhoneStatePermission(false);
        assertFalse(TelecomUtil.hasExternalCall());
    }

    @Test
    public void tellsExternalCallFromTelecomByMode() {
        grant(Manifest.permission.READ_PHONE_STATE);
        register(app.getPackageName(), "self", true);
        telecom.setIsInCall(true);
        setMode("bestEffort");
        // In mode bestEffort, with a self-managed account and no call of the app's own, the
        // telecom call counts as external.
        assertTrue(TelecomUtil.hasExternalCall());

        // with a call of its own, the app counts only managed calls, and there are none
        final CallEvent own = Instance.Calls.add("external");
        // The results are stored and asserted only after own.end(), so the call is ended even when
        // an assertion fails.
        final boolean withOwnCall = TelecomUtil.hasExternalCall();
        setMode("managed");
        // In managed mode the same telecom call counts as external, even though the app has a live
        // call.
        final boolean managedMode = TelecomUtil.hasExternalCall();
        own.end();
        assertFalse(withOwnCall);
        assertTrue(managedMode);
    }

    @Test
    public void turnsTransportUriIntoTelUri() {
        // The sip scheme is replaced by tel, while the user and host part and the fragment are
        // kept.
        final Uri uri = TelecomUtil.getCompatibleRemoteUserUri(new RemoteUser("sip:1234@example.org#x"));
        assertEquals(PhoneAccount.SCHEME_TEL, uri.getScheme());
        assertEquals("1234@example.org", uri.getSchemeSpecificPart());
        assertEquals("x", uri.getFragment());
    }

    @Test
    public void dialsOnlyEmergencyNumbersInSystemDialer() {
        // Two dialers answer ACTION_DIAL, a store app first and a system app second; the flags on
        // their ApplicationInfo are what tells them apart.
        final Intent dial = new Intent(Intent.ACTION_DIAL);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(dial, dialer("com.store.dialer", 0));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(dial, dialer("com.android.dialer", ApplicationInfo.FLAG_SYSTEM));

        assertFalse(TelecomUtil.isEmergencyNumber(Uri.parse("123")));
        TelecomUtil.performEmergencyCall(Uri.parse("123"));
        assertNull(shadowOf(app).getNextStartedActivity());

        assertTrue(TelecomUtil.isEmergencyNumber(Uri.parse("112")));
        TelecomUtil.performEmergencyCall(Uri.parse("112"));
        final Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals(Uri.parse("112"), started.getData());
        // The dial goes to the dialer with FLAG_SYSTEM, not to the one that resolved first.
        assertEquals("com.android.dialer", started.getPackage());
    }

    /**
     * Builds a dialer entry whose package is set on both its activity info and its application
     * info; the flags go on the application info, where FLAG_SYSTEM marks a system app.
     */
    private static ResolveInfo dialer(String packageName, int flags) {
        final ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = "Dialer";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.activityInfo.applicationInfo.flags = flags;
        return info;
    }
}
