// Stand-in for Fabric API: only what the mod calls.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Listeners of one event, called in registration order through {@link #invoker()}. The invoker is
 * built once per event from the live listener list, so listeners added later are called too, and
 * listeners may register more listeners while the event runs.
 */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(listeners);
    }

    /**
     * There are no event phases here; Fabric API can also register a listener under a phase id.
     */
    public void register(T listener) {
        if (listener == null) throw new NullPointerException("listener");
        listeners.add(listener);
    }

    public T invoker() { return invoker; }
}
