/*
 * Contract for a page indicator bound to a ViewPager, with an optional initial position. It
 * receives page events itself as an OnPageChangeListener and accepts another listener of the same
 * type through setOnPageChangeListener.
 */
package uk.co.calreno.passwordpig.lib;

import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;

public interface PageIndicator extends OnPageChangeListener {
    void setViewPager(ViewPager view);
    void setViewPager(ViewPager view, int initialPosition);
    void setCurrentItem(int item);
    void notifyDataSetChanged();
    void setOnPageChangeListener(OnPageChangeListener listener);
}
