/*
 * Holds a raw SOAP response value of type R for subclasses that convert it to type T.
 */
package com.dalrovia.upnp.response;

public abstract class ResponseHolder<R, T> {
    protected R value;

    public ResponseHolder(R value) {
        this.value = value;
    }
}
