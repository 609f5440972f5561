/*
 * Serializable pair of one Classroom and the Member returned with it.
 */
package com.weldemex.kuozhi.model;

import java.io.Serializable;

public class ClassroomDetailsResult implements Serializable {
    public Classroom classroom;
    public Member member;
}
