/*
 * Plain data holder whose profile fields are read and set directly; nothing is validated here.
 */
package com.weldemex.kuozhi.model;

import java.io.Serializable;

/**
 * A school user. Serializable because Classroom holds one as headTeacher.
 */
public class User implements Serializable {
    public int id;
    public String nickname;
    public String smallAvatar;
    public String mediumAvatar;
    public String gender;
    public String signature;
    public String payPassword;
}
