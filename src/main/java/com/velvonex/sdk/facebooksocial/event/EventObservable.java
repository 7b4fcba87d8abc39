/*
 * A single shared hub passes event messages to a list of observers, and the default EventObserver
 * is put in that list when the hub is built. The first getInstance() call creates the hub, and
 * deleteObservers() lets the next call create it again. Callers add or remove observers and then
 * call notifyObservers. Each observer's update receives the hub and the message.
 */
package com.velvonex.sdk.facebooksocial.event;

import com.velvonex.sdk.iapi.common.IObservable;
import com.velvonex.sdk.iapi.common.IObserver;
import com.velvonex.sdk.observer.EventMessage;

import java.util.ArrayList;
import java.util.List;

public class EventObservable implements IObservable {

    /**
     * The list is static but is replaced by each constructor run, so it always belongs to the
     * current instance.
     */
    private static List<IObserver> mObservers;
    private static EventObservable instance;

    private EventObservable() {
        mObservers = new ArrayList<>();
        mObservers.add(new EventObserver());
    }

    public static EventObservable getInstance() {
        if (instance == null) {
            instance = new EventObservable();
        }
        return instance;
    }

    @Override
    public void addObserver(IObserver iObserver) {
        // Null observers are rejected up front, and an observer that is already registered is not
        // added a second time.
        if (iObserver == null) {
            throw new NullPointerException("observer == null");
        }
        synchronized (this) {
            if (!mObservers.contains(iObserver)) {
                mObservers.add(iObserver);
            }
        }
    }

    @Override
    public void deleteObserver(IObserver iObserver) {
        mObservers.remove(iObserver);
    }

    @Override
    public void deleteObservers() {
        mObservers.clear();
        // The list is emptied, not dropped, so an instance obtained before still works.
        // Clearing the instance makes the next getInstance() build a fresh list that again holds
        // only the default EventObserver.
        instance = null;
    }

    @Override
    public void notifyObservers() {
        notifyObservers(null);
    }

    @Override
    public void notifyObservers(EventMessage eventMessage) {
        // The list is copied under the lock and the observers are called on the copy after the
        // lock is released, so an update() may add or remove observers without disturbing this
        // loop.
        IObserver[] observers;
        synchronized (this) {
            observers = new IObserver[mObservers.size()];
            mObservers.toArray(observers);
        }

        if (observers != null) {
            for (IObserver observer : observers) {
                observer.update(this, eventMessage);
            }
        }
    }
}
