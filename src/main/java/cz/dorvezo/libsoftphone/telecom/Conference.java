package cz.dorvezo.libsoftphone.telecom;

import android.net.Uri;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

/**
 * The telecom side of a libsoftphone conference, on the given account and with the given address.
 */
public class Conference extends android.telecom.Conference {

    public Conference(PhoneAccountHandle phoneAccount, String uri) {
        super(phoneAccount);
        setAddress(Uri.parse(uri), TelecomManager.PRESENTATION_ALLOWED);
    }
}
