/*
 * Constants naming the app's account type and account name in Android's account system, plus two
 * auth-token types whose readable labels are built from the account name.
 */
package com.mivalio.commonutils;

public class TallyAccountDetails {
    // user type
    public static final String ACCOUNT_TYPE = "com.mivalio";
    // user account name
    public static final String ACCOUNT_NAME = "Tally";

    public static final String AUTHTOKEN_TYPE_FULL_ACCESS = "Full access";
    public static final String AUTHTOKEN_TYPE_READ_ONLY = "Read only";
    /**
     * The label is joined with ACCOUNT_NAME at compile time, so renaming the account changes this
     * text too.
     */
    public static final String AUTHTOKEN_TYPE_FULL_ACCESS_LABEL = "Full access to an " + ACCOUNT_NAME
            + " account";
    public static final String AUTHTOKEN_TYPE_READ_ONLY_LABEL = "Read only access to an " + ACCOUNT_NAME
            + " account";

}
