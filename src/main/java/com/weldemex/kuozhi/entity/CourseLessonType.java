/*
 * Maps a lesson's type string to an enum constant, and a constant back to a capitalized name.
 */
package com.weldemex.kuozhi.entity;

import java.util.Locale;

public enum CourseLessonType {
    VIDEO, AUDIO, DOCUMENT, PPT, FLASH, TEXT, TESTPAPER, LINK, CHAPTER, UNIT, EMPTY;

    /** The type named by a lesson's type string, EMPTY for an unknown one. */
    public static CourseLessonType value(String type) {
        // Any failure returns EMPTY, both an unknown name and a null string (toUpperCase throws);
        // Locale.US keeps the upper-casing the same on every device language.
        try {
            return valueOf(type.toUpperCase(Locale.US));
        } catch (Exception e) {
            return EMPTY;
        }
    }

    /** The name as a class-name prefix, e.g. "Video". */
    public StringBuilder getType() {
        String name = name();
        // VIDEO gives "Video" and TESTPAPER gives "Testpaper".
        return new StringBuilder(name.substring(0, 1)).append(name.substring(1).toLowerCase(Locale.US));
    }
}
