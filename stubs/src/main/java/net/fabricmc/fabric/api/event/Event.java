// Stand-in for Fabric API's Event: listeners of one callback type, called together through the invoker.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final Function<List<T>, T> invokerFactory;

    /** invokerFactory makes one callback that calls all the given listeners. */
    public Event(Function<List<T>, T> invokerFactory) {
        this.invokerFactory = invokerFactory;
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Calls every listener registered so far, in order. */
    public T invoker() {
        return invokerFactory.apply(List.copyOf(listeners));
    }
}
