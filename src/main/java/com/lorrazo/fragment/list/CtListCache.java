/*
 * Adds nothing to ListFragmentBase and behaves exactly as its parent.
 */
package com.lorrazo.fragment.list;

public class CtListCache extends ListFragmentBase {
}
