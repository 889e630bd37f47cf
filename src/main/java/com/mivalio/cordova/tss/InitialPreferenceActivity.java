/*
 * Lets the user pick a working site before the main screen opens. onCreate binds sites already
 * stored through the content provider to a spinner, then starts GetSitelistTask, which sends
 * request 112, stores the returned Data array with AppWebRequests.processSites, queries the table
 * again and swaps in a new adapter. Choosing a spinner row copies that row's id, name, role and
 * order type into activity fields. The start button, or the single-site path in GetSitelistTask,
 * runs SelectSiteTask, which sends request 113 with those fields and, only on success, saves them
 * through AppUtils and opens MainActivity. mSiteCursor is shared by the adapter, the listener and
 * both tasks, and is replaced and closed along the way.
 */
package com.mivalio.cordova.tss;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import com.mivalio.commonutils.TallyInvalidSessionException;
import com.mivalio.commonutils.TallyResponseException;
import com.mivalio.commonutils.TallySession;
import com.mivalio.commonutils.TallyUtils;
import com.mivalio.commonutils.TallyWebRequest;
import com.mivalio.cordova.tss.data.AppContract;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class InitialPreferenceActivity extends AppCompatActivity {

	/**
	 * Holds the activity itself; the tasks use it for dialogs, web requests and the content
	 * resolver.
	 */
	private Context mContext;
	private SimpleCursorAdapter mSiteAdapter;
	private Spinner mSiteSpinner;
	private Cursor mSiteCursor;
	/**
	 * The current selection, written by the spinner listener or the single-site path and read by
	 * SelectSiteTask; onCreate starts the id and name as empty strings.
	 */
	private String mSiteId,mSiteName;
	private int mSiteRole,mOrderType;

	/**
	 * SimpleCursorAdapter needs the _id column, and every column read with getColumnIndexOrThrow
	 * must be listed here or that call throws IllegalArgumentException.
	 */
	final String[] SITE_PROJECTION = new String[] {
			"_id",
			"account_internal_id",
			"site_internal_id",
			"site_name",
			"role",
			"order_Type"
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_initial_preference);
		mContext=this;
		mSiteRole=0;
		mSiteName="";
		mSiteId="" ;
		mSiteSpinner = findViewById(R.id.site_spinner);
		// execute returns at once, so the query below still runs on the UI thread and first shows
		// the previously stored sites until the task replaces the cursor.
		new GetSitelistTask().execute();

		mSiteCursor=mContext.getContentResolver().query(
				AppContract.SiteEntry.buildSiteUri(),
				SITE_PROJECTION,
				null,
				new String[]{},
				null
		);

		// Flags 0 registers no content observer, so rows stored later do not appear here;
		// GetSitelistTask builds a fresh cursor and adapter instead.
		mSiteAdapter=new SimpleCursorAdapter(
				mContext,
				android.R.layout.simple_spinner_item,
				mSiteCursor,
				new String[]{"site_name"},
				new int[]{android.R.id.text1},
				0
		);

		mSiteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSiteSpinner.setAdapter(mSiteAdapter);

		mSiteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The adapter is backed by mSiteCursor, so the spinner position is the cursor row;
				// after the task swaps cursors this reads from the new one.
				mSiteCursor.moveToPosition(position);
				mSiteId=mSiteCursor.getString(mSiteCursor.getColumnIndexOrThrow("site_internal_id"));
				mSiteName=mSiteCursor.getString(mSiteCursor.getColumnIndexOrThrow("site_name"));
				mSiteRole=mSiteCursor.getInt(mSiteCursor.getColumnIndexOrThrow("role"));
				mOrderType=mSiteCursor.getInt(mSiteCursor.getColumnIndexOrThrow("order_Type"));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		Button btnStart=findViewById(R.id.start_sync_btn);
		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("mSiteRole == "+mSiteRole);
				new SelectSiteTask().execute();
			}
		});

		Button btnLogout=findViewById(R.id.start_logout_btn);
		btnLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
				alert.setTitle("Logout");
				alert.setMessage("Are you Sure Want to Logout?");
				alert.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both session stores are cleared before the login screen is started.
						TallySession.clearSession(getBaseContext());
						AppUtils.clearSession(getBaseContext());
						Intent intent = new Intent(InitialPreferenceActivity.this, LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						dialog.dismiss();
					}
				});
				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog dialog = alert.create();
				dialog.show();

			}
		});
	}

	@Override
	public void onBackPressed() {
		// finishAffinity closes this activity and those below it in the same task, so back leaves
		// the app instead of returning to an earlier screen.
		finishAffinity();
	}

	@Override
	protected void onDestroy() {
		// Only the current cursor is closed here; each replaced cursor is closed in
		// GetSitelistTask.onPostExecute.
		mSiteCursor.close();
		super.onDestroy();
	}

	/**
	 * Fetches the site list, stores it, and rebinds the spinner on the UI thread.
	 */
	public class GetSitelistTask extends AsyncTask<Void,Void,String> {

		private ProgressDialog mDialog;
		private String mErrorMessage=null;
		private boolean mSessionTimeout=false;
		/**
		 * Count of entries in the server's Data array; it stays 0 when the request or parsing
		 * fails.
		 */
		private  int length=0;

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(mContext);
		}

		@Override
		protected String doInBackground(Void... params) {

			HashMap<String, String> data = new HashMap<String, String>();
			String response;
			data.put("RequestID", "112");
			try {
				response = TallyWebRequest.sendDefaultRequest(mContext, data);
				JSONObject jsonObject=new JSONObject(response);
				System.out.println(jsonObject.toString()+" Jordan");

				// Set before processSites runs, so if storing throws a JSONException the count
				// still reflects the reply.
				length=jsonObject.getJSONArray("Data").length();
				AppWebRequests.processSites(getApplicationContext(), jsonObject.getJSONArray("Data"));
			} catch (IOException e) {
				e.printStackTrace();
				mErrorMessage="Unable to connect";
			} catch (TallyResponseException e) {
				e.printStackTrace();
				mErrorMessage= e.getMessage();
			} catch (JSONException e) {
				e.printStackTrace();
				mErrorMessage="Invalid response from Server";
			} catch (TallyInvalidSessionException e) {
				// An invalid session clears the app session; the message is still shown in
				// onPostExecute.
				AppUtils.clearSession(mContext);
				mErrorMessage="Invalid response from Server";
			}

			return null;
		}

		@Override
		protected void onPostExecute(String aVoid) {
			if(mSessionTimeout){
				return;
			}

			// After an error the table is still queried again, so the spinner keeps showing
			// whatever rows are stored.
			if(mErrorMessage!=null){
				TallyUtils.showException(mContext,mErrorMessage);
			}

			// The old cursor is closed only after the new adapter is attached, so the spinner is
			// never left bound to a closed cursor.
			Cursor oldCursor=mSiteCursor;
			mSiteCursor=mContext.getContentResolver().query(
					AppContract.SiteEntry.buildSiteUri(),
					SITE_PROJECTION,
					null,
					new String[]{},
					null
			);

			mSiteAdapter=new SimpleCursorAdapter(
					mContext,
					android.R.layout.simple_spinner_item,
					mSiteCursor,
					new String[]{"site_name"},
					new int[]{android.R.id.text1},
					0
			);

			mSiteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSiteSpinner.setAdapter(mSiteAdapter);
			oldCursor.close();
			if(mDialog.isShowing()){
				mDialog.dismiss();
			}

			// Records the server's count, not the number of stored rows.
			TallySession.setSitesCount(mContext, length);
			// With a single site that was stored, select it and continue without user input
			if(length==1 && mSiteCursor.getCount()==1)
			{
				// Both counts must be 1; for example, a reply of 1 site with 2 stored rows selects
				// nothing, and the user must choose.
				mSiteCursor.moveToPosition(0);
				mSiteId=mSiteCursor.getString(mSiteCursor.getColumnIndexOrThrow("site_internal_id"));
				mSiteName=mSiteCursor.getString(mSiteCursor.getColumnIndexOrThrow("site_name"));
				mSiteRole=mSiteCursor.getInt(mSiteCursor.getColumnIndexOrThrow("role"));
				mOrderType=mSiteCursor.getInt(mSiteCursor.getColumnIndexOrThrow("order_Type"));
				new SelectSiteTask().execute();
			}

		}

	}

	/**
	 * Sends the chosen site to the server and, on success, saves it and opens MainActivity.
	 */
	public class SelectSiteTask extends AsyncTask<Void,Void,String> {

		private String mErrorMessage=null;
		private boolean mSessionTimeout=false;
		private int siteID;
		private ProgressDialog mDialog =new ProgressDialog(mContext);
		@Override
		protected void onPreExecute() {
			if(mDialog!=null){
				// The dialog cannot be dismissed while the request is in flight.
				mDialog.setCancelable(false);
				mDialog.setCanceledOnTouchOutside(false);
				mDialog.show();
			}
		}

		@Override
		protected String doInBackground(Void... params) {

			HashMap<String, String> data = new HashMap<String, String>();
			String response;
			data.put("RequestID", "113");
			// String concatenation turns a null id into "null" and the int role into its decimal
			// text, for example role 2 becomes "2".
			data.put("SiteID", ""+mSiteId);
			data.put("SiteRole", ""+mSiteRole);
			try {
				response = TallyWebRequest.sendDefaultRequest(mContext, data);
				// Parsed only to validate the response
				JSONObject jsonObject=new JSONObject(response);
				System.out.println(response);
			} catch (IOException e) {
				e.printStackTrace();
				mErrorMessage="Unable to connect";
			} catch (TallyResponseException e) {
				e.printStackTrace();
				mErrorMessage= e.getMessage();
			} catch (JSONException e) {
				e.printStackTrace();
				mErrorMessage="Invalid response from Server";
			} catch (TallyInvalidSessionException e) {
				AppUtils.clearSession(mContext);
				mErrorMessage="Invalid response from Server";
			}

			return null;
		}

		@Override
		protected void onPostExecute(String aVoid) {
			// Dismissed before the early returns so the dialog never stays up.
			if(mDialog.isShowing()) {
				mDialog.dismiss();
			}

			if(mSessionTimeout){
				return;
			}

			if(mErrorMessage!=null){
				TallyUtils.showException(mContext,mErrorMessage);
				// On error nothing is saved and the activity stays open, so the user can retry.
				return;
			}

			// The selection is persisted only after the server accepted it.
			AppUtils.setSiteName(getApplicationContext(),mSiteName);
			AppUtils.setSiteId(getApplicationContext(),mSiteId);
			AppUtils.setSiteRole(getApplicationContext(),mSiteRole);
			AppUtils.setOrderType(getApplicationContext(),mOrderType);
			Intent intent = new Intent(mContext, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mContext.startActivity(intent);
			// finish removes this screen so back from MainActivity does not return to it.
			finish();
		}

	}
}
