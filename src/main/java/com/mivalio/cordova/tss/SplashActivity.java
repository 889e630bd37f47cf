/*
 * Shows a splash screen with the app version, then after a one-second delay sends the user to a
 * screen chosen from stored session data. handleSplash posts a delayed Runnable on mHandler. If
 * the session id is null or empty, the Runnable clears the session and opens the login screen;
 * otherwise startHomeActivity picks MainActivity, InitialPreferenceActivity or NoAccessActiviy
 * from the site id, user role type and vendor flag. onDestroy removes the pending Runnable so that
 * routing cannot run after the splash is gone.
 */
package com.mivalio.cordova.tss;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.mivalio.commonutils.TallySession;
import com.mivalio.commonutils.TallyUtils;

public class SplashActivity extends AppCompatActivity {

    private static final String LOG_TAG = "SplashActivity";
    /**
     * Delay in milliseconds before routing runs; 1000 means the splash stays for one second.
     */
    private static int SPLASH_TIME_OUT = 1000;
    private Context mContext;
    private static final int LMS_PERMISSIONS_REQUEST_READ_ACCOUNTS = 111;
    /**
     * Created when the activity is built, so posted Runnables run on the main thread's looper,
     * where starting activities is allowed.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mContext = this;
        handleSplash();
    }

    private void startLoginActivity() {
        startActivity(new Intent(SplashActivity.this, LoginActivity.class));
    }

    private void startHomeActivity() {
    	System.out.println("startHomeActivity"+AppUtils.getSiteId(getApplicationContext()));
        	// A stored site id that is neither null nor empty goes straight to MainActivity,
        	// whatever the role or vendor flag.
        	if(AppUtils.getSiteId(getApplicationContext()) != null && !AppUtils.getSiteId(getApplicationContext()).equals("")){
        		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // SINGLE_TOP together with CLEAR_TOP reuses an existing MainActivity and drops any
                // activities stacked above it, instead of opening a second copy.
                intent.setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
        	}
        	else{
        		// With no site id, a role type of 0 leads to NoAccessActiviy. Any other role type
        		// checks the vendor flag: 1 opens MainActivity, and any other value opens
        		// InitialPreferenceActivity.
        		if(AppUtils.getUserRoleType(getApplicationContext()) != 0){
        			int isVendor=AppUtils.getVendorFlag(getApplicationContext());
        			if(isVendor == 1){
        				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        	            intent.setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP);
        	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	            startActivity(intent);
        	            finish();
        			}
        			else{
        				Intent intent = new Intent(getApplicationContext(), InitialPreferenceActivity.class);
                        intent.setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
        			}
        			
        		}
        		else{
        			Intent intent = new Intent(mContext, NoAccessActiviy.class);
                    intent.setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
        		}
        		
        	}
    }

    private void handleSplash() {
        // setting the current version.
        TextView versionName = findViewById(R.id.version_name);
        versionName.setText(TallyUtils.getApplicationVersion(this));
        // Using handler which will check for the session and route then accordingly.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String sessionId = TallySession.getSessionId(mContext);
                TallySession.getLoginUserEmail(mContext);

                // A null or empty session id counts as logged out, so leftover session data is
                // cleared before the login screen opens.
                if (sessionId == null || sessionId.equals("")) {
                    TallySession.clearSession(mContext);
                    startLoginActivity();
                } else {
                    startHomeActivity();
                }
                // Finishing on both branches keeps the splash out of the back stack, so Back from
                // the next screen does not return to it.
                finish();
            }
        }, SPLASH_TIME_OUT);
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash screen before the delay ends cancels the routing.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
