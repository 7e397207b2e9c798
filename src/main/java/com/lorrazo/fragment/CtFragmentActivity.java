/*
 * A FragmentActivity base with typed lookups and single-call add, replace and remove of CtFragment
 * through the support fragment manager. Lookups return null when nothing matches or when the
 * fragment found is of another type. Saved state is stripped of its fragment entries, so fragments
 * are not restored when the activity is recreated.
 */
package com.lorrazo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class CtFragmentActivity extends FragmentActivity {

    public CtFragment getCtFragmentById(int id) {
        Fragment f = getSupportFragmentManager().findFragmentById(id);
        // A fragment of another class under the same id gives null, just as a missing one does.
        return (f instanceof CtFragment) ? (CtFragment)f : null;
    }

    public CtFragment getCtFragmentByTag(String tag) {
        Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
        return (f instanceof CtFragment) ? (CtFragment)f : null;
    }

    public CtPageFragment getPageFragmentById(int id) {
        Fragment f = getSupportFragmentManager().findFragmentById(id);
        return (f instanceof CtPageFragment) ? (CtPageFragment)f : null;
    }

    public void addFragment(int layoutId, CtFragment fragment, String tag) {
        FragmentManager fgMgr = getSupportFragmentManager();
        FragmentTransaction trans = fgMgr.beginTransaction();
        trans.add(layoutId,  fragment, tag);
        // commitAllowingStateLoss does not throw after state has been saved. A change made then is
        // simply not part of the saved state.
        trans.commitAllowingStateLoss();
    }

    public void replaceFragment(int layoutId, CtFragment fragment, String tag) {
        FragmentManager fgMgr = getSupportFragmentManager();
        FragmentTransaction trans = fgMgr.beginTransaction();
        trans.replace(layoutId,  fragment, tag);
        trans.commitAllowingStateLoss();
    }

    /**
     * Only a fragment currently held by this activity's manager is affected.
     */
    public void removeFragment(CtFragment fragment) {
        FragmentManager fgMgr = getSupportFragmentManager();
        FragmentTransaction trans = fgMgr.beginTransaction();
        trans.remove(fragment);
        trans.commitAllowingStateLoss();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This runs after super, so the entries written by the fragment manager exist and can be
        // removed.
        clearSavedFragments(outState);
    }

    /**
     * Subclasses may override this to keep the saved fragments. A null bundle is ignored.
     */
    protected void clearSavedFragments(Bundle outState) {
        if (outState!=null) {
            // Both the support-library key and the framework key are removed, so a recreated
            // activity starts without fragments and must add them again.
            outState.remove("android:support:fragments");
            outState.remove("android:fragments");
        }
    }
}
