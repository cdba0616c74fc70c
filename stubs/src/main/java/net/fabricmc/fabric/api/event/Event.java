// Stand-in for a Fabric API event: it keeps the registered listeners, and the example host
// calls them. Not Fabric's code.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;

public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();

    /**
     * Takes null here, where Fabric's register rejects a null listener.
     */
    public void register(T listener) {
        listeners.add(listener);
    }

    /** For the host: the listeners in the order they were registered. */
    public List<T> listeners() {
        return listeners;
    }

    /** For the host: a new start begins with no listeners, as a new game does. */
    public void clear() {
        listeners.clear();
    }
}
