/*
 * Wraps the Android Telecom and telephony services behind static helpers so callers never branch
 * on the platform version themselves. A single helper object is picked once at class load from the
 * device API level, and most public methods forward to it. Phone account lookup depends on the
 * call integration mode in the preferences: the self-managed path (API 26+) or the system-managed
 * path. The remaining helpers register calling accounts, place calls through a chosen account,
 * guess whether a call outside this app is active, rewrite remote user URIs into tel URIs, and
 * hand emergency numbers to the system dialer.
 */
package cz.dorvezo.libsoftphone.telecom;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.Conferenceable;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TelecomUtil {
    private static final Log LOG = new Log(TelecomUtil.class);
    /**
     * Chosen once, when the class is loaded, from the running API level. For example, a device on
     * API 28 gets Api26, so self-managed lookups query Telecom, while a device on API 23 to 25
     * gets Api23, where they always return null.
     */
    private static final Api23 API =
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? new Api29()
                    : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new Api26()
                    : new Api23();

    /**
     * The application should use a {@link android.telecom.PhoneAccountHandle}
     * for API >= {@link android.os.Build.VERSION_CODES#M} depending on the current call integration mode.
     */
    @SuppressLint("MissingPermission") // the handle finds methods handle this themselves
    public static PhoneAccountHandle findApplicablePhoneAccountHandle() {
        // The constant-first equals calls tolerate a null preference value. "bestEffort" maps to
        // the self-managed account and "managed" to the system-managed one. Any other value,
        // including null, gives a null handle.
        final String callIntegrationMode = Instance.preferences.callIntegrationMode.get();

        if ("bestEffort".equals(callIntegrationMode))
            return API.findSelfManagedPhoneAccountHandle();

        if ("managed".equals(callIntegrationMode))
            return API.findSystemManagedPhoneAccountHandle();

        return null;
    }

    /**
     * Look for an account handle {@link android.telecom.PhoneAccountHandle} that will be
     * recommended for self-managed app use.
     * <p> This method will return a valid value only if {@link AndroidUtil#isSelfManagedCallIntegrationEnabled()}
     * returns true.
     *
     * @return {@link android.telecom.PhoneAccountHandle} or null if no suitable can be found.
     * @see PhoneAccountHandle
     */
    @SuppressLint("MissingPermission") // the handle finds methods handle this themselves
    @TargetApi(Build.VERSION_CODES.M)
    public static PhoneAccountHandle findSelfManagedPhoneAccountHandle() {
        // On devices below API 26 the Api23 implementation answers, and it always returns null
        // here.
        return API.findSelfManagedPhoneAccountHandle();
    }

    /**
     * Look for an account handle {@link android.telecom.PhoneAccountHandle} that will be
     * recommended for system-managed app.
     *
     * @return {@link android.telecom.PhoneAccountHandle} or null if no suitable can be found.
     * @see PhoneAccountHandle
     */
    @SuppressLint("MissingPermission") // the handle finds methods handle this themselves
    @TargetApi(Build.VERSION_CODES.M)
    public static PhoneAccountHandle findSystemManagedPhoneAccountHandle() {
        return API.findSystemManagedPhoneAccountHandle();
    }

    /**
     * Wraps the raw cause code in a DisconnectCause. Objects that are neither a Connection nor a
     * Conference are left untouched.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static void setDisconnected(Conferenceable obj, int cause) {
        if (obj instanceof android.telecom.Connection)
            ((android.telecom.Connection) obj).setDisconnected(new DisconnectCause(cause));
        else if (obj instanceof android.telecom.Conference)
            ((android.telecom.Conference) obj).setDisconnected(new DisconnectCause(cause));
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static Conference newConference(String uri) {

        // The handle comes from the integration mode preference, so it is null when the mode is
        // neither "bestEffort" nor "managed".
        return new Conference(findApplicablePhoneAccountHandle(), uri);
    }

    protected static void moveCalls(String fromConferenceId, String toConferenceId) {
        // The calls of the source conference are read once into an array before the loop moves
        // each one, so the loop walks that array and not the live conference.
        CallEvent[] calls =
                Instance.Calls.Conferences.getCalls(fromConferenceId);
        for (CallEvent call : calls) {
            // A failed move is only logged at debug level and the loop continues, so some calls
            // can stay in the source conference.
            if (!Instance.Calls.Conferences.move(call, toConferenceId))
                LOG.debug("Could not move call");
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected static boolean canAddIncomingCallWithHandle(@NonNull PhoneAccountHandle handle) {
        return API.canAddIncomingCallWithHandle(handle);
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected static boolean canPlaceCallWithHandle(@NonNull PhoneAccountHandle handle) {
        return API.canPlaceCallWithHandle(handle);
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected static boolean isSelfManaged(@NonNull PhoneAccountHandle handle) {
        return API.isSelfManaged(handle);
    }

    public static Intent getCallingAccountListScreenIntent() {
        // No action is set; the intent relies only on the explicit component inside the system
        // telecom package. isCallingAccountListScreenAvailable checks whether that component
        // resolves.
        final Intent intent = new Intent();
        intent.setComponent(new ComponentName(
                "com.android.server.telecom",
                "com.android.server.telecom.settings.EnableAccountPreferenceActivity"));
        return intent;
    }

    public static boolean isCallingAccountListScreenAvailable() {
        final PackageManager mgr = AndroidUtil.getContext().getPackageManager();
        // MATCH_ALL asks the package manager not to filter the results, so a null result means the
        // device has no activity for that component.
        final ResolveInfo info = mgr.resolveActivity(
                getCallingAccountListScreenIntent(),
                PackageManager.MATCH_ALL);
        return info != null;
    }

    /**
     * Registers a new calling account.
     *
     * @param name          the label of the account
     * @param uri           the id of the account handle
     * @param icon          the icon of the account
     * @param componentName the connection service component
     * @param isSelfManaged whether the account is self-managed (API 26+ only)
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void registerCallingAccount(String name, String uri, Icon icon,
                                              ComponentName componentName, boolean isSelfManaged) {
        TelecomManager telecomManager = AndroidUtil.getTelecomManager();

        // Without a TelecomManager nothing is registered, and the caller gets no signal of this.
        if (telecomManager == null)
            return;

        PhoneAccountHandle phoneAccountHandle = new PhoneAccountHandle(componentName, uri);
        PhoneAccount.Builder phoneAccountBuilder = new PhoneAccount.Builder(phoneAccountHandle, name);
        phoneAccountBuilder.setIcon(icon);
        // Both conditions must hold for a self-managed account. On API 23 to 25 a request for
        // isSelfManaged=true still registers a call provider account.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isSelfManaged)
            phoneAccountBuilder.setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED);
        else
            phoneAccountBuilder.setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER);

        // Only tel URIs are declared, which matches the tel URIs built by
        // getCompatibleRemoteUserUri.
        phoneAccountBuilder.addSupportedUriScheme(PhoneAccount.SCHEME_TEL);

        PhoneAccount phoneAccount = phoneAccountBuilder.build();
        telecomManager.registerPhoneAccount(phoneAccount);
    }

    /**
     * Returns a list of phone accounts that can be used for outgoing calls, as
     * known by the Android system.
     *
     * @return the handles belonging to "com.android.phone", or null if unavailable
     */
    @SuppressLint("MissingPermission")
    public static List<PhoneAccountHandle> getAndroidPhoneAccountHandles() {
        return API.getAndroidPhoneAccountHandles();
    }

    @SuppressLint("MissingPermission")
    public static CharSequence[] getAccountNamesForHandles(
            PhoneAccountHandle[] handles) {

        return API.getAccountNamesForHandles(handles);
    }

    @SuppressLint("MissingPermission")
    public static void callWithAccount(Uri url, PhoneAccountHandle handle) {

        API.callWithAccount(url, handle);
    }

    /**
     * Checks if there is an external call. The result is a suggestion only.
     *
     * @return True if there is some external call.
     */
    @SuppressLint("MissingPermission")
    public static boolean hasExternalCall() {
        // Without READ_PHONE_STATE this falls back to the telephony call state, where anything
        // other than idle (ringing or off-hook) counts as an external call. Apps targeting
        // Android 12 or later need that permission for the call state too, so there it is false.
        if (!AndroidUtil.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager manager = AndroidUtil.getTelephonyManager();
            try {
                //noinspection SimplifiableIfStatement
                if (manager != null && manager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
                    return true;
            } catch (SecurityException e) {
                // If reading the call state is refused, the answer is "no external call" rather
                // than an exception.
                return false;
            }
            return false;
        }

        TelecomManager telecomManager = AndroidUtil.getTelecomManager();
        if (telecomManager == null)
            return false;

        // The integration mode is read only on API 23+, because the self-managed and managed paths
        // below depend on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String callIntegrationMode = Instance.preferences.callIntegrationMode.get();

            // With self-managed integration on API 26+, isInCall is safe while this app has no
            // active calls. Once it has some, isInManagedCall is used so that the app's own
            // self-managed calls do not count as external.
            if ("bestEffort".equals(callIntegrationMode) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AndroidUtil.isSelfManagedCallIntegrationEnabled()) {
                if (Instance.Calls.getNonTerminalCount() == 0)
                    return telecomManager.isInCall();

                return telecomManager.isInManagedCall();
            }
            // In managed mode this app's own calls are managed calls too, so the isInCall result
            // below may include them. The code only warns about this and falls through.
            if ("managed".equals(callIntegrationMode) && AndroidUtil.isSystemManagedCallIntegrationEnabled() && Instance.Calls.getNonTerminalCount() != 0) {
                LOG.warning("External call detection may not work properly in managed call integration mode!");
                // Just continue executing.
            }
        }

        //noinspection deprecation
        return telecomManager.isInCall();
    }
    
    public static Uri getCompatibleRemoteUserUri(RemoteUser user) {
        // The scheme-specific part and fragment of the original transport URI are kept and only
        // the scheme becomes tel. For example, a sip URI with user 100 and a host becomes a tel
        // URI whose scheme-specific part is still 100 followed by that host.
        Uri originalTransportUri = Uri.parse(user.getOriginalTransportUri());
        return Uri.fromParts(PhoneAccount.SCHEME_TEL,
                originalTransportUri.getSchemeSpecificPart(),
                originalTransportUri.getFragment());
    }

    /**
     * Checks if the provided Uri should be interpreted as an emergency number.
     *
     * @param uri The uri to check.
     * @return {@code true} if the uri contains a emergency number, {@code false} otherwise.
     */
    public static boolean isEmergencyNumber(@NonNull Uri uri) {
        return API.isEmergencyNumber(uri);
    }

    /**
     * Start emergency call with the system Dialer.
     *
     * @param uri The uri containing the emergency number.
     */
    public static void performEmergencyCall(@NonNull Uri uri) {
        // Numbers that are not emergency numbers are ignored without any feedback.
        if (!isEmergencyNumber(uri)) return;
        final Intent intent = new Intent(Intent.ACTION_DIAL);
        // NEW_TASK is required because the activity is started from the application rather than
        // from an activity. NO_USER_ACTION keeps the current activity from treating the switch as
        // a user-initiated leave.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.setData(uri);
        // When no system dialer is found the package is null, which leaves the intent open to any
        // app that handles ACTION_DIAL.
        intent.setPackage(getSystemDialerAppPackageName());
        AndroidUtil.getApplication().startActivity(intent);
    }

    /**
     * Returns the package of the first ACTION_DIAL handler, in resolver order, that is flagged as
     * a system app, or null if there is none.
     */
    private static String getSystemDialerAppPackageName() {
        Context context = AndroidUtil.getContext();
        PackageManager pm = context.getPackageManager();

        final Intent intent = new Intent(Intent.ACTION_DIAL);
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo i : list) {
            // Entries without application info cannot be tested for the system flag, so they are
            // skipped.
            if (i.activityInfo.applicationInfo == null)
                continue;
            if ((i.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                return i.activityInfo.applicationInfo.packageName;
        }
        return null;
    }

    /**
     * Baseline for API 23 to 25, where self-managed accounts do not exist. Api26 and Api29
     * override only what changed on later levels.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static class Api23 {

        @SuppressLint("MissingPermission")
        protected void callWithAccount(Uri url, PhoneAccountHandle handle) {

            // A call is never placed without an explicit account; a null handle is only logged.
            if (handle == null) {
                TelecomUtil.LOG.warning("callWithAccount: PhoneAccountHandle was null!");
                return;
            }

            TelecomManager telecomManager = AndroidUtil.getTelecomManager();
            if (telecomManager == null) {
                TelecomUtil.LOG.error("callWithAccount: TelecomManager was null!");
                return;
            }

            Bundle extras = new Bundle();
            // Passing the handle as an extra makes Telecom use that account for the outgoing call.
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
            telecomManager.placeCall(url, extras);
        }

        protected CharSequence[] getAccountNamesForHandles(
                PhoneAccountHandle[] handles) {
            // The labels come back in the same order as the handles, so index i names handles[i].
            // A missing TelecomManager gives null instead of an array.
            String[] labels = new String[handles.length];

            TelecomManager telecomManager = AndroidUtil.getTelecomManager();

            if (telecomManager == null)
                return null;

            int index = 0;
            for (PhoneAccountHandle phoneAccountHandle : handles)
                labels[index++] = telecomManager.getPhoneAccount(phoneAccountHandle).getLabel().toString();

            return labels;
        }

        @SuppressLint("MissingPermission")
        protected List<PhoneAccountHandle> getAndroidPhoneAccountHandles() {
            TelecomManager telecomManager = AndroidUtil.getTelecomManager();
            if (telecomManager == null)
                return null;

            List<PhoneAccountHandle> callCapablePhoneAccounts =
                    telecomManager.getCallCapablePhoneAccounts();

            if (callCapablePhoneAccounts == null)
                return null;

            // The list is walked backwards so that removing an entry does not shift the entries
            // still to be visited. Only handles whose component package is "com.android.phone"
            // remain, and the list from Telecom is changed in place.
            for (int i = callCapablePhoneAccounts.size() - 1; i >= 0; --i) {
                PhoneAccountHandle handle = callCapablePhoneAccounts.get(i);
                if (handle.getComponentName().getPackageName().equals("com.android.phone"))
                    continue;
                callCapablePhoneAccounts.remove(handle);
            }

            return callCapablePhoneAccounts;
        }

        protected boolean checkCallPermission() {
            return AndroidUtil.checkPermission(Manifest.permission.CALL_PHONE);
        }

        public boolean canPlaceCallWithHandle(@NonNull PhoneAccountHandle handle) {
            // Below API 26 the handle plays no part; only the CALL_PHONE permission decides.
            return checkCallPermission();
        }

        public boolean canAddIncomingCallWithHandle(@NonNull PhoneAccountHandle handle) {
            // Below API 26 incoming calls are always allowed.
            return true;
        }

        public boolean isSelfManaged(@NonNull PhoneAccountHandle handle) {
            // Below API 26 every account counts as system-managed.
            return false;
        }

        @SuppressLint("MissingPermission")
        public PhoneAccountHandle findSystemManagedPhoneAccountHandle() {
            // READ_PHONE_STATE is required before the account list can be queried, so without it
            // the lookup ends early with null.
            if (!AndroidUtil.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
                TelecomUtil.LOG.debug("Can't find PhoneAccountHandle without permission.");
                return null;
            }

            final TelecomManager manager = AndroidUtil.getTelecomManager();
            if (manager == null)
                return null;

            final List<PhoneAccountHandle> managedPhoneAccounts = manager.getCallCapablePhoneAccounts();
            // Returns the first call-capable account whose connection service belongs to this
            // app's own package.
            for (PhoneAccountHandle handle : managedPhoneAccounts) {
                if (AndroidUtil.getApplicationContext().getPackageName().equals(
                        handle.getComponentName().getPackageName()))
                    return handle;
            }
            return null;
        }

        public PhoneAccountHandle findSelfManagedPhoneAccountHandle() {
            // Self-managed accounts only exist from API 26, so this is always null here.
            return null;
        }

        public PhoneAccountHandle findAnyPhoneAccountHandle() {
            // Here only the system-managed lookup is tried; Api26 adds a self-managed fallback.
            return findSystemManagedPhoneAccountHandle();
        }

        public boolean isEmergencyNumber(@NotNull Uri uri) {
            // The whole URI string, scheme included, is passed to the check.
            return PhoneNumberUtils.isEmergencyNumber(uri.toString());
        }

    }

    @TargetApi(Build.VERSION_CODES.O)
    public static class Api26 extends Api23 {

        @Override
        public boolean canPlaceCallWithHandle(@NonNull PhoneAccountHandle handle) {
            // Either the general CALL_PHONE permission is enough, or the account must be
            // self-managed and the app must hold MANAGE_OWN_CALLS.
            return checkCallPermission()
                    || isSelfManaged(handle) && AndroidUtil.checkPermission(
                    Manifest.permission.MANAGE_OWN_CALLS);
        }

        @Override
        public boolean canAddIncomingCallWithHandle(@NonNull PhoneAccountHandle handle) {
            // The inherited check returns true, so the whole expression is true and the
            // self-managed part is not evaluated.
            return super.canAddIncomingCallWithHandle(handle)
                    || isSelfManaged(handle) && AndroidUtil.checkPermission(
                    Manifest.permission.MANAGE_OWN_CALLS);
        }

        @Override
        public boolean isSelfManaged(@NonNull PhoneAccountHandle handle) {
            final TelecomManager manager = AndroidUtil.getTelecomManager();
            if (manager == null)
                return false;

            final PhoneAccount account = manager.getPhoneAccount(handle);
            // A handle with no registered account counts as not self-managed.
            return account != null && account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED);
        }

        @SuppressLint("MissingPermission")
        public PhoneAccountHandle findAnyPhoneAccountHandle() {
            // A system-managed account is preferred, and the self-managed one is tried only when
            // none is found.
            PhoneAccountHandle handle = super.findAnyPhoneAccountHandle();
            if (handle != null)
                return handle;

            return findSelfManagedPhoneAccountHandle();
        }

        @SuppressLint("MissingPermission")
        public PhoneAccountHandle findSelfManagedPhoneAccountHandle() {
            // Same permission gate as the system-managed lookup, so both lookups fail the same way
            // without READ_PHONE_STATE.
            if (!AndroidUtil.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
                TelecomUtil.LOG.debug("Can't find PhoneAccountHandle without permission.");
                return null;
            }

            final TelecomManager manager = AndroidUtil.getTelecomManager();
            if (manager == null)
                return null;

            final List<PhoneAccountHandle> selfManagedPhoneAccounts = manager.getSelfManagedPhoneAccounts();
            // As in the system-managed lookup, the first account whose component package matches
            // this app wins.
            for (PhoneAccountHandle handle : selfManagedPhoneAccounts) {
                if (AndroidUtil.getApplicationContext().getPackageName().equals(
                        handle.getComponentName().getPackageName()))
                    return handle;
            }
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public static class Api29 extends Api26 {

        @Override
        public boolean isEmergencyNumber(@NotNull Uri uri) {
            // From API 29 the check goes through the TelephonyManager instance instead of
            // PhoneNumberUtils, still passing the full URI string.
            return AndroidUtil.getTelephonyManager().isEmergencyNumber(uri.toString());
        }
    }
}
