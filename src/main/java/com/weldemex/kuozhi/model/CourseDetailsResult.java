/*
 * Groups a course with the user's Member record and whether the user favorited it.
 */
package com.weldemex.kuozhi.model;

public class CourseDetailsResult {
    public Course course;
    public Member member;
    public boolean userFavorited;
}
