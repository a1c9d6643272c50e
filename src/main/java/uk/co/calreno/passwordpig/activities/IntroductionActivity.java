/*
 * Shows a full-screen, three-page swipeable introduction: a ViewPager fed by the inner adapter
 * builds one IntroFragment per page, and a circle indicator is bound to the same pager.
 */
package uk.co.calreno.passwordpig.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import uk.co.calreno.passwordpig.R;
import uk.co.calreno.passwordpig.fragments.IntroFragment;
import uk.co.calreno.passwordpig.lib.CirclePageIndicator;

public class IntroductionActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_introduction);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        final ViewPager viewPager = (ViewPager)findViewById(R.id.pager);
        // The v13 FragmentPagerAdapter works with framework fragments, so it takes
        // getFragmentManager() rather than a support fragment manager.
        viewPager.setAdapter(new CardAdapter(getFragmentManager()));
        viewPager.setCurrentItem(0);

        CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
    }

    public class CardAdapter extends FragmentPagerAdapter
    {
        public CardAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            Fragment fragement = null;

            // Position 0, and any value other than 1 or 2, falls through to the default branch and
            // gets page "one"; position 5 would also give "one", though getCount limits the pager
            // to positions 0, 1 and 2.
            switch(position)
            {
                default :
                    fragement = IntroFragment.newInstance("one");
                    break;

                case 1 :
                    fragement = IntroFragment.newInstance("two");
                    break;

                case 2 :
                    fragement = IntroFragment.newInstance("three");
                    break;
            }

            return fragement;
        }

        @Override
        public int getCount()
        {
             // Fixed at three, matching the two explicit cases plus the default.
             return 3;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return null;
        }
    }
}
