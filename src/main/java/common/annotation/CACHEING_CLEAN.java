/*
 * Names, through cm entries, the classes and methods whose kept answers ApiServlet deletes after
 * this method runs.
 */
package common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口调用后清除所列方法的缓存
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CACHEING_CLEAN {
    cm[] cms();
}
