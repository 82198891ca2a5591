package app.common;

/**
 *  日志级别枚举
 *
 *  VERBOSE, DEBUG, INFO, WARN, ERROR, NON
 *
 *
 **/
public enum LogLevel {

    /**
     * 默认日志级别
     */
    DEFAULT(0),
    /**
     * Levels 2 to 6 rise with severity, and NON at 10 sits above all of them.
     */
    VERBOSE(2),
    DEBUG(3),
    INFO(4),
    WARN(5),
    ERROR(6),
    NON(10);

    private int level = 0;

    LogLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

}
