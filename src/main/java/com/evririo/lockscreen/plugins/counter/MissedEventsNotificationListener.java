/*
 * Holds a counter-type notification count and calls a single registered callback whenever the
 * count is set or a listener is attached. Attaching a listener triggers an immediate call, and
 * setting a null listener stops calls. The callback always receives -1, not the count, which is
 * read through getCount().
 */
package com.evririo.lockscreen.plugins.counter;

import com.evririo.lockscreen.IntCallback;
import com.evririo.lockscreen.plugins.INotification;

public class MissedEventsNotificationListener implements INotification
{
    private int mCount = 0;
    private IntCallback listener;

    @Override
    public int getCount()
    {
        return mCount;
    }

    @Override
    public NotificationType getNotificationType()
    {
        return NotificationType.COUNTER;
    }

    @Override
    public void setListener(final IntCallback listener)
    {
        this.listener = listener;
        notifyListener();
    }

    public void setCount(final int count)
    {
        mCount = count;
        notifyListener();
    }

    private void notifyListener()
    {
        if(listener != null)
        {
            listener.accept(-1);
        }
    }
}
