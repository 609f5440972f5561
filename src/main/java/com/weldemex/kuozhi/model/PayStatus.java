/*
 * Plain data holder for an order reply; message holds the server's text.
 */
package com.weldemex.kuozhi.model;

/**
 * The reply of an order: status "ok" when accepted, paid when the user joined at once,
 * else payUrl is the page that takes the payment.
 */
public class PayStatus {
    public String status;
    public String message;
    public boolean paid;
    public String payUrl;
}
