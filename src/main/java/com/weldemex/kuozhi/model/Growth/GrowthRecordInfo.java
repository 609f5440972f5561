/*
 * One growth event with its message, creation time, integer score, target name and target type.
 */
package com.weldemex.kuozhi.model.Growth;

public class GrowthRecordInfo {
    public String message;
    public String createdTime;
    public int score;
    public String targetName;
    public String targetType;

    /**
     * The debug text covers only the message, time and score, so targetName and targetType do not
     * appear in it.
     */
    @Override
    public String toString() {
        return "GrowthRecordInfo{" +
                "message='" + message + '\'' +
                ",createdTime='" + createdTime + '\'' +
                ",score=" + score +
                '}';
    }
}
