/*
 * Passed to runPluginWithFragment; the callers shown copy extras or argument values into the
 * bundle.
 */
package com.weldemex.kuozhi.core.listener;

import android.os.Bundle;

/** Fills the arguments of a plugin fragment. */
public interface PluginFragmentCallback {
    void setArguments(Bundle bundle);
}
