/*
 * Holds the level reply in private fields filled by name. Only the current experience, the current
 * level info and that level's grade have getters.
 */
package com.jt.iwala.data.model_new;

import com.jt.iwala.core.base.entity.BaseEntity;

/**
 * Level info reply: the user's experience, the grade reached (with the experience it starts at) and the next grade.
 */
public class NextLevelEntity extends BaseEntity {
    /**
     * A long, so large experience totals do not overflow.
     */
    private long current_experience;
    private LevelInfo current_level_info;
    private LevelInfo next_level_info;

    public long getCurrent_experience() {
        return current_experience;
    }

    public LevelInfo getCurrentLevelInfo() {
        return current_level_info;
    }

    public static class LevelInfo {
        private int grade;
        private long experience;

        public int getGrade() {
            return grade;
        }
    }
}
