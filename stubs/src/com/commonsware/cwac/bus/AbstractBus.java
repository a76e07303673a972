// Stand-in for CommonsWare cwac-bus AbstractBus: receivers registered under a filter get each sent
// message the filter matches, on the sending thread.
package com.commonsware.cwac.bus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractBus<M, F> {
    public interface Receiver<M> {
        void onReceive(M message);
    }

    private final Map<Receiver<M>, F> mReceivers = new LinkedHashMap<Receiver<M>, F>();

    protected abstract boolean matches(F filter, M message);

    public synchronized void register(F filter, Receiver<M> receiver, String tag) {
        mReceivers.put(receiver, filter);
    }

    public synchronized void unregister(Receiver<M> receiver) {
        mReceivers.remove(receiver);
    }

    public void send(M message) {
        final List<Receiver<M>> matched = new ArrayList<Receiver<M>>();
        synchronized (this) {
            for (Map.Entry<Receiver<M>, F> entry : mReceivers.entrySet()) {
                if (matches(entry.getValue(), message)) {
                    matched.add(entry.getKey());
                }
            }
        }
        for (Receiver<M> receiver : matched) {
            receiver.onReceive(message);
        }
    }
}
