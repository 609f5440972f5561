/*
 * Delivers each send to every registered callback whose own MessageType list matches, wrapping the
 * sender's Bundle and the matched type in a WidgetMessage.
 */
package com.weldemex.kuozhi.core;

import android.os.Bundle;

import com.weldemex.kuozhi.model.MessageType;
import com.weldemex.kuozhi.model.WidgetMessage;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers messages between screens: a message goes to every registered source that lists its
 * code with the target's simple class name (or, for a named message, lists that name).
 */
public class MessageEngine {

    public interface MessageCallback {
        void invoke(WidgetMessage message);

        MessageType[] getMsgTypes();
    }

    private final CopyOnWriteArrayList<MessageCallback> mSources = new CopyOnWriteArrayList<MessageCallback>();

    public void registMsgSource(MessageCallback source) {
        // A source added twice is stored once, so it never receives the same send twice.
        mSources.addIfAbsent(source);
    }

    public void unRegistMsgSource(MessageCallback source) {
        mSources.remove(source);
    }

    public void sendMsgToTarget(int code, Bundle data, Class target) {
        deliver(code, target.getSimpleName(), data);
    }

    public void sendMessage(String name, Bundle data) {
        deliver(null, name, data);
    }

    /** code null matches any code. */
    private void deliver(Integer code, String source, Bundle data) {
        // CopyOnWriteArrayList iterates over a snapshot, so a callback may register or unregister
        // sources while this loop runs; the change applies from the next send.
        for (MessageCallback callback : mSources) {
            MessageType[] types = callback.getMsgTypes();
            if (types == null) {
                continue;
            }
            for (MessageType type : types) {
                // For example, sendMessage("x", d) matches a type (5, "x") whatever its code,
                // while sendMsgToTarget(3, d, Foo.class) matches only (3, "Foo").
                if ((code == null || type.code == code) && source.equals(type.source)) {
                    callback.invoke(new WidgetMessage(type, data));
                    // Only the first matching type is delivered, so one callback gets at most one
                    // message per send.
                    break;
                }
            }
        }
    }
}
