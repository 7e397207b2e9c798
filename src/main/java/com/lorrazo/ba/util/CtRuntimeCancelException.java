/*
 * CtRuntimeException subtype, so a user cancel or command abort can be caught apart from ordinary
 * framework errors.
 */
package com.lorrazo.ba.util;

/**
 * 用户取消或命令中止（如 cmd://abort_if/ 的 "ABORT"），与一般错误区分处理
 */
public class CtRuntimeCancelException extends CtRuntimeException {
    public CtRuntimeCancelException() {
        super();
    }

    public CtRuntimeCancelException(String msg) {
        super(msg);
    }
}
