package cz.dorvezo.libsoftphone;

import cz.dorvezo.libsoftphone.event.CallEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The library's state: its settings and its calls.
 */
public class Instance {
    public static final Preferences preferences = new Preferences();

    /**
     * The registry of the library's calls. A call enters it through {@link #add(String)} and ends
     * through {@link CallEvent#end()}; an ended call stays in its conference.
     */
    public static class Calls {
        /** Each call with the id of its conference, in the order the calls joined them. */
        private static final Map<CallEvent, String> conferenceIds = new LinkedHashMap<>();

        public static CallEvent add(String conferenceId) {
            final CallEvent call = new CallEvent();
            conferenceIds.put(call, conferenceId);
            return call;
        }

        /** @return the number of calls that have not ended */
        public static int getNonTerminalCount() {
            int count = 0;
            for (CallEvent call : conferenceIds.keySet()) {
                if (!call.isTerminal())
                    count++;
            }
            return count;
        }

        public static class Conferences {
            /** @return the calls of the conference in the order they joined it, none for an unknown id */
            public static CallEvent[] getCalls(String conferenceId) {
                final List<CallEvent> calls = new ArrayList<>();
                for (Map.Entry<CallEvent, String> entry : conferenceIds.entrySet()) {
                    if (conferenceId.equals(entry.getValue()))
                        calls.add(entry.getKey());
                }
                return calls.toArray(new CallEvent[0]);
            }

            /**
             * Takes the call out of its conference and adds it to conference {@code conferenceId}.
             *
             * @return false where the call has ended and can't move
             */
            public static boolean move(CallEvent call, String conferenceId) {
                if (call.isTerminal())
                    return false;
                conferenceIds.remove(call);
                conferenceIds.put(call, conferenceId);
                return true;
            }
        }
    }
}
