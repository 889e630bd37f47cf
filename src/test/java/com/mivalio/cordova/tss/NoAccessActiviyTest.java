/*
 * Tests the no-access screen: its logout button clears both the TallySession and AppUtils stores,
 * opens login and finishes, and back finishes it as well.
 */
package com.mivalio.cordova.tss;

import com.mivalio.commonutils.TallySession;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NoAccessActiviyTest extends AppTestBase {

    @Test
    public void logoutClearsBothStoresAndOpensLogin() throws Exception {
        // A session and user id are stored first so their removal can be seen.
        TallySession.setSession(app(), "session", "nora@company.example");
        AppUtils.setUserID(app(), "14");
        NoAccessActiviy screen = Robolectric.buildActivity(NoAccessActiviy.class).setup().get();

        screen.findViewById(R.id.log_out).performClick();

        started(LoginActivity.class);
        assertNull(TallySession.getSessionId(app()));
        assertNull(AppUtils.getUserID(app()));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backLeavesTheApp() {
        NoAccessActiviy screen = Robolectric.buildActivity(NoAccessActiviy.class).setup().get();

        screen.onBackPressed();

        assertTrue(screen.isFinishing());
    }
}
