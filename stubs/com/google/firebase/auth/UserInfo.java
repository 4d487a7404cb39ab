// Stand-in for Firebase Auth (not served here): one sign-in method linked to an account.
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();
}
