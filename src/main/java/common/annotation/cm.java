/*
 * One class and the names of its methods whose kept answers are cleaned.
 */
package common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 需清除缓存的类及其方法
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface cm {
    String[] method();

    Class<?> clazz();
}
