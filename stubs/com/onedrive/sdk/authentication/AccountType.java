// Stand-in for the OneDrive SDK: kinds of account.
package com.onedrive.sdk.authentication;

public enum AccountType {
    MicrosoftAccount
}
