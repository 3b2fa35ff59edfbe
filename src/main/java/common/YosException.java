/*
 * Checked exception whose message ApiServlet returns as the error msg.
 */
package common;

/**
 * 框架抛出的异常,getMessage()返回给调用方
 */
public class YosException extends Exception {
    public YosException(String message) {
        super(message);
    }
}
