package cz.dorvezo.libsoftphone.event;

/**
 * The other side of a call.
 */
public class RemoteUser {
    private final String originalTransportUri;

    /** @param originalTransportUri the URI the remote user was reached at, as given */
    public RemoteUser(String originalTransportUri) {
        this.originalTransportUri = originalTransportUri;
    }

    public String getOriginalTransportUri() {
        return originalTransportUri;
    }
}
