package com.lorrazo.fragment;

import android.support.v4.app.Fragment;

/**
 * Base of the fragments a CtFragmentActivity adds, finds and removes.
 */
public class CtFragment extends Fragment {
}
