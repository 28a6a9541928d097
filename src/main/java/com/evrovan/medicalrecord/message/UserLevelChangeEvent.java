/*
 * Reports a user level change; the class defines type codes LEVELNAME (0) and LEVELSCORE (1), and
 * the constructor stores type, name and score together.
 */
package com.evrovan.medicalrecord.message;

public class UserLevelChangeEvent {
    public static final int LEVELNAME = 0;
    public static final int LEVELSCORE = 1;
    private int type;
    private String levelName;
    private int score;

    public UserLevelChangeEvent(int type, String levelName, int score) {
        this.type = type;
        this.levelName = levelName;
        this.score = score;
    }

    public String getLevelName() {
        // A null name becomes an empty string, so callers can show it without a null check.
        return levelName == null ? "" : levelName;
    }

    public int getScore() {
        return score;
    }

    public int getType() {
        return type;
    }

}
