package com.velvonex.sdk.iapi.common;

import com.velvonex.sdk.observer.EventMessage;

public interface IObserver {

    /**
     * message is null when notifyObservers() is called without one.
     */
    void update(IObservable observable, EventMessage message);
}
