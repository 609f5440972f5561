/*
 * Plain data holder; params maps keys to values, such as the url for action "url".
 */
package com.weldemex.kuozhi.model;

import java.util.HashMap;

/**
 * A school notice; with action "url", params holds the "url" of the page to open.
 */
public class SchoolAnnouncement {
    public String info;
    public String action;
    public HashMap<String, String> params;
}
