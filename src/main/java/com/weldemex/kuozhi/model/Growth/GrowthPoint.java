/*
 * Plain holder of three String growth fields and an int passmember value.
 */
package com.weldemex.kuozhi.model.Growth;

public class GrowthPoint {
    public String point;
    public String pointstagename;
    public String type;
    public int passmember;
}
