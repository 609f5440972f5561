/*
 * Plain data class whose public fields are read and written directly.
 */
package com.weldemex.kuozhi.model;

public class Category {
    public int id;
    public String name;
}
