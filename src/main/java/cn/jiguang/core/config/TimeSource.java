package cn.jiguang.core.config;

// Seed of the version-1 packet key: the current time in milliseconds
public final class TimeSource {
    public static long getSeed() {
        return System.currentTimeMillis();
    }
}
