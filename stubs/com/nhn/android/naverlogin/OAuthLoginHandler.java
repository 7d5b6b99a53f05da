// Stand-in for the Naver ID Login SDK's result handler (sign-in service not to be had here).
package com.nhn.android.naverlogin;

public abstract class OAuthLoginHandler {
    public abstract void run(boolean success);
}
