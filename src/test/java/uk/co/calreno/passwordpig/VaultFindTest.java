/*
 * Robolectric tests that drive MainActivity through its toolbar search and the drawer's favourites
 * list, then check both the screen and the server's stored copy of the entry. search submits a
 * query through the toolbar's SearchView and follows the screen it starts. openFirst lays out the
 * resulting list, expects Amazon in the first row and clicks it. star taps the favourite menu item
 * and checks which star drawable the toolbar then shows. Each test signs up under its own
 * username, so serverItem reads only that account's items.
 */
package uk.co.calreno.passwordpig;

import android.app.Activity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.calreno.passwordpig.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Searching the list, and favourites. */
@RunWith(RobolectricTestRunner.class)
public class VaultFindTest extends VaultTestCase
{
    static Activity search(MainActivity main, String query)
    {
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        ((SearchView) item.getActionView()).setQuery(query, true);
        return open(main);
    }

    /** Opens the first entry of the search or favourites list. */
    static void openFirst(Activity activity)
    {
        ListView list = (ListView) activity.findViewById(R.id.list);
        // A list that was never measured and laid out has no child views, so getChildAt(0) would
        // be null; the fixed 500 by 2000 box leaves room for the first rows.
        list.measure(0, 0);
        list.layout(0, 0, 500, 2000);
        assertEquals("Amazon", text(list.getChildAt(0), R.id.title));
        shadowOf(list).performItemClick(0);
        idle();
    }

    /**
     * The icon argument is the drawable the star should show after the click, for example
     * icon_favourite_selected after starring and icon_favourite after unstarring.
     */
    static void star(Activity entry, int icon) throws Exception
    {
        shadowOf(entry).clickMenuItem(R.id.action_favourite);
        idle();
        MenuItem star = ((Toolbar) entry.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_favourite);
        assertEquals(icon, shadowOf(star.getIcon()).getCreatedFromResId());
    }

    @Test
    public void searchOpensMatchesAndStarToggles() throws Exception
    {
        MainActivity main = signUp("find_user");
        back(main, addEntry(main, "Amazon", "shopper", "pw1"));
        Activity found = search(main, "zzz");
        assertEquals("There are no password items that match your search requirements.", text(found, R.id.label_no_results));

        // MAZ matches the middle of Amazon in a different case, so the search is expected to match
        // part of a title regardless of case.
        found = search(main, "MAZ");
        openFirst(found);
        // The opened entry's password is read from the same search screen after the click, with no
        // further screen followed.
        assertEquals("pw1", text(found, R.id.input_password));
        star(found, R.drawable.icon_favourite_selected);
        assertEquals("y", serverItem("find_user", "Amazon").getString("is_favourite"));
    }

    @Test
    public void favouritesListsStarredEntries() throws Exception
    {
        MainActivity main = signUp("fav_user");
        drawer(main, R.id.nav_favourites);
        // A new account has no starred entries, so the favourites list shows its empty message.
        assertEquals("You do not have any favourites yet!", text(main, R.id.label_no_results));
        drawer(main, R.id.nav_passwords);
        back(main, addEntry(main, "Amazon", "shopper", "pw1"));
        row(main, "Amazon").performClick();
        star(open(main), R.drawable.icon_favourite_selected);

        drawer(main, R.id.nav_favourites);
        openFirst(main);
        // Here the click on the favourites row starts a separate entry screen, which open follows.
        Activity entry = open(main);
        assertEquals("pw1", text(entry, R.id.input_password));
        star(entry, R.drawable.icon_favourite);
        assertEquals("n", serverItem("fav_user", "Amazon").getString("is_favourite"));
    }
}
