/*
 * Serializable certificate entry with an id, picture, title, description, an int isshowresult
 * value and its linked Testpaper.
 */
package com.weldemex.kuozhi.model;

import com.weldemex.kuozhi.model.Testpaper.Testpaper;

import java.io.Serializable;

public class Certificateitem implements Serializable {
    public int id;
    public String picture;
    public String title;
    public String description;
    public int isshowresult;
    public Testpaper testpaper;
}
