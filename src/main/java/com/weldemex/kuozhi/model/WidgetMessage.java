/*
 * Built by MessageEngine for each delivery: the matched MessageType and the sender's Bundle.
 */
package com.weldemex.kuozhi.model;

import android.os.Bundle;

public class WidgetMessage {
    public MessageType type;
    public Bundle data;

    public WidgetMessage(MessageType type, Bundle data) {
        this.type = type;
        this.data = data;
    }
}
