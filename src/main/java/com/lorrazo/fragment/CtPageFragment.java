package com.lorrazo.fragment;

/**
 * A fragment that fills a page of its activity (what CtFragmentActivity.getPageFragmentById returns).
 */
public class CtPageFragment extends CtFragment {
}
