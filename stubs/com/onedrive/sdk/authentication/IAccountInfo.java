// Stand-in for the OneDrive SDK: details of the signed-in account.
package com.onedrive.sdk.authentication;

public interface IAccountInfo {
    AccountType getAccountType();
}
