/*
 * Adds nothing to BaseItemAdapter and behaves exactly as its parent.
 */
package com.lorrazo.fragment.list;

public class CtListAdapter extends BaseItemAdapter {
}
