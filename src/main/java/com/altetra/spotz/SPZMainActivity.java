/*
 * Single activity that hosts every screen in one container: the intro map fragment sits at the
 * base, and other fragments are added over it and tracked in a stack. Its static helpers reach the
 * live activity through a static instance field that is set in onCreate, so they must not be
 * called before that. Back presses pop the stack, a successful login rebuilds the intro, and
 * activity results go first to the Facebook login and otherwise to the last registered result
 * fragment.
 */
package com.altetra.spotz;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.parse.ParseFacebookUtils;
import com.parse.ui.ParseLoginFragment;
import com.parse.ui.ParseOnLoadingListener;
import com.parse.ui.ParseOnLoginSuccessListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SPZMainActivity extends AppCompatActivity
    implements ParseLoginFragment.ParseLoginFragmentListener
                , ParseOnLoadingListener
                , ParseOnLoginSuccessListener {

    /**
     * Base fragment, treated as the top fragment when the stack is empty.
     */
    private SpotMapFragment introFragment;
    /**
     * Fragments pushed over the intro, oldest first; the last entry is the visible top.
     */
    private ArrayList<Fragment> fragmentStack = new ArrayList<Fragment>();
    /**
     * Most recently created activity; the static helpers other than isTopFragment dereference it
     * without a null check.
     */
    private static SPZMainActivity instance = null;
    /**
     * Weak, so a result fragment that has been dropped can be garbage collected; get() then
     * returns null and results are ignored.
     */
    private WeakReference<ActivityResultFragment> resultFragment = new WeakReference<ActivityResultFragment>(null);

    /**
     * Pushes before recording, so the fragment is already on the stack when its result arrives.
     */
    static public void showResultFragment(ActivityResultFragment frag, String title) {
        instance.pushFragment(frag, title);
        instance.resultFragment = new WeakReference<ActivityResultFragment>(frag);
    }

    static public void setSaveToGallery(boolean b) {
        instance.getSharedPreferences("spz", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("SaveToGallery", b)
                .apply();
    }

    static public boolean isSaveToGallery() {
        // Defaults to true when the preference has never been written.
        return instance.getSharedPreferences("spz", Context.MODE_PRIVATE).getBoolean("SaveToGallery", true);
    }

    /**
     * With stack [A, B], only B is top; with an empty stack, only introFragment is top; and with
     * no activity, nothing is.
     */
    static public boolean isTopFragment(Fragment f) {
        if (instance == null)
            return false;
        else if (instance.fragmentStack.size() == 0)
            return (f == instance.introFragment);
        else
            return (instance.fragmentStack.get(instance.fragmentStack.size() - 1) == f);
    }

    static public void showFragment(Fragment frag, String title) {
        instance.pushFragment(frag, title);
    }

    private void showIntro() {
        // Clears the stack before the new intro is created, so isTopFragment and back handling see
        // only the intro.
        fragmentStack.clear();
        setContentView(R.layout.fragment_spzintro);
        initIntroFragment();
    }

    private void initIntroFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        introFragment = new SpotMapFragment();
        introFragment.setRetainInstance(true);
        ft.replace(R.id.intro_container, introFragment);
        ft.replace(R.id.intro_container, introFragment, "map_frag");
        ft.commit();
    }

    @Override
    /**
     * ParseOnLoadingListener interface
     */
    public void onLoadingStart(boolean isCancelable) {
        // not yet used
    }

    @Override
    /**
     * ParseOnLoadingListener interface
     */
    public void onLoadingFinish() {
        // not yet used
    }

    @Override
    /**
     * ParseLoginFragmentListener interface
     */
    public void onLoginHelpClicked() {
        // not yet used
    }

    @Override
    /**
     * ParseOnLoginSuccessListener interface
     */
    public void onLoginSuccess() {
        showIntro();
    }

    @Override
    /**
     * ParseLoginFragmentListener interface
     */
    public void onSignUpClicked(String username, String password) {
        // not yet used
    }

    public void pushFragment(Fragment f, String title) {
        // Retained so the fragment survives activity recreation.
        f.setRetainInstance(true);
        fragmentStack.add(f);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(
                R.anim.navpush_enter,
                R.anim.navpush_exit,
                R.anim.navpush_enter_pop,
                R.anim.navpush_exit_pop);
        // add rather than replace keeps the earlier fragments underneath, so onBackPressed only
        // needs to remove the top one.
        ft.add(R.id.intro_container, f);
        ft.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Show the intro screen once Facebook has handled the result
        if (ParseFacebookUtils.onActivityResult(requestCode, resultCode, data)) {
            showIntro();
        } else {
            // May be null if no result fragment was shown or if it has been collected.
            ActivityResultListener arl = resultFragment.get();
            if (arl != null)
                arl.handleActivityResult(requestCode, resultCode, data);

        }
    }

    @Override
    public void onBackPressed() {
        // With two pushed fragments, the second is removed and the first shows again; with none,
        // the system default back action runs.
        int numFrags = fragmentStack.size();

        if (numFrags > 0) {
            Fragment f = fragmentStack.remove(numFrags - 1);
            getSupportFragmentManager().beginTransaction().remove(f).commit();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_spzintro);
        initIntroFragment();

        // Set after the intro fragment is committed, so the static helpers point at this activity
        // from here on.
        instance = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
