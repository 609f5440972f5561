/*
 * Plain holder whose nested Error carries the name and message of a server error.
 */
package com.weldemex.kuozhi.model;

/**
 * The server's error reply: {"error":{"name":"...","message":"..."}}.
 */
public class ErrorResult {
    public Error error;

    public static class Error {
        public String name;
        public String message;
    }
}
