/*
 * Adds nothing to CtFragment and behaves exactly as its parent.
 */
package com.lorrazo.fragment;

public class CtBaseFragment extends CtFragment {
}
