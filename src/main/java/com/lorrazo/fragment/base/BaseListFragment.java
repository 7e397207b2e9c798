/*
 * Same as com.lorrazo.fragment.list.BaseListFragment, adding no members.
 */
package com.lorrazo.fragment.base;

public class BaseListFragment extends com.lorrazo.fragment.list.BaseListFragment {
}
