/*
 * Adds nothing to BaseListFragment and behaves exactly as its parent.
 */
package com.lorrazo.fragment.list;

public class PagedListFragment extends BaseListFragment {
}
