/*
 * Looks up this app's accounts through Android's AccountManager by ACCOUNT_TYPE and hands out the
 * first one as the account to sync, or null when the device has none.
 */
package com.mivalio.commonutils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class TallyAccountManager {


    private static Account[] getTallyAccounts(Context context) {
        AccountManager mAccountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

        return mAccountManager.getAccountsByType(TallyAccountDetails.ACCOUNT_TYPE);
    }

    public static Account getSyncAccount(Context context) {
        Account[] accounts = getTallyAccounts(context);

        // With several accounts of this type, the order AccountManager returns decides which one
        // is used.
        if (accounts.length == 0) {
            return null;
        } else {
            return accounts[0];
        }
    }
}
