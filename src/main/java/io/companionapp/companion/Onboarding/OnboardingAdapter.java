/*
 * Feeds the onboarding pager: position i becomes a new OnboardingFragment whose argument is i + 1,
 * and the page count stays at size until setFragCount changes it.
 */
package io.companionapp.companion.Onboarding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class OnboardingAdapter extends FragmentStatePagerAdapter {

    /**
     * Six pages cover screens 1 to 6, ending at phone entry.
     */
    private int size = 6;


    public OnboardingAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        Fragment fragment = new OnboardingFragment();
        Bundle args = new Bundle();
        // Position 0 yields screen 1.
        args.putInt(OnboardingFragment.ARG_OBJECT, i + 1); // Our object is just an integer :-P
        fragment.setArguments(args);
        return fragment;
    }

    public void setFragCount(int size) {
        this.size = size;
    }

    @Override
    public int getCount() {
        return size;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "OBJECT " + (position + 1);
    }
}
