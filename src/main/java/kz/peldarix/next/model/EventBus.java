package kz.peldarix.next.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every event to all listeners. Events come from the FIX thread as well as from the FX thread;
 * a listener may remove itself (or others) while an event is being fired.
 */
public class EventBus {

    public interface Listener {
        void onEvent(String eventName, Object data);
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void fireOnEvent(String eventName, Object data) {
        for (Listener listener : listeners) {
            listener.onEvent(eventName, data);
        }
    }
}
