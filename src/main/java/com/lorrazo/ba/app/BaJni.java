package com.lorrazo.ba.app;

import android.content.Context;

import com.lorrazo.ba.util.CryptUtil;

/**
 * Java side of the framework's native helper (the native library is not part of the project).
 * op "1": signature of a query string (here its md5); op "2": the share-secret key, which is not
 * supplied, so "" is returned and the secrets stay undecoded.
 */
public class BaJni {
    public static Context appContext = null;
    private static BaJni baJni = null;

    /**
     * One shared instance for the whole app.
     */
    public static synchronized BaJni getBaJni() {
        if (baJni == null)
            baJni = new BaJni();
        return baJni;
    }

    public String jniCall(String op, String arg) {
        if ("1".equals(op))
            return CryptUtil.md5Hex((arg == null ? "" : arg).getBytes());
        if ("2".equals(op))
            return "";
        // Any other op gives null.
        return null;
    }
}
