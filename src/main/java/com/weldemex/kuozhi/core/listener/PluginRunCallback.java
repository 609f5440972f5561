/*
 * The implementer writes its values into startIntent before the plugin activity is started.
 */
package com.weldemex.kuozhi.core.listener;

import android.content.Intent;

/** Fills the intent that starts a plugin activity. */
public interface PluginRunCallback {
    void setIntentDate(Intent startIntent);
}
