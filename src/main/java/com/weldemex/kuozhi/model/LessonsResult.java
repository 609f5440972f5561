/*
 * Looking up a lesson id that has no entry in learnStatuses yields null.
 */
package com.weldemex.kuozhi.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A course's lessons in order, and the user's learn status keyed by lesson id.
 */
public class LessonsResult {
    public ArrayList<LessonItem> lessons;
    public HashMap<Integer, LearnStatus> learnStatuses;
}
