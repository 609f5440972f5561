/*
 * One review with its course and classroom ids kept as Strings, a double rating and its authoring
 * User.
 */
package com.weldemex.kuozhi.model;

public class Review {
    public int id;
    public String courseId;
    public String classroomId;
    public String title;
    public String content;
    public double rating;
    public String createdTime;
    public User user;
}
