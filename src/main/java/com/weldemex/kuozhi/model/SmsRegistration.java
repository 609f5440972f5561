/*
 * Plain holder of four String fields for an SMS registration, each null until assigned.
 */
package com.weldemex.kuozhi.model;

public class SmsRegistration {
    public String sms_last_time;
    public String tag;
    public String to;
    public String sms_code;
}
