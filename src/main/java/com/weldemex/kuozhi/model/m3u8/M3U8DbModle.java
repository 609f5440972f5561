/*
 * Plain data holder mirroring one table row; its fields are set and read directly, with no checks.
 */
package com.weldemex.kuozhi.model.m3u8;

/**
 * A row of the download table: one lesson's video downloaded by one user from one school.
 */
public class M3U8DbModle {
    public int id;
    public int lessonId;
    public int userId;
    public String host;
    public int totalNum;
    public int downloadNum;
    /** 1 once every segment is stored. */
    public int finished;
}
