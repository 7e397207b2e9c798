/*
 * Same as com.lorrazo.fragment.list.BaseItemAdapter, adding no members.
 */
package com.lorrazo.fragment.base;

public class BaseItemAdapter extends com.lorrazo.fragment.list.BaseItemAdapter {
}
