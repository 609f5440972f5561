/*
 * Serializable, so it can be put into a Bundle with putSerializable.
 */
package com.weldemex.kuozhi.model;

import java.io.Serializable;

/**
 * The user's membership of a course or classroom; null when the user has not joined.
 */
public class Member implements Serializable {
    public int id;
}
