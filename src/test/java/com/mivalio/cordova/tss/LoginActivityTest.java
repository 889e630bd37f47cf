/*
 * Tests the login screen against the test server. It covers password login, one-time-code login,
 * checks on empty fields, and the messages for a rejected password or an unreachable server. Each
 * test fills the fields and presses login through typeAndLogin. It then checks which screen
 * started next, what the server received, and what was stored in TallySession and AppUtils.
 */
package com.mivalio.cordova.tss;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivalio.commonutils.TallySession;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginActivityTest extends AppTestBase {

    /**
     * Builds a fresh login screen on each call and returns it, so callers can read field errors or
     * wait on its messages afterwards.
     */
    private LoginActivity typeAndLogin(String user, String password) {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.accountName)).setText(user);
        ((EditText) screen.findViewById(R.id.accountPassword)).setText(password);
        screen.findViewById(R.id.logInBtn).performClick();
        return screen;
    }

    @Test
    public void passwordLoginStoresSessionAndUserAndOpensSiteChoice() throws Exception {
        // A bare user name reaches the server completed to a full address in the Username field.
        typeAndLogin("ben", "ben123");

        started(InitialPreferenceActivity.class);
        assertEquals("ben@company.example", server.received.get(0).get("Username"));
        assertNotNull(TallySession.getSessionId(app()));
        // The user id and role type are stored from the login reply; role type 1 leads on to the
        // site choice screen.
        assertEquals("12", AppUtils.getUserID(app()));
        assertEquals(1, AppUtils.getUserRoleType(app()));
    }

    @Test
    public void vendorOpensMainAndRoleZeroOpensNoAccess() throws Exception {
        typeAndLogin("vera@company.example", "vera123");
        started(MainActivity.class);
        // A vendor skips site choice, and the vendor flag, the vendordashboard route and the
        // country are stored from the reply.
        assertEquals(1, (int) AppUtils.getVendorFlag(app()));
        assertEquals("vendordashboard", AppUtils.getDashboardURL(app()));
        assertEquals("1", AppUtils.getCountry(app()));

        // Both stores are cleared so the second login starts without a session.
        TallySession.clearSession(app());
        AppUtils.clearSession(app());
        typeAndLogin("nora", "nora123");
        started(NoAccessActiviy.class);
    }

    @Test
    public void emptyFieldsShowFieldErrorsAndSendNothing() {
        // Each empty field gets its own error, and the check runs before any request is made, so
        // the server records nothing.
        LoginActivity screen = typeAndLogin("", "secret");
        assertEquals(app().getString(R.string.login_Page_msg_empty_username),
                ((EditText) screen.findViewById(R.id.accountName)).getError().toString());

        screen = typeAndLogin("anna", "");
        assertEquals(app().getString(R.string.login_page_msg_empty_password),
                ((EditText) screen.findViewById(R.id.accountPassword)).getError().toString());
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        typeAndLogin("anna", "wrong");

        // The message text comes from the server's reply, and a failed login stores no session.
        waitFor(() -> message().equals("Invalid username or password"));
        assertNull(TallySession.getSessionId(app()));
    }

    @Test
    public void unreachableServerShowsUnableToConnect() throws Exception {
        // With the server stopped the request cannot connect; the finally block starts a new
        // server whatever the outcome, so the server field again points to a running one.
        server.stop();
        try {
            typeAndLogin("anna", "anna123");
            waitFor(() -> message().equals("Unable to connect"));
        } finally {
            server = AppServer.start();
        }
    }

    @Test
    public void oneTimeCodeLoginSendsCodeWithItsKey() throws Exception {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The OTP button switches the screen to code login, so the first login press sends only
        // the name and asks for a code.
        screen.findViewById(R.id.otpBtn).performClick();
        ((EditText) screen.findViewById(R.id.accountName)).setText("anna");
        screen.findViewById(R.id.logInBtn).performClick();

        EditText code = screen.findViewById(R.id.accountOtp);
        waitFor(() -> code.getVisibility() == View.VISIBLE);
        // The message masks the phone number down to its last four digits.
        assertTrue(((TextView) screen.findViewById(R.id.otpMessageLabel)).getText().toString()
                .startsWith("OTP sent to ******3210"));
        // lastSms holds the code the server sent. The second press sends it, which makes it the
        // second request received.
        code.setText(AppServer.lastSms);
        screen.findViewById(R.id.logInBtn).performClick();

        started(InitialPreferenceActivity.class);
        assertEquals(AppServer.lastSms, server.received.get(1).get("Otp"));
        assertNotNull(TallySession.getSessionId(app()));
        // After a code login the OTP id is dropped and only the session remains.
        assertNull(TallySession.getOtpId(app()));
    }
}
