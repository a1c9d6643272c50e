/*
 * Builds a ServerVaultItem from one item's JSON. Plain fields are copied, the type string and
 * favourite flag are mapped to Java values, last_updated is parsed with the "yyyy-MM-dd HH:mm:ss"
 * pattern, and each entry of "values" becomes an Attribute. Missing keys throw JSONException and
 * bad dates throw ParseException; both pass to the caller.
 */
package uk.co.calreno.passwordpig.networking;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.passwordpig.models.ServerVaultItem;

public class ServerVaultItemResponseConverter implements BaseApiManager.ResponseConverter<ServerVaultItem> {

    private DateFormat mDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    @Override
    public ServerVaultItem createFromResponse(JSONObject object) throws JSONException, ParseException {
        Long vaultItemId = object.getLong("item_id");
        String title = object.getString("title");
        String imageName = object.getString("image");
        String imageUrl = object.getString("image_url");
        Long categoryId = object.getLong("category_id");

        String typeString = object.getString("type");
        // This is the result for unrecognised strings. "credit" maps to CREDIT_CARD, while
        // "stored" or "" leaves STANDARD.
        ServerVaultItem.Type type = ServerVaultItem.Type.STANDARD;

        switch(typeString) {
            case "standard":
                type = ServerVaultItem.Type.STANDARD;
                break;
            case "credit":
                type = ServerVaultItem.Type.CREDIT_CARD;
                break;
            case "custom":
                type = ServerVaultItem.Type.CUSTOM;
                break;
        }

        // Only the exact string "y" counts as favourited; "Y", "yes" or "1" all give false.
        Boolean isFavorited = object.getString("is_favourite").equals("y");

        String lastUpdatedString = object.getString("last_updated");

        //parse the date
        Date lastUpdatedDate = mDateFormatter.parse(lastUpdatedString);

        ServerVaultItem item = new ServerVaultItem(vaultItemId, categoryId, type, title, isFavorited, lastUpdatedDate, imageName, imageUrl);

        //values
        JSONArray valueArray = object.getJSONArray("values");

        // Attributes keep the array's order. Their "order" numbers are stored but not used for
        // sorting.
        for (int i = 0; i < valueArray.length(); i++){

            JSONObject valueObject = valueArray.getJSONObject(i);

            String name = valueObject.getString("name");
            String value = valueObject.getString("value");
            int order = valueObject.getInt("order");

            item.addAttribute(new ServerVaultItem.Attribute(name, value, order));
        }

        return item;
    }
}
