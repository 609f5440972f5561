/*
 * Plain data holder for one course, including its teachers array and small, middle and large
 * picture fields, all set directly.
 */
package com.weldemex.kuozhi.model;

public class Course {
    public int id;
    public String title;
    public String about;
    public double price;
    public double rating;
    public String ratingNum;
    public int studentNum;
    public String type;
    public String showStudentNumType;
    public Teacher[] teachers;
    public String smallPicture;
    public String middlePicture;
    public String largePicture;
}
