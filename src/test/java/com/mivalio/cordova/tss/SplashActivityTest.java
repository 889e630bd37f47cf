/*
 * Builds the splash screen under Robolectric and checks which screen it starts: login without a
 * stored session, otherwise one chosen from the stored role type, vendor flag and site id.
 */
package com.mivalio.cordova.tss;

import android.app.Activity;
import android.widget.TextView;

import com.mivalio.commonutils.TallySession;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class SplashActivityTest extends AppTestBase {

    @Test
    public void withoutSessionShowsVersionAndOpensLogin() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) splash.findViewById(R.id.version_name)).getText().toString());

        next(LoginActivity.class);
    }

    @Test
    public void withSessionRoutesByStoredSiteRoleAndVendorFlag() throws Exception {
        TallySession.setSession(app(), "session", "anna@company.example");
        AppUtils.setUserRoleType(app(), 0);
        // Stored values persist between the steps below, so each route depends on all set before
        // it: role type 2 still holds when the vendor flag is set.
        assertRoute(NoAccessActiviy.class);

        AppUtils.setUserRoleType(app(), 2);
        assertRoute(InitialPreferenceActivity.class);

        AppUtils.setVendorFlag(app(), 1);
        assertRoute(MainActivity.class);

        AppUtils.setVendorFlag(app(), 0);
        AppUtils.setUserRoleType(app(), 0);
        AppUtils.setSiteId(app(), "201");
        // Role type 0 and vendor flag 0 gave no access above, so the stored site id alone leads to
        // the main screen here.
        assertRoute(MainActivity.class);
    }

    /**
     * Each call builds a fresh splash, so it reads the values stored at that moment.
     */
    private static void assertRoute(Class<? extends Activity> screen) throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        started(screen);
    }
}
