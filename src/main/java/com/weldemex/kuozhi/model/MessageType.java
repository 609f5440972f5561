/*
 * MessageEngine matches both fields for a targeted send; a named send ignores code and matches
 * source alone.
 */
package com.weldemex.kuozhi.model;

/**
 * A message code and the simple class name of the receiver it is meant for (or a message name).
 */
public class MessageType {
    public int code;
    public String source;

    public MessageType(int code, String source) {
        this.code = code;
        this.source = source;
    }
}
