/*
 * Serializable classroom record with course and student counts, a double rating with its count,
 * and picture paths. It also holds an array of Teacher entries and the head teacher, both as an id
 * and as a User.
 */
package com.weldemex.kuozhi.model;

import java.io.Serializable;

public class Classroom implements Serializable{
    public int id;
    public String title;
    public String status;
    public int headTeacherId;
    public int courseNum;
    public int studentNum;
    public double rating;
    public int ratingNum;
    public String smallPicture;
    public String largePicture;
    public String about;
    public Teacher[] teachers;
    public User headTeacher;
}
