package cz.dorvezo.ali;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import java.util.List;

/**
 * The app's context and system services. The app hands its {@link Application} to
 * {@link #setApplication(Application)} once at start, before it uses the library.
 */
public class AndroidUtil {
    private static Application application;

    public static void setApplication(Application application) {
        AndroidUtil.application = application;
    }

    public static Application getApplication() {
        return application;
    }

    public static Context getContext() {
        return application;
    }

    public static Context getApplicationContext() {
        return application.getApplicationContext();
    }

    /** @return the TelecomManager, or null where the device has none */
    public static TelecomManager getTelecomManager() {
        return application.getSystemService(TelecomManager.class);
    }

    /** @return the TelephonyManager, or null where the device has none */
    public static TelephonyManager getTelephonyManager() {
        return application.getSystemService(TelephonyManager.class);
    }

    /** @return whether this app holds the permission */
    public static boolean checkPermission(String permission) {
        return application.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** @return whether telecom holds a self-managed account of this app (API 26 and above) */
    public static boolean isSelfManagedCallIntegrationEnabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return false;
        final TelecomManager manager = getTelecomManager();
        return manager != null && holdsOwnAccount(manager.getSelfManagedPhoneAccounts());
    }

    /** @return whether telecom lists an account of this app as call-capable: the user enabled it */
    public static boolean isSystemManagedCallIntegrationEnabled() {
        final TelecomManager manager = getTelecomManager();
        return manager != null && holdsOwnAccount(manager.getCallCapablePhoneAccounts());
    }

    private static boolean holdsOwnAccount(List<PhoneAccountHandle> handles) {
        for (PhoneAccountHandle handle : handles) {
            if (application.getPackageName().equals(handle.getComponentName().getPackageName()))
                return true;
        }
        return false;
    }
}
