/*
 * Same as com.lorrazo.fragment.list.ListFragmentBase, adding no members.
 */
package com.lorrazo.fragment.base;

public class ListFragmentBase extends com.lorrazo.fragment.list.ListFragmentBase {
}
