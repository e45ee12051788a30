package cz.dorvezo.ali;

/**
 * Writes to Android's log under the simple name of the class that owns it.
 */
public class Log {
    private final String tag;

    public Log(Class<?> owner) {
        tag = owner.getSimpleName();
    }

    public void debug(String message) {
        android.util.Log.d(tag, message);
    }

    public void warning(String message) {
        android.util.Log.w(tag, message);
    }

    public void error(String message) {
        android.util.Log.e(tag, message);
    }
}
