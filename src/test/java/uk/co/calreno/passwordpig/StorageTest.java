/*
 * Checks two kinds of on-device storage, each backed by a MainActivity that Robolectric sets up
 * for its context. One test writes two JSON replies through RestClient.writeObjectsToDisk, each
 * keyed by its full address, and reads each back with getFile. The other restores two item values
 * from server-shaped string arrays, updates one of them, and reads the item's rows back in a
 * single SQL query.
 */
package uk.co.calreno.passwordpig;

import android.app.Activity;
import android.database.Cursor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.calreno.passwordpig.activities.MainActivity;
import uk.co.calreno.passwordpig.lib.Database;
import uk.co.calreno.passwordpig.lib.RestClient;

import static org.junit.Assert.assertEquals;

/** What the jobs keep on the device: the cache of server replies and the stored values. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest extends AppTestCase
{
    @Test
    public void cacheKeepsEachAddressWithItsText() throws Exception
    {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The ids 1 and 2 give addresses that differ only in their last character, so one entry's
        // text coming back under the other address would fail an assert.
        for (int id = 1; id <= 2; id++)
            RestClient.writeObjectsToDisk(activity, new JSONObject().put("title", "Café " + id), RestClient.BASE_URL + "items/" + id);
        assertEquals("Café 1", RestClient.getFile(activity, RestClient.BASE_URL + "items/1").getString("title"));
        assertEquals("Café 2", RestClient.getFile(activity, RestClient.BASE_URL + "items/2").getString("title"));
    }

    @Test
    public void serverUpdateOfOneValueKeepsTheOthers()
    {
        Database database = new Database(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The two calls order their fields differently: the restore arrays lead with the item id
        // 5, and the update array ends with it.
        database.restoreItemValueFromServer(new String[] {"5", "username", "u", "1"});
        database.restoreItemValueFromServer(new String[] {"5", "password", "p", "2"});
        database.updateItemValueFromServer(new String[] {"password", "p2", "2", "5"});
        // `order` is back-quoted because ORDER is an SQL keyword; the || concatenation yields one
        // name=value column per row, sorted by that column.
        Cursor c = database.runSQL("SELECT name || '=' || value FROM item_value WHERE item_id = 5 ORDER BY `order`");
        StringBuilder values = new StringBuilder();
        while (c.moveToNext())
            values.append(c.getString(0)).append(' ');
        c.close();
        // Each value is followed by a space, so the expected text ends in one too.
        assertEquals("username=u password=p2 ", values.toString());
    }
}
