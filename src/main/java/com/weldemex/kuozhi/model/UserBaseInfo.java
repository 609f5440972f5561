/*
 * Serializable user profile with an int id and nine String fields, such as signature, gender,
 * school and mobile, each null until assigned.
 */
package com.weldemex.kuozhi.model;

import java.io.Serializable;

public class UserBaseInfo implements Serializable {

    public int id;
    public String signature;
    public String truename;
    public String gender;
    public String school;

    public String classstr;
    public String mobile;
    public String qq;
    public String idcard;
    public String dateField1;
}
