/*
 * Unchecked framework error; each constructor passes its message or cause straight to
 * RuntimeException.
 */
package com.lorrazo.ba.util;

/**
 * 框架运行时错误，消息直接显示给用户
 */
public class CtRuntimeException extends RuntimeException {
    public CtRuntimeException() {
        super();
    }

    public CtRuntimeException(String msg) {
        super(msg);
    }

    public CtRuntimeException(Throwable cause) {
        super(cause);
    }
}
