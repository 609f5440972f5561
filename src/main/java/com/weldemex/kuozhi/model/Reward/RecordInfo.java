/*
 * One account record. AccountRecordAdapter reads its type to pick sign and colour, and hides the
 * avatar when userinfo is null.
 */
package com.weldemex.kuozhi.model.Reward;

import com.weldemex.kuozhi.model.User;

public class RecordInfo {
    public String amount;
    public String cashType;
    public String createdTime;
    public String name;
    public String type;
    public User userinfo;
}
