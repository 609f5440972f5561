/*
 * Holds one entry of Course.teachers.
 */
package com.weldemex.kuozhi.model;

import java.io.Serializable;

/**
 * Serializable because a course's teachers travel in a Bundle.
 */
public class Teacher implements Serializable {
    public int id;
    public String nickname;
}
