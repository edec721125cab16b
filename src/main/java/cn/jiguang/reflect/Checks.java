package cn.jiguang.reflect;

import org.apache.commons.lang3.Validate;

final class Checks {
    // IllegalArgumentException with the formatted message when the condition fails
    static void require(boolean condition, String message, Object... values) {
        Validate.isTrue(condition, message, values);
    }
}
