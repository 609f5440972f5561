/*
 * A lesson's learn status as stored in LessonsResult, either finished or learning.
 */
package com.weldemex.kuozhi.model;

public enum LearnStatus {
    finished, learning
}
