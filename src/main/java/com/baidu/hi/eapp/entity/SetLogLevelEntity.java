/*
 * Payload for a set-log-level command: a duration and an SLevel, where each SLevel pairs an sLevel
 * code with a cLevel value.
 */
package com.baidu.hi.eapp.entity;

/**
 * 设置日志输出级别
 */
public class SetLogLevelEntity extends CommandContentEntity {

    private int duration;
    private SLevel level;

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public SLevel getLevel() {
        return level;
    }

    public void setLevel(SLevel level) {
        this.level = level;
    }

    @Override
    public String toString() {
        return "SetLogLevelEntity [duration=" + duration + ", sLevel=" + level + "]";
    }

    public enum SLevel {
        S_INFO(0, 4),
        S_DEBUG(10, 2),
        S_LOG(20, 8),
        /**
         * S_ERROR and S_FATAL share cLevel 16, so getCLevel cannot tell them apart.
         */
        S_ERROR(30, 16),
        S_FATAL(40, 16);

        final int sLevel;
        final int cLevel;

        SLevel(int sLevel, int cLevel) {
            this.sLevel = sLevel;
            this.cLevel = cLevel;
        }

        int getSLevel() {
            return sLevel;
        }

        public int getCLevel() {
            return cLevel;
        }

        /**
         * Scans values for a matching sLevel; unmatched codes fall back to S_FATAL, e.g. 15 gives
         * S_FATAL with cLevel 16, while 20 gives S_LOG with cLevel 8.
         */
        public static SLevel parseBySLevel(int sLevel) {
            SLevel[] values = SLevel.values();
            for (SLevel value : values) {
                if (value.getSLevel() == sLevel) {
                    return value;
                }
            }
            return S_FATAL;
        }
    }
}
