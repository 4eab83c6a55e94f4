/*
 * Stand-in for Facebook's sign-in service (com.facebook.login.LoginManager), which is not rebuilt
 * here. The app only signs out through it, and it holds no Facebook session, so logOut has
 * nothing to end.
 */
package com.facebook.login;

public class LoginManager {

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logOut() {
    }
}
