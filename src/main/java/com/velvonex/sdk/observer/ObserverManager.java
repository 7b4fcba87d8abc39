package com.velvonex.sdk.observer;

import com.velvonex.sdk.iapi.common.IObservable;
import com.velvonex.sdk.iapi.common.IObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Bus of the game's lifecycle, login, pay and role events (Constants.EventCode). Every new instance
 * starts with the statistics, AppsFlyer and Facebook app-event observers registered.
 */
public class ObserverManager implements IObservable {

    private static List<IObserver> mObservers;
    private static ObserverManager instance;

    private ObserverManager() {
        mObservers = new ArrayList<>();
        mObservers.add(new VelvonexStatisticsObserver());
        mObservers.add(new AppsFlyerObserver());
        mObservers.add(new FacebookEventObserver());
    }

    public static ObserverManager getInstance() {
        if (instance == null) {
            instance = new ObserverManager();
        }
        return instance;
    }

    @Override
    public void addObserver(IObserver iObserver) {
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
        // The next getInstance() starts again with the three default observers.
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
            observers = new IObserver[mObservers.size()];
            mObservers.toArray(observers);
        }

        for (IObserver observer : observers) {
            observer.update(this, eventMessage);
        }
    }
}
