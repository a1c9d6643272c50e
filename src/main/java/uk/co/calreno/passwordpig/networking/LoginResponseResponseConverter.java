/*
 * Reads a login reply in which the user fields and an "items" array sit in the same JSON object.
 * AppUserResponseConverter parses the user part from the whole object. Each element of "items"
 * then goes through ServerVaultItemResponseConverter by way of ListResponseConverter.
 */
package uk.co.calreno.passwordpig.networking;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.calreno.passwordpig.models.AppUser;
import uk.co.calreno.passwordpig.models.ServerVaultItem;

public class LoginResponseResponseConverter implements BaseApiManager.ResponseConverter<LoginResponse> {

    private AppUserResponseConverter mAppUserResponseConverter;
    private ServerVaultItemResponseConverter mServerVaultItemResponseConverter;

    public LoginResponseResponseConverter(){
        mAppUserResponseConverter = new AppUserResponseConverter();
        mServerVaultItemResponseConverter = new ServerVaultItemResponseConverter();
    }

    @Override
    public LoginResponse createFromResponse(JSONObject object) throws Throwable {
        AppUser appUser = mAppUserResponseConverter.createFromResponse(object); //parse the appuser

        //parse the vault items
        JSONArray itemArray = object.getJSONArray("items");
        // A missing "items" key or any bad item fails the whole login conversion. An empty array
        // gives an empty item list.
        List<ServerVaultItem> vaultItemList = new BaseApiManager.ListResponseConverter<>(mServerVaultItemResponseConverter).createFromResponse(itemArray);

        return new LoginResponse(appUser, vaultItemList);
    }
}
