/*
 * Every broadcast it receives is forwarded unchanged to the callback given at construction. Which
 * broadcasts arrive depends on the filter it is registered with, such as M3U8DownService's status
 * action with its lessonId extra.
 */
package com.weldemex.kuozhi.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weldemex.kuozhi.broadcast.callback.StatusCallback;

/**
 * Passes each download status broadcast to its callback.
 */
public class DownLoadStatusReceiver extends BroadcastReceiver {

    private final StatusCallback mCallback;

    public DownLoadStatusReceiver(StatusCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mCallback.invoke(intent);
    }
}
