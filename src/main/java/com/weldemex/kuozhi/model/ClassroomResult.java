/*
 * One page of classrooms with its start offset, limit and overall total.
 */
package com.weldemex.kuozhi.model;

import java.util.ArrayList;

public class ClassroomResult {
    public ArrayList<Classroom> data;
    public int start;
    public int limit;
    public int total;
}
