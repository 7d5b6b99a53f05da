// Stand-in for the Naver ID Login SDK (a sign-in service, not to be had here). It makes no access
// token: a login started through it ends unsuccessful, as when the user backs out of Naver's page.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;

public class OAuthLogin {
    private static final OAuthLogin INSTANCE = new OAuthLogin();
    private String clientId;
    private String accessToken;

    public static OAuthLogin getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
        this.clientId = clientId;
    }

    /**
     * Unlike the SDK, this opens no Naver login page, and the handler always gets false because
     * nothing sets accessToken.
     */
    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        activity.runOnUiThread(() -> handler.run(clientId != null && accessToken != null));
    }

    public String getAccessToken(Context context) {
        return accessToken;
    }

    public boolean logoutAndDeleteToken(Context context) {
        accessToken = null;
        return true;
    }
}
