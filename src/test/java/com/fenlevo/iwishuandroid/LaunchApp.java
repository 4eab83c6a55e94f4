package com.fenlevo.iwishuandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host, Robolectric, from the manifest's launcher activity, against the web
 * service stand-in that runs beside it, and prints the screen it shows. Given -Demail and
 * -Dpassword, it signs in with them and prints the next screen. Not one of the tests (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Activity launcher = AppTest.launch();
        if (launcher instanceof LoginActivity && System.getProperty("email") != null) {
            print(launcher.getWindow().getDecorView(), "");
            AppTest.type(launcher, R.id.loginEmail, System.getProperty("email"));
            AppTest.type(launcher, R.id.loginPassword, System.getProperty("password", ""));
            launcher.findViewById(R.id.loginButton).performClick();
            AppTest.waitUntil(() -> launcher.isFinishing() || launcher.findViewById(R.id.loginObscureView).getVisibility() != View.VISIBLE);
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Activity screen = next == null ? launcher
                : AppTest.start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        print(screen.getWindow().getDecorView(), "");
    }

    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        System.out.println(indent + view.getClass().getSimpleName()
                + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\" " + ((TextView) view).getHint() : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
