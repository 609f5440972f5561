/*
 * Receives each broadcast intent exactly as DownLoadStatusReceiver passes it.
 */
package com.weldemex.kuozhi.broadcast.callback;

import android.content.Intent;

public interface StatusCallback {
    void invoke(Intent intent);
}
