/*
 * Drives a first launch through Robolectric and follows it from MainActivity to LoginActivity to
 * IntroductionActivity, printing each screen on the way. It first checks that the bundled database
 * and images have been copied into the app's files directory. On the introduction it moves the
 * pager to its last page and draws the indicator onto a bitmap-backed canvas, so ShadowCanvas can
 * report which circle was filled. findVisible then finds the get-started button among the pager's
 * pages. Last, a fresh LoginActivity must start nothing, which shows the intro was recorded as
 * seen.
 */
package uk.co.calreno.passwordpig;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import java.io.File;

import uk.co.calreno.passwordpig.activities.IntroductionActivity;
import uk.co.calreno.passwordpig.activities.LoginActivity;
import uk.co.calreno.passwordpig.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start job: launching MainActivity as the launcher does. Also the README's start command,
 * which prints each screen reached.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest extends AppTestCase
{
    @Test
    public void firstLaunchCopiesDataAndShowsIntroOverLogin()
    {
        // setup() runs the whole create-start-resume lifecycle before get() returns, so the
        // copying done at start-up has finished by the time the files are checked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File files = main.getFilesDir();
        assertTrue(new File(files, "database.db").exists());
        assertTrue(new File(files, "images/amazon.png").exists());
        assertTrue(new File(files, "images/categorysocial.png").exists());

        LoginActivity login = (LoginActivity) follow(main);
        print(login);
        IntroductionActivity intro = (IntroductionActivity) follow(login);
        print(intro);

        ViewPager pager = (ViewPager) intro.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Index 2 is the last of the three pages; false skips the scroll animation, so the page
        // changes at once.
        pager.setCurrentItem(2, false);
        idle();
        // the indicator follows the pager: the third circle is the filled one
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 30, Bitmap.Config.ARGB_8888));
        // ShadowCanvas records each drawCircle call in drawing order, so getDrawnCircle(2) is the
        // third circle drawn and getDrawnCircle(0) the first.
        intro.findViewById(R.id.indicator).draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        assertEquals(Paint.Style.FILL, drawn.getDrawnCircle(2).paint.getStyle());
        assertEquals(Paint.Style.STROKE, drawn.getDrawnCircle(0).paint.getStyle());
        // findViewById would return the first view with this id whatever its visibility, so the
        // search also requires View.VISIBLE.
        View button = findVisible(pager, R.id.button_get_started);
        button.performClick();
        assertTrue(intro.isFinishing());

        // the intro is seen once: the next login screen opens none
        Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // getNextStartedActivity gives null when the activity started nothing, for example no
        // introduction.
        assertEquals(null, shadowOf(again).getNextStartedActivity());
    }

    /**
     * Searches depth first in child order and returns the first descendant that has the id and is
     * VISIBLE; root itself is never tested. A hidden match does not stop the search, and its own
     * children are still searched. Returns null when nothing qualifies.
     */
    static View findVisible(ViewGroup root, int id)
    {
        for (int i = 0; i < root.getChildCount(); i++)
        {
            View child = root.getChildAt(i);
            if (child.getId() == id && child.getVisibility() == View.VISIBLE)
                return child;
            if (child instanceof ViewGroup)
            {
                View found = findVisible((ViewGroup) child, id);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
