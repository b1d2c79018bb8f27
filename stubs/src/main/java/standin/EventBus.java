// Part of the host stand-in (not host API): an event bus; listeners run in priority order, then registration order.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;

public final class EventBus implements IEventBus {
    private record Listener(Class<?> type, EventPriority priority, Consumer<Object> action) {}

    private final List<Listener> listeners = new ArrayList<>();

    @Override
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        add(eventType, EventPriority.NORMAL, e -> listener.accept(eventType.cast(e)));
    }

    public synchronized void add(Class<?> type, EventPriority priority, Consumer<Object> action) {
        listeners.add(new Listener(type, priority, action));
        listeners.sort(Comparator.comparing(Listener::priority));
    }

    @Override
    public <T extends Event> T post(T event) {
        List<Listener> now;
        synchronized (this) { now = List.copyOf(listeners); }
        // Every listener whose type matches runs with no cancellation check, unlike NeoForge,
        // which skips listeners of a cancelled event unless they accept cancelled ones.
        for (Listener l : now) if (l.type().isInstance(event)) l.action().accept(event);
        return event;
    }
}
