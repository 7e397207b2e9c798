package com.lorrazo.sq_common.util;

public class StatusBarHelper extends StatusBarUtil {
}
