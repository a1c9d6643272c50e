/*
 * Draws a row of page dots for a ViewPager and keeps it in step with the pager. setViewPager
 * registers the view as the pager's page-change listener and reads the current page. From then on,
 * onPageSelected records each new page and redraws, and all three pager callbacks are passed on to
 * the optional listener from setOnPageChangeListener. onMeasure sizes the height from the dot
 * radius, and onDraw centres one dot per adapter item, filling the current one. setCurrentItem
 * calls into the pager, so setViewPager must come first.
 */
package uk.co.calreno.passwordpig.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one circle per page of its ViewPager, the current page's filled, and follows the pager.
 */
public class CirclePageIndicator extends View implements PageIndicator
{
    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;

    public CirclePageIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The radius is 4 dp in pixels: at density 2 it is 8 px, which gives a stroke of 8/3 ≈
        // 2.67 px and, in onDraw, a centre-to-centre spacing of 24 px.
        mRadius = 4 * getResources().getDisplayMetrics().density;
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setColor(Color.DKGRAY);
        mPaintStroke.setStrokeWidth(mRadius / 3);
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(Color.DKGRAY);
    }

    @Override
    public void setViewPager(ViewPager view)
    {
        // Returning early on the same pager keeps this view from being added as its listener
        // twice.
        if (mViewPager == view)
            return;
        if (mViewPager != null)
            mViewPager.removeOnPageChangeListener(this);
        mViewPager = view;
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = mViewPager.getCurrentItem();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition)
    {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item)
    {
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void notifyDataSetChanged()
    {
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
    {
        mListener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        if (mListener != null)
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position)
    {
        mCurrentPage = position;
        invalidate();
        if (mListener != null)
            mListener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        if (mListener != null)
            mListener.onPageScrollStateChanged(state);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The height is two radii plus the vertical padding plus one pixel, then truncated: radius
        // 8 with no padding gives 17.
        int height = (int) (2 * mRadius + getPaddingTop() + getPaddingBottom() + 1);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Without a pager or an adapter there is no page count, so nothing is drawn.
        if (mViewPager == null || mViewPager.getAdapter() == null)
            return;

        int count = mViewPager.getAdapter().getCount();
        float spacing = 3 * mRadius;
        // Centres the row: 3 pages, spacing 24 and width 200 give (200 - 2·24)/2 = 76, so the dots
        // sit at 76, 100 and 124.
        float left = (getWidth() - (count - 1) * spacing) / 2f;
        float centreY = getHeight() / 2f;

        for (int i = 0; i < count; i++)
        {
            canvas.drawCircle(left + i * spacing, centreY, mRadius, i == mCurrentPage ? mPaintFill : mPaintStroke);
        }
    }
}
