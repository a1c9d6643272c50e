/*
 * Pairs the logged-in AppUser with the vault items sent alongside it, as built by
 * LoginResponseResponseConverter. Both are set once in the constructor and have no setters.
 */
package uk.co.calreno.passwordpig.networking;

import java.util.List;

import uk.co.calreno.passwordpig.models.AppUser;
import uk.co.calreno.passwordpig.models.ServerVaultItem;

public class LoginResponse {

    private AppUser mAppUser;
    private List<ServerVaultItem> mVaultItems;

    public LoginResponse(AppUser appUser, List<ServerVaultItem> vaultItems) {
        this.mAppUser = appUser;
        this.mVaultItems = vaultItems;
    }

    public AppUser getAppUser() {
        return mAppUser;
    }

    public List<ServerVaultItem> getVaultItems() {
        return mVaultItems;
    }
}
