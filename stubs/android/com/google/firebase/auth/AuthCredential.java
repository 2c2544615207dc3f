// Stand-in for Firebase Authentication's AuthCredential, the base of the provider credentials.
package com.google.firebase.auth;

public abstract class AuthCredential {
    public abstract String getProvider();
}
