/*
 * Routes app logging through android.util.Log with static methods for the verbose, debug, info,
 * warn and error levels, and every one of them is gated by the single shared isLogEnabled flag.
 * Object-array overloads join their elements into one message. The error overloads and the
 * single-String overloads append the caller's file, line and method, read from a fresh stack
 * trace, to TAG. The f methods log at error level and then throw a RuntimeException, but only
 * while logging is enabled.
 */
package org.linphone.mediastream;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class Log {
    /**
     * Debug mode flag. Set to false to disable LinPhone logs.
     */
    public static boolean isLogEnabled = false;

    /**
     * Prefix of every tag except in i(String, String); the caller-location variants append
     * directly after it with no separator, giving for example TAG + "[Main.java | 42 |
     * onCreate()]".
     */
    public static String TAG = "------  example   ";

    public static void d(Object[] msgs) {
        // Although a level is passed, isLoggable ignores it, so this and every other gate reduce
        // to the isLogEnabled flag.
        if (isLoggable(android.util.Log.DEBUG)){
        	android.util.Log.d(TAG, toString(msgs));
        }
    }

    public static void i(Object[] msgs) {
    	if (isLoggable(android.util.Log.INFO))
    		android.util.Log.i(TAG, toString(msgs));
    }

    public static void w(Object[] msgs) {
    	if (isLoggable(android.util.Log.WARN))
    		android.util.Log.w(TAG, toString(msgs));
    }

    public static void e(Object[] msgs) {
    	// The Exception is created inside e, so frame 0 is e itself and frame 1 is the method that
    	// called it; if e is reached through another wrapper, frame 1 names that wrapper instead.
    	StackTraceElement[] stackTrace = new Exception().getStackTrace();
    	StackTraceElement trace = stackTrace[1];
    	
    	StringBuffer strbuf = new StringBuffer("");
    	strbuf.append("[");
    	strbuf.append(trace.getFileName());
    	strbuf.append(" | ");
    	strbuf.append(trace.getLineNumber());
    	strbuf.append(" | ");
    	strbuf.append(trace.getMethodName());
    	strbuf.append("()");
    	strbuf.append("]");
    	
    	// The caller string above is built before this check, so it is computed even while logging
    	// is disabled.
    	if (isLoggable(android.util.Log.ERROR))
    		android.util.Log.e(TAG + strbuf.toString(), toString(msgs));
    }

    public static void f(Object[] msgs) {
    		// With logging disabled, f returns normally without throwing, so a caller cannot count
    		// on f to stop execution.
    		if (isLoggable(android.util.Log.ERROR)) {
    			android.util.Log.e(TAG, toString(msgs));
    			// The exception message repeats the joined log text, for example {"bad id ", 7}
    			// gives "Fatal error : bad id 7".
    			throw new RuntimeException("Fatal error : " + toString(msgs));
    		}
    }

    
    public static void d(Throwable t, Object[] msgs) {
    	if (isLoggable(android.util.Log.DEBUG)) 
    		android.util.Log.d(TAG, toString(msgs), t);
    }

    public static void i(Throwable t, Object[] msgs) {
    	if (isLoggable(android.util.Log.INFO)) 
    		android.util.Log.i(TAG, toString(msgs), t);
    }

    public static void w(Throwable t, Object[] msgs) {
    	if (isLoggable(android.util.Log.WARN))  
    		android.util.Log.w(TAG, toString(msgs), t);
    }
    
    public static void e(Throwable t, Object[] msgs) {
    	StackTraceElement[] stackTrace = new Exception().getStackTrace();
    	StackTraceElement trace = stackTrace[1];
    	
    	StringBuffer strbuf = new StringBuffer("");
    	strbuf.append("[");
    	strbuf.append(trace.getFileName());
    	strbuf.append(" | ");
    	strbuf.append(trace.getLineNumber());
    	strbuf.append(" | ");
    	strbuf.append(trace.getMethodName());
    	strbuf.append("()");
    	strbuf.append("]");
    	
    	
    	if (isLoggable(android.util.Log.ERROR))
    		android.util.Log.e(TAG + strbuf.toString(), toString(msgs), t);
    }
    
    /**
     * Unlike the array overload, msg is logged as given, with no joining step.
     */
    public static void e(Throwable t, String msg) {
    	StackTraceElement[] stackTrace = new Exception().getStackTrace();
    	StackTraceElement trace = stackTrace[1];
    	
    	StringBuffer strbuf = new StringBuffer("");
    	strbuf.append("[");
    	strbuf.append(trace.getFileName());
    	strbuf.append(" | ");
    	strbuf.append(trace.getLineNumber());
    	strbuf.append(" | ");
    	strbuf.append(trace.getMethodName());
    	strbuf.append("()");
    	strbuf.append("]");
    	
    	if (isLoggable(android.util.Log.ERROR))
    		android.util.Log.e(TAG + strbuf.toString(), msg, t);
    }

    public static void f(Throwable t, Object[] msgs) {
    		if (isLoggable(android.util.Log.ERROR)) {
    			android.util.Log.e(TAG, toString(msgs), t);
    			// The original Throwable becomes the cause, so its stack trace stays attached to
    			// the thrown exception.
    			throw new RuntimeException("Fatal error : " + toString(msgs), t);
    		}
    }    

    /**
     * Uses the caller's tag as given, without the TAG prefix or caller location.
     */
    public static void i(String tag, String msg){
    	if (isLogEnabled)
    		android.util.Log.i(tag, msg); 
    }    

    private static boolean isLoggable(int level) {
        // Every level maps to the same answer, so all logging turns on or off together.
        return isLogEnabled;
    }

    /**
     * Appends elements with no separator, so {"x=", 3} becomes "x=3"; null elements print as
     * "null", an empty array gives "", and a null array makes the for-each throw
     * NullPointerException.
     */
    private static String toString(Object[] msgs) {

        StringBuilder bu = new StringBuilder();
        for (Object o : msgs) {
            bu.append(o);
        }
        return bu.toString();
    }

    
    
    /**
     * Returns the same bracketed location that the error methods add to the tag, here for the
     * method that called getFileLineMethod.
     */
    public static String getFileLineMethod() {
	    StackTraceElement[] stackTrace = new Exception().getStackTrace();
	    StackTraceElement trace = stackTrace[1];
	    
	    StringBuffer strbuf = new StringBuffer("");
	    strbuf.append("[");
	    strbuf.append(trace.getFileName());
	    strbuf.append(" | ");
	    strbuf.append(trace.getLineNumber());
	    strbuf.append(" | ");
	    strbuf.append(trace.getMethodName());
	    strbuf.append("()");
	    strbuf.append("]");
	    
	    return strbuf.toString();
    }

    
    
    /**
     * Frame 1 is the caller, so this returns that caller's source file name, which may be null
     * when the runtime has no debug info.
     */
    public static String _FILE_() {
	    StackTraceElement[] stackTrace = new Exception().getStackTrace();
	    StackTraceElement trace = stackTrace[1];
    	
	    return trace.getFileName();
    }

    public static String _FUNC_() {
    	
	    StackTraceElement[] stackTrace = new Exception().getStackTrace();

	    StackTraceElement trace = stackTrace[1];
    	
	    return trace.getMethodName();
    }

    /**
     * The line number can be negative when it is unavailable in the stack frame.
     */
    public static int _LINE_() {
	    StackTraceElement[] stackTrace = new Exception().getStackTrace();
	    StackTraceElement trace = stackTrace[1];
    	
	    return trace.getLineNumber();
    }
    
    
    public static String _TIME_() {

    	// Millisecond precision, formatted in the default locale and time zone.
    	String formatStr = "yyyy-MM-dd HH:mm:ss.SSS";
		Date date = new Date();
		// A new SimpleDateFormat is built on each call, so no formatter instance is shared between
		// threads.
		SimpleDateFormat format = new SimpleDateFormat(formatStr);
		return format.format(date);
    }

    /** The tag of these carries the caller's file, line and method. */
    public static void v(String msgs) {

    	// The flag is checked first, so no stack trace is built while logging is disabled.
    	if (isLogEnabled) {
	    	StackTraceElement[] stackTrace = new Exception().getStackTrace();
	    	StackTraceElement trace = stackTrace[1];
	    	
	    	StringBuffer strbuf = new StringBuffer("");
	    	strbuf.append("[");
	    	strbuf.append(trace.getFileName());
	    	strbuf.append(" | ");
	    	strbuf.append(trace.getLineNumber());
	    	strbuf.append(" | ");
	    	strbuf.append(trace.getMethodName());
	    	strbuf.append("()");
	    	strbuf.append("]");
	    	
	    	// The verbose level is used, so the device's log filter may still hide this line.
	    	android.util.Log.v(TAG + strbuf.toString(), msgs);
    	}
    }

    public static void d(String msgs) {

    	if (isLogEnabled) {
	    	StackTraceElement[] stackTrace = new Exception().getStackTrace();
	    	StackTraceElement trace = stackTrace[1];
	    	
	    	StringBuffer strbuf = new StringBuffer("");
	    	strbuf.append("[");
	    	strbuf.append(trace.getFileName());
	    	strbuf.append(" | ");
	    	strbuf.append(trace.getLineNumber());
	    	strbuf.append(" | ");
	    	strbuf.append(trace.getMethodName());
	    	strbuf.append("()");
	    	strbuf.append("]");
	    	
	    	android.util.Log.d(TAG + strbuf.toString(), msgs);
    	}
    }

    public static void i(String msgs) {

    	if (isLogEnabled) {
	    	StackTraceElement[] stackTrace = new Exception().getStackTrace();
	    	StackTraceElement trace = stackTrace[1];
	    	
	    	StringBuffer strbuf = new StringBuffer("");
	    	strbuf.append("[");
	    	strbuf.append(trace.getFileName());
	    	strbuf.append(" | ");
	    	strbuf.append(trace.getLineNumber());
	    	strbuf.append(" | ");
	    	strbuf.append(trace.getMethodName());
	    	strbuf.append("()");
	    	strbuf.append("]");
	    	
	    	android.util.Log.i(TAG + strbuf.toString(), msgs);
    	}
    }

    public static void w(String msgs) {

    	if (isLogEnabled) {
	    	StackTraceElement[] stackTrace = new Exception().getStackTrace();
	    	StackTraceElement trace = stackTrace[1];
	    	
	    	StringBuffer strbuf = new StringBuffer("");
	    	strbuf.append("[");
	    	strbuf.append(trace.getFileName());
	    	strbuf.append(" | ");
	    	strbuf.append(trace.getLineNumber());
	    	strbuf.append(" | ");
	    	strbuf.append(trace.getMethodName());
	    	strbuf.append("()");
	    	strbuf.append("]");
	    	
	    	android.util.Log.w(TAG + strbuf.toString(), msgs);
    	}
    }

    public static void e(String msgs) {

    	// Unlike e(Object[]), the caller location is built only after the flag check passes.
    	if (isLogEnabled) {
	    	StackTraceElement[] stackTrace = new Exception().getStackTrace();
	    	StackTraceElement trace = stackTrace[1];
	    	
	    	StringBuffer strbuf = new StringBuffer("");
	    	strbuf.append("[");
	    	strbuf.append(trace.getFileName());
	    	strbuf.append(" | ");
	    	strbuf.append(trace.getLineNumber());
	    	strbuf.append(" | ");
	    	strbuf.append(trace.getMethodName());
	    	strbuf.append("()");
	    	strbuf.append("]");
	    	
	    	android.util.Log.e(TAG + strbuf.toString(), msgs);
    	}
    }
}
