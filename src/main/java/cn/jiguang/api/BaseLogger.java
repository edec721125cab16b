package cn.jiguang.api;

// Base of the module loggers: each module names the tag its logs go under
public abstract class BaseLogger {
    public abstract String getCommonTag();
}
