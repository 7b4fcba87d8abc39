package com.velvonex.sdk.observer;

/**
 * A message on the event buses: what is the event code, obj its data (a Context, or a map that
 * holds the "context").
 */
public class EventMessage {

    public int what;
    public Object obj;

    public EventMessage() {
    }

    public EventMessage(int what, Object obj) {
        this.what = what;
        this.obj = obj;
    }
}
