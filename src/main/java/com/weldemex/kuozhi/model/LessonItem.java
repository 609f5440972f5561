/*
 * Holds one lesson-list row; LessonActivity reads it as LessonItem<String>, where content is text
 * loaded into a web view as HTML.
 */
package com.weldemex.kuozhi.model;

import java.util.Locale;

/**
 * A row of a course's lesson list (a chapter or a lesson); content's type depends on the lesson type.
 */
public class LessonItem<T> {
    public int id;
    public int courseId;
    public String title;
    public String type;
    public String itemType;
    public String status;
    public int free;
    public String mediaSource;
    public String mediaUri;
    public T content;
    public String length;
    public String summary;
    public UploadFile uploadFile;

    public static class UploadFile {
        public String storage;
    }

    public enum ItemType {
        CHAPTER, LESSON, EMPTY;

        public static ItemType cover(String name) {
            try {
                // An unknown or null item type yields EMPTY instead of throwing; Locale.US keeps
                // "chapter" mapping to CHAPTER whatever the device locale.
                return valueOf(name.toUpperCase(Locale.US));
            } catch (Exception e) {
                return EMPTY;
            }
        }
    }
}
