/*
 * Runs the sign-in screen: the user enters a name and either a password or a one-time code, and
 * background tasks call the server through TallyWebRequest. A login click first asks for any
 * missing SMS permissions, then handleLogin checks the fields and starts OtpTask to have a code
 * sent or LoginTask to open a session. A successful LoginTask chains GetUserDetails, which stores
 * the user's role, country and vendor data through AppUtils and then opens MainActivity,
 * InitialPreferenceActivity or NoAccessActiviy. The fields mOtpMode, mTimerRunning and mOtpMobile
 * carry state between the buttons, the tasks and the one-minute OTP countdown.
 */
package com.mivalio.cordova.tss;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivalio.commonutils.TallyInvalidSessionException;
import com.mivalio.commonutils.TallyResponseException;
import com.mivalio.commonutils.TallySession;
import com.mivalio.commonutils.TallyUtils;
import com.mivalio.commonutils.TallyWebRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Request code passed with the permission request in checkPermission.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 111;
    private EditText mUserNameField;
    private EditText mPasswordField;
    private EditText mOTPField;
    private Button mLoginButton;
    private TextView mMessageField;
    /**
     * Switches handleLogin and LoginTask between password and OTP requests; mOTPButton sets it and
     * mPasswordButton clears it.
     */
    private Boolean mOtpMode = false;
    private Button mOTPButton;
    private BroadcastReceiver receiver = null;
    private Button mPasswordButton;
    /**
     * Set in onCreate and read by every task for dialogs and requests, so tasks must be created
     * only after onCreate has run, because their ProgressDialog is built in a field initializer
     * from this value.
     */
    private Context mContext;
    private static final String LOG_TAG = LoginActivity.class.getSimpleName();
    /**
     * True while the OTP countdown runs; handleLogin uses it to refuse a new code request during
     * that minute.
     */
    private boolean mTimerRunning = false;
    /**
     * Written by OtpTask from the server's reply and read by the countdown text.
     */
    private String mOtpMobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activtiy_login);

        mContext = this;

        mLoginButton = findViewById(R.id.logInBtn);
        mMessageField = findViewById(R.id.otpMessageLabel);
        mUserNameField = findViewById(R.id.accountName);
        mPasswordField = findViewById(R.id.accountPassword);
        mOTPField = findViewById(R.id.accountOtp);
        mOTPButton = findViewById(R.id.otpBtn);
        mPasswordButton = findViewById(R.id.passwordBtn);
        mOTPButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOtpMode = true;
            }
        });
        mPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOtpMode = false;
            }
        });

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // requestPermissions does not block, so handleLogin runs in the same click without
                // waiting for the user's answer.
                checkPermission();
                handleLogin();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void handleLogin() {

        // The password is read here even in OTP mode, but only the password branch checks or sends
        // it.
        String username = mUserNameField.getText().toString();
        String password = mPasswordField.getText().toString();

        // An empty name stops here with a field error, before any network task starts.
        if (username.length() == 0) {
            mUserNameField.setError(getResources().getString(R.string.login_Page_msg_empty_username));
            mUserNameField.requestFocus();
            return;
        }

        // A name without "@" gets a fixed domain appended, so "jdoe" is sent as a full address,
        // while a name that already has "@" is sent unchanged.
        if (username.indexOf("@") == -1) {
            username = username.concat("@company.example");
        }
        if(mOtpMode) {
            String otp = mOTPField.getText().toString();
            // In OTP mode a typed code means "log in with this code", and an empty code field
            // means "send me a code".
            if(otp.length() > 0) {
                new LoginTask(username, otp).execute();
            } else {
                // A second code request inside the 60-second countdown is refused with a message
                // instead of reaching the server.
                if(mTimerRunning) {
                    TallyUtils.showException(mContext,"Please wait for 1 minute to generate OTP again");
                } else {
                    new OtpTask(username).execute();
                }

            }
        } else {
            // Password mode shows a field error for an empty password and starts no task.
            if (password.length() == 0) {
                mPasswordField.setError(getResources().getString(R.string.login_page_msg_empty_password));
                return;
            }
            new LoginTask(username, password).execute();
        }
    }

    /**
     * Opens a server session with request 101; mPassword holds either the password or the one-time
     * code, depending on mOtpMode when the task runs.
     */
    public class LoginTask extends AsyncTask<Void, Void, Boolean> {

        private String mUsername;
        private String mPassword;
        private String mErrorMessage = null;
        public ProgressDialog mDialog = new ProgressDialog(mContext);

        public LoginTask(String username, String password) {
            mUsername = username;
            mPassword = password;
        }

        @Override
        protected void onPreExecute() {
            if (mDialog != null) {
                mDialog.setMessage("Please wait ...");
                mDialog.setCancelable(false);
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, String> params1 = new HashMap<String, String>();

            String sessionId = TallySession.getSessionId(mContext);
            if (sessionId != null) {
                // An already stored session skips the request and counts as success, so the flow
                // goes straight on to GetUserDetails.
                return true;
            }
            params1.put("RequestID", "101");
            params1.put("Username", mUsername);
            // OTP login sends the OtpID saved earlier by OtpTask together with the typed code
            // instead of a password.
            if(mOtpMode) {
                params1.put("OtpID", TallySession.getOtpId(mContext));
                params1.put("Otp", mPassword);
            } else {
                params1.put("Password", mPassword);
            }
            String response;
            try {
                response = TallyWebRequest.sendDefaultRequest(
                        mContext, params1);
                JSONObject jObject = new JSONObject(response);
                // The reply's "Data" string becomes the stored session id, which GetUserDetails
                // later reads back.
                TallySession.setSession(getApplicationContext(), jObject.getString("Data"),
                        mUserNameField.getText().toString());
                // Clearing the stored OTP id after a successful login means a later OTP login must
                // first request a fresh code.
                TallySession.setOtpId(mContext, null);

                return true;
            } catch (IOException e) {
                e.printStackTrace();
                mErrorMessage = "Unable to connect";
            } catch (TallyResponseException e) {
                e.printStackTrace();
                mErrorMessage = e.getMessage();
            } catch (TallyInvalidSessionException e) {
                // An invalid-session reply also wipes the stored session, so the next attempt
                // starts from a clean state.
                AppUtils.clearSession(mContext);
                mErrorMessage = "Invalid response from Server";
            } catch (JSONException e) {
                e.printStackTrace();
                mErrorMessage = "Invalid response from Server";
            }
            // Each catch sets mErrorMessage before reaching this line, so a false result always
            // comes with a message here.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mLoginButton.setEnabled(true);
            if (mDialog != null && mDialog.isShowing()) {
                try {
                    // Dismiss errors are swallowed so that the result handling below still runs.
                    mDialog.dismiss();
                } catch (Exception e) {

                }
            }
            // An error only shows a message; success chains the user-details request.
            if (mErrorMessage != null) {
                mLoginButton.setEnabled(true);
                TallyUtils.showException(mContext, mErrorMessage);
            } else {
                if (result == true) {
                    new GetUserDetails().execute();
                }
            }
        }
    }

    /**
     * Fetches the signed-in user's profile with request 115, stores it through AppUtils, and picks
     * the next screen from the stored role type and vendor flag.
     */
    public class GetUserDetails extends AsyncTask<Void, Void, Boolean> {

        private String mUsername;
        private String mPassword;
        private String mErrorMessage = null;
        /**
         * No message is set on this dialog, unlike the one in LoginTask.
         */
        public ProgressDialog mDialog = new ProgressDialog(mContext);

        @Override
        protected void onPreExecute() {
            if (mDialog != null) {
                mDialog.setCancelable(false);
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            HashMap<String, String> params1 = new HashMap<String, String>();

            // Without a stored session no request is sent and false is returned with no error
            // message, which onPostExecute routes to NoAccessActiviy.
            String sessionId = TallySession.getSessionId(mContext);
            if (sessionId != null) {
                String response;
                params1.put("RequestID", "115");
                try {
                    response = TallyWebRequest.sendDefaultRequest(
                            mContext, params1);
                    JSONObject jObject = new JSONObject(response);

                    // Only status "1" stores the profile; any other status still returns true, so
                    // routing then uses whatever role and vendor values were stored before.
                    if (jObject.getString("Status").equals("1")) {

                        JSONObject jdata = jObject.getJSONObject("Data");
                        String countryId = jdata.getString("CountryID");
                        int userroleType = jdata.getInt("RoleType");
                        System.out.println("Arjun ="+ userroleType);
                        AppUtils.setUserRoleType(getApplicationContext(), userroleType);
                        AppUtils.setCountry(getApplicationContext(), countryId);
                        AppUtils.setUserType(getApplicationContext(), jdata.getString("UserType"));
                        AppUtils.setUserID(getApplicationContext(), jdata.getString("UserID"));
                        // Vendor data is optional in the reply; when absent, the vendor flag and
                        // dashboard URL keep their earlier stored values.
                        if(jdata.has("VendorFlag")){
                            int vendorFlag = Integer.parseInt(jdata.getString("VendorFlag"));
                            String dashboardURL  = jdata.getString("DashboardURL");
                            AppUtils.setVendorFlag(getApplicationContext(), vendorFlag);
                            AppUtils.setDashboardURL(getApplicationContext(), dashboardURL);
                            // Vendors always use country "1"
                            if(vendorFlag == 1){
                                AppUtils.setCountry(getApplicationContext(), "1");
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mErrorMessage = "Unable to connect";
                    return false;
                } catch (TallyResponseException e) {
                    e.printStackTrace();
                    mErrorMessage = e.getMessage();
                    return false;
                } catch (JSONException e) {
                    e.printStackTrace();
                    mErrorMessage = "Invalid response from Server";
                    return false;
                } catch (TallyInvalidSessionException e) {
                    AppUtils.clearSession(mContext);
                    mErrorMessage = "Invalid response from Server";
                    return false;
                }

                return true;

            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mLoginButton.setEnabled(true);
            if (mDialog != null && mDialog.isShowing()) {
                try {
                    mDialog.dismiss();
                } catch (Exception e) {

                }
            }

            if (mErrorMessage != null) {
                TallyUtils.showException(mContext, mErrorMessage);
            } else {
                // The first-login flag is set whenever no error occurred, before the target screen
                // is chosen.
                AppUtils.setIsFirstLogin(getApplicationContext(),true );
                if (result == true) {
                    // Routing order: role type 0 goes to NoAccessActiviy; any other role goes to
                    // MainActivity when the vendor flag is 1, otherwise to
                    // InitialPreferenceActivity. For example role 2 with vendor flag 0 opens
                    // InitialPreferenceActivity.
                    if(AppUtils.getUserRoleType(getApplicationContext()) != 0){
                        if(AppUtils.getVendorFlag(getApplicationContext()) == 1){
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            // Each branch finishes this activity so that Back from the next screen
                            // does not return to the login form.
                            finish();
                        }else {
                            Intent intent = new Intent(getApplicationContext(), InitialPreferenceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    }else {
                        Intent intent = new Intent(getApplicationContext(), NoAccessActiviy.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                }else{

                    Intent intent = new Intent(getApplicationContext(), NoAccessActiviy.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();

                }

            }
        }
    }

    /**
     * Requests the SMS-related permissions that are not yet granted.
     **/
    private boolean checkPermission() {
        int smsPermission = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS);
        int receiveSmsPermission = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.RECEIVE_SMS);
        int readSmsPermission = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_SMS);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (receiveSmsPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.RECEIVE_SMS);
        }
        if (readSmsPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.READ_SMS);
        }
        if (smsPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.SEND_SMS);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    /**
     * Asks the server with request 158 to send a one-time code, saves the returned OTP key for
     * LoginTask, and returns the mobile number the code went to.
     */
    public class OtpTask extends AsyncTask<Void, Void, String> {

        private String mUsername;
        private String mErrorMessage = null;
        public Dialog mDialog = new ProgressDialog(mContext);

        public OtpTask(String username) {
            mUsername = username;
        }

        @Override
        protected void onPreExecute() {
            if (mDialog != null) {
                mDialog.setCancelable(false);
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            HashMap<String, String> params1 = new HashMap<String, String>();

            params1.put("RequestID", "158");
            params1.put("Username", mUsername);
            String response;
            try {
                response = TallyWebRequest.sendDefaultRequest(
                        mContext, params1);
                Log.v(LOG_TAG, "OTP response received");

                JSONObject json = new JSONObject(response);
                JSONObject dataObj = json.getJSONObject("Data");

                // LoginTask later reads this key back as OtpID, so a code typed before this step
                // completes has no matching key.
                TallySession.setOtpId(getApplicationContext(), dataObj.getString("OtpKey"));

                mOtpMobile = dataObj.getString("Mobile");
                // A non-null mobile number means success; every failure returns null with
                // mErrorMessage set.
                return dataObj.getString("Mobile");
            } catch (IOException e) {
                mErrorMessage = "Unable to connect";
            } catch (TallyResponseException e) {
                e.printStackTrace();
                mErrorMessage = e.getMessage();
            } catch (JSONException e) {
                e.printStackTrace();
                mErrorMessage = "Invalid response from Server";
            } catch (TallyInvalidSessionException e) {
                AppUtils.clearSession(mContext);
                mErrorMessage = "Invalid response from Server";
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            mLoginButton.setEnabled(true);
            if (mDialog != null && mDialog.isShowing()) {
                try {
                    mDialog.dismiss();
                } catch (Exception e) {

                }
            }
            if (mErrorMessage != null) {
                TallyUtils.showException(mContext, mErrorMessage);
                mLoginButton.setEnabled(true);
            } else {
                // On success the countdown starts and the code field becomes visible so the user
                // can type the code and click login again.
                Toast.makeText(mContext,"OTP sent to " + result , Toast.LENGTH_LONG).show();
                startTimer();
                mOTPField.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Counts down 60 seconds in 1-second ticks, showing the whole seconds left, for example 45500
     * ms remaining shows as 45.
     */
    private void startTimer() {
        new CountDownTimer(60000, 1000) {

            public void onTick(long millisUntilFinished) {
                mMessageField.setVisibility(View.VISIBLE);
                mMessageField.setText("OTP sent to " + mOtpMobile + ". Generate again in " + millisUntilFinished / 1000 + " seconds if not received");
                // The running flag is set on each tick and cleared only in onFinish, which opens
                // the way to request a new code.
                mTimerRunning = true;
                mLoginButton.setText("Login");
            }

            public void onFinish() {
                mTimerRunning = false;
                mMessageField.setText("Try regenerating OTP if not received!");
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        // Closes this activity together with the activities below it in the same task, instead of
        // stepping back to an earlier screen.
        finishAffinity();
    }
}
