package cz.dorvezo.libsoftphone.event;

/**
 * A call of the library's registry, {@code Instance.Calls}. It ends once, through {@link #end()}.
 */
public class CallEvent {
    private boolean terminal;

    public boolean isTerminal() {
        return terminal;
    }

    public void end() {
        terminal = true;
    }
}
