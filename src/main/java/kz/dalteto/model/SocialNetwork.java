/*
 * Social login networks with their platform strings. logout signs out through the Facebook or VK
 * SDK and does nothing for GooglePlus; logOutAll, for each network, puts null under its platform
 * string in the AppSettings editor and then calls logout.
 */
package kz.dalteto.model;

import com.facebook.login.LoginManager;
import com.vk.sdk.VKSdk;

import kz.dalteto.AppSettings;

public enum SocialNetwork {

    GooglePlus("google"),
    Facebook("facebook"),
    VK("vkontakte");

    public String platform;

    SocialNetwork(String platform) {
        this.platform = platform;
    }

    public void logout() {
        switch (this) {
            case Facebook:
                LoginManager.getInstance().logOut();
                break;

            case VK:
                VKSdk.logout();
                break;

            default:
                break;
        }
    }

    public static void logOutAll() {
        for (SocialNetwork socialNetwork : SocialNetwork.values()) {
            AppSettings.getEditor().putString(socialNetwork.platform, null);
            socialNetwork.logout();
        }
    }
}
