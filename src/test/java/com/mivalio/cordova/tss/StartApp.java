/*
 * Walks the app screen by screen from the splash activity, printing each one. Every loop pass
 * shows the current activity, acts on it if it is the login or site screen, then waits for the
 * next started activity and builds it. When no activity starts, the message of a still-showing
 * alert dialog, if any, is printed.
 */
package com.mivalio.cordova.tss;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app from its launcher under Robolectric against the app server stand-in, and prints
 * each screen that opens with the texts it shows. With -Duser and -Dpassword it logs in on the
 * login screen and presses Start on the site screen, as a user would.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The walk ends only when nextScreen gives null, that is when await reports no started
        // activity pending.
        while (screen != null) {
            show(screen);
            // The password property defaults to an empty string; without the user property the
            // login screen is only printed.
            if (screen instanceof LoginActivity && System.getProperty("user") != null) {
                ((EditText) screen.findViewById(R.id.accountName)).setText(System.getProperty("user"));
                ((EditText) screen.findViewById(R.id.accountPassword)).setText(System.getProperty("password", ""));
                screen.findViewById(R.id.logInBtn).performClick();
            } else if (screen instanceof InitialPreferenceActivity
                    && !await(() -> shadowOf(app()).peekNextStartedActivity() != null)) {
                // With several sites nothing opens by itself: start with the one shown.
                screen.findViewById(R.id.start_sync_btn).performClick();
            }
            screen = nextScreen();
        }
        // ProgressDialog extends AlertDialog, so without this check a progress dialog still on
        // screen would be printed as the message.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
            System.out.println("Message: " + shadowOf(dialog).getMessage());
        }
    }

    private static Activity nextScreen() throws Exception {
        if (!await(() -> shadowOf(app()).peekNextStartedActivity() != null)) {
            return null;
        }
        // Peeking leaves the started intent queued; only its component class name is used here, to
        // pick the activity class handed to next.
        return next(Class.forName(shadowOf(app()).peekNextStartedActivity().getComponent().getClassName())
                .asSubclass(Activity.class));
    }

    private static void show(Activity screen) {
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " - " + screen.getTitle());
        texts(screen.getWindow().getDecorView());
        // Prints the first header view and, under each top-level menu item's title, the titles of
        // its submenu items.
        if (screen instanceof MainActivity) {
            NavigationView drawer = screen.findViewById(R.id.nav_view);
            texts(drawer.getHeaderView(0));
            for (int i = 0; i < drawer.getMenu().size(); i++) {
                Menu entries = drawer.getMenu().getItem(i).getSubMenu();
                System.out.println("  Drawer, " + drawer.getMenu().getItem(i).getTitle() + ":");
                for (int j = 0; j < entries.size(); j++) {
                    System.out.println("    " + entries.getItem(j).getTitle());
                }
            }
        }
    }

    private static void texts(View view) {
        // An invisible or gone view ends the walk for its whole subtree, so texts inside hidden
        // containers are not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
