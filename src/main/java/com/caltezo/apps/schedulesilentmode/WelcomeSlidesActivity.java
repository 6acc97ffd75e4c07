/*
 * Three-page welcome carousel. Opening it marks the first run as done in preferences, and the
 * slide fragments move the pager through the onNext and onPrevious callbacks. The back key is
 * ignored, so the slides can't be left that way.
 */
package com.caltezo.apps.schedulesilentmode;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.AppConstants;
import app.welcome.WelcomeSlideFragment;

public class WelcomeSlidesActivity extends AppBaseActivity implements WelcomeSlideFragment.OnFragmentInteractionListener {
    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_slides);
        // Written as soon as the activity is created, before any slide is seen.
        prefs.putString(context, AppConstants.firstRunKey, "false");

        viewPager = findViewById(R.id.vpSlides);
        viewPager.setAdapter(new SlidesAdapter(getSupportFragmentManager()));
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onNext() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    @Override
    public void onPrevious() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
    }

    public class SlidesAdapter extends FragmentPagerAdapter {
        public SlidesAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // The pager asks getItem only for positions 0 to 2, and FragmentPagerAdapter calls it
            // only when no fragment exists yet for that position.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0, 1 and 2 map to the slide arguments 1, 2 and 4; the second argument is
            // always empty.
            switch (position) {
                case 0:
                    return WelcomeSlideFragment.newInstance("1", "");
                case 1:
                    return WelcomeSlideFragment.newInstance("2", "");
                case 2:
                    return WelcomeSlideFragment.newInstance("4", "");
                case 3:
                    return WelcomeSlideFragment.newInstance("4", "");
            }
            return null;
        }
    }

}
