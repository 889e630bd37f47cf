/*
 * Screen offering only logout. Its button clears both the TallySession and AppUtils session data,
 * opens LoginActivity and finishes this screen.
 */
package com.mivalio.cordova.tss;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.mivalio.commonutils.TallySession;

public class NoAccessActiviy extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_access);
        Button logoutBtn = findViewById(R.id.log_out);
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both session stores are cleared before the login screen starts, so the login
                // screen starts with no saved session.
                TallySession.clearSession(getBaseContext());
                AppUtils.clearSession(getBaseContext());
                Intent i = new Intent(NoAccessActiviy.this.getBaseContext(), LoginActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                NoAccessActiviy.this.finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes this activity and those below it in the task that share its affinity,
        // instead of returning into the app.
        this.finishAffinity();
    }
}
