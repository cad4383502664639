/*
 * Forwards each Handler message to the subclass's onMessage along with the target, only while the
 * weakly held target is still reachable. Messages arriving after it is collected are dropped.
 */
package com.dalrovia.handler;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler
{
    private final WeakReference<T> reference;

    public WeakHandler(T t)
    {
        reference = new WeakReference<>(t);
    }

    @Override
    public final void handleMessage(Message msg)
    {
        T t = reference.get();
        if(t != null)
        {
            onMessage(t, msg);
        }
    }

    protected abstract void onMessage(T t, Message msg);
}
