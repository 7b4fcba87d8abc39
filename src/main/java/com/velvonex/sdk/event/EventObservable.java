package com.velvonex.sdk.event;

import com.velvonex.sdk.iapi.common.IObservable;
import com.velvonex.sdk.iapi.common.IObserver;
import com.velvonex.sdk.iapi.common.WebViewCallInterface;
import com.velvonex.sdk.observer.EventMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide hub of the account and pay tracking events. Every new instance starts with
 * AccountEventObserver and PayEventObserver registered, and further observers are added beside
 * them; a message reaches the observers of its kind (pay or account).
 */
public class EventObservable implements IObservable {

    private static List<IObserver> mObservers;
    private static EventObservable instance;

    private EventObservable() {
        mObservers = new ArrayList<>();
        mObservers.add(new AccountEventObserver());
        mObservers.add(new PayEventObserver());
    }

    public static EventObservable getInstance() {
        if (instance == null) {
            instance = new EventObservable();
        }
        return instance;
    }

    @Override
    public void addObserver(IObserver iObserver) {
        if (iObserver == null) {
            throw new NullPointerException("observer == null");
        }
        synchronized (this) {
            // Adding an observer that is already registered does nothing, so it is never notified
            // twice.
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
        // only the default observers.
        instance = null;
    }

    @Override
    public void notifyObservers() {
        notifyObservers(null);
    }

    @Override
    public void notifyObservers(EventMessage eventMessage) {
        IObserver[] observers;
        synchronized (this) {
            // The observers are copied under the lock, so an observer added or removed during
            // update() only takes part from the next notification.
            observers = new IObserver[mObservers.size()];
            mObservers.toArray(observers);
        }

        // Pay codes (from the pay pages, WebViewCallInterface) overlap account codes 1 to 12, so
        // pay messages go to PayEventObserver alone and account messages to the others.
        boolean pay = eventMessage != null && eventMessage.obj instanceof WebViewCallInterface;
        for (IObserver observer : observers) {
            if (pay == observer instanceof PayEventObserver) {
                observer.update(this, eventMessage);
            }
        }
    }
}
