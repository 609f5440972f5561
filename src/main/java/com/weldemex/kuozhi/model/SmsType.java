/*
 * Wraps a single SmsRegistration under the field name sms_registration.
 */
package com.weldemex.kuozhi.model;

public class SmsType {
    public SmsRegistration sms_registration;
}
