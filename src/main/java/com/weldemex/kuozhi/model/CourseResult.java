/*
 * data holds the courses; start, limit and total are the paging numbers.
 */
package com.weldemex.kuozhi.model;

import java.util.ArrayList;

/**
 * One page of courses.
 */
public class CourseResult {
    public ArrayList<Course> data;
    public int start;
    public int limit;
    public int total;
}
