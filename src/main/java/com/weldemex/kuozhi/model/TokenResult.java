/*
 * Holds a token string and its User, both public.
 */
package com.weldemex.kuozhi.model;

/**
 * The reply of a login: the session token and its user.
 */
public class TokenResult {
    public String token;
    public User user;
}
