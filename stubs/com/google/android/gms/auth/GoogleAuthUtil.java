// Stand-in for Google Play services sign-in: OAuth2 tokens come from the platform AccountManager.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        Bundle result;
        try {
            result = AccountManager.get(context).getAuthToken(new Account(accountName, "com.google"), scope,
                    null, false, null, null).getResult();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new GoogleAuthException(e.getMessage());
        }
        Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
        if (intent != null) throw new UserRecoverableAuthException("NeedPermission", intent);
        String token = result.getString(AccountManager.KEY_AUTHTOKEN);
        if (token == null) throw new GoogleAuthException("No token for " + accountName);
        return token;
    }

    public static void invalidateToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken("com.google", token);
    }
}
