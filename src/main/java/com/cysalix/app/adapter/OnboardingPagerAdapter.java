/*
 * Supplies the three onboarding pages in a fixed order, taking each fragment from its class's
 * getInstance; getCount pins the pager to those three positions.
 */
package com.cysalix.app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.cysalix.app.fragment.OnboardingFragment2;
import com.cysalix.app.fragment.OnboardingFragment3;
import com.cysalix.app.fragment.OnboardingFragmentLast;

public class OnboardingPagerAdapter extends FragmentPagerAdapter {

    public OnboardingPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        // Stays null for any index outside 0 to 2; getCount keeps the pager within that range.
        Fragment fragment = null;

        switch (i) {
            case 0:
                fragment = OnboardingFragment2.getInstance();
                break;
            case 1:
                fragment = OnboardingFragment3.getInstance();
                break;
            case 2:
                fragment = OnboardingFragmentLast.getInstance();
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return 3;
    }
}
