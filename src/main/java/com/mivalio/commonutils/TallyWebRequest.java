package com.mivalio.commonutils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple web request class combines all the web request functionalities into a single class
 */
public class TallyWebRequest {
    private final static String LOG_TAG = TallyWebRequest.class.getSimpleName();

    /**
     * Send a custom request with all the parameters
     * If context is null, it doesn't check for any internet connection.
     * @param context       The current context or this can be null. If given a current context, it will check for any internet connection.
     * @param serviceUrl    The full URL of the web service
     * @param dicParams     The request parameters to be sent to the server
     * @return The web result from the server. If there is no result, it will return a null
     * @throws java.io.IOException Throws IO and Connection failure exceptions
     */
    public static String sendCustomRequest(Context context, String serviceUrl, HashMap<String, String> dicParams) throws IOException, TallyResponseException{
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        String responseResult = null;

        // A null context skips the connectivity check entirely, and the request is simply
        // attempted.
        if (context != null && !TallyUtils.isNetworkConnected(context))
            throw new ConnectException("No Internet Connection available !");

        Uri.Builder builtUri = Uri.parse(serviceUrl).buildUpon();
        URL url = new URL(builtUri.toString());

        System.out.println(url.toString());

        // The boundary includes the current time in milliseconds, so it differs on every request.
        String boundary = "---TallyWebApp" + System.currentTimeMillis();

        // Open a HTTP connection to the URL
        urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("POST"); // Set Method to POST
        urlConnection.setRequestProperty("Connection", "Keep-Alive");
        urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setUseCaches(false);
        urlConnection.connect();

        DataOutputStream dout = new DataOutputStream(urlConnection.getOutputStream());

        // A null map is allowed here and results in a request with no body parts.
        if (dicParams != null) {
            Iterator it = dicParams.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                // Each field becomes one form part made of a boundary line, a Content-Disposition
                // header, a blank line and the value in UTF-8.
                dout.writeBytes("--" + boundary + "\r\n"); // Send a form boundary
                dout.writeBytes("Content-Disposition: form-data; name=\"" + pairs.getKey() + "\"" + "\r\n");
                dout.writeBytes("\r\n"); // Append new line
                dout.write((pairs.getValue() + "\r\n").getBytes("UTF-8")); // Append new line

                // Each entry is removed once it has been written, so the caller's map is always
                // empty after the call and cannot be reused for another request.
                it.remove();
            }
            // The closing delimiter "--boundary--" follows the last part.
            dout.writeBytes("--" + boundary + "--\r\n"); // Close multipart form data
        }

        dout.flush();
        dout.close();

        // The output stream must be closed before the response is read, because the whole request
        // body has to be sent first.
        InputStream inputStream = urlConnection.getInputStream();

        StringBuffer buffer = new StringBuffer();
        // A null stream gives null, and nothing is read.
        if (inputStream == null) {
            // Nothing to do.
            return null;
        }

            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            // readLine strips line terminators, and each line is re-ended with "\n", so any
            // non-null result always ends with a newline.
            while ((line = reader.readLine()) != null) {
                buffer.append(line + "\n");
            }

        // An empty body gives null rather than an empty string.
        if (buffer.length() == 0) {
            // Stream was empty.  No point in parsing.
            return null;
        }
        responseResult = buffer.toString();

        System.out.println(responseResult);

        return responseResult;
    }

    /**
     * Send a default request to the server
     * If context is null, it doesn't check for any internet connection.
     * @param context       The current context or this can be null. If given a current context, it will check for any internet connection.
     * @param dicParams     The request parameters to be sent to the server
     * @return The web result from the server. If there is no result, it will return a null
     * @throws java.io.IOException Throws IO and Connection failure exceptions
     */
    public static String sendDefaultRequest(Context context, HashMap<String, String> dicParams) throws IOException, TallyResponseException, TallyInvalidSessionException {
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;

        // With a null context, neither a version suffix nor a session id is added, so the bare
        // SERVICE_URL is used.
        String serviceUrl = TallyWebRequest.SERVICE_URL;
        // Will contain the raw JSON response as a string.
        String responseResult = null, sessionId = null;

        if (context != null && !TallyUtils.isNetworkConnected(context))
            throw new ConnectException("No Internet Connection available !");

        if (context != null) {
            sessionId = TallySession.getSessionId(context);
            // Append the app version to the service URL, e.g. 1.2.3 becomes 1_2_3

            String versionName = TallyUtils.getVersionName(context);
            // Splitting on a literal dot turns a version name such as "2.10.4" into "2", "10" and
            // "4", so the final URL becomes SERVICE_URL followed by "2_10_4".
            String[] versionNos = versionName.split("\\.");
            // The flag makes sure an underscore goes only between parts, so a single-part version
            // "7" gives "…/app/v7" with no stray separator.
            Boolean first = true;
            for (String ver : versionNos){
                if (!first)
                    serviceUrl += "_";
                serviceUrl += ver;
                first = false;
            }
        }

        String boundary = "---TallyWebApp" + System.currentTimeMillis();

        try {

            Uri.Builder builtUri = Uri.parse(serviceUrl).buildUpon();
            builtUri.appendQueryParameter(TallyWebRequest.SESSION_ID_KEY, sessionId == null ? "" : sessionId);
            URL url = new URL(builtUri.toString());

            // The full URL carries the session id, so only the service URL is printed
            System.out.println(serviceUrl);
            System.out.println(dicParams);
            // Open a HTTP connection to the URL
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST"); // Set Method to POST
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.connect();

            DataOutputStream dout = new DataOutputStream(urlConnection.getOutputStream());

            // dicParams is dereferenced here, so this overload requires a non-null map.
            Iterator it = dicParams.entrySet().iterator();

            // When a session id is available, it is sent as the first form part, ahead of the
            // caller's fields.
            if (sessionId != null) {
                dout.writeBytes("--" + boundary + "\r\n"); // Send a form boundary
                dout.writeBytes("Content-Disposition: form-data; name=\"" + TallyWebRequest.SESSION_ID_KEY + "\"" + "\r\n");
                dout.writeBytes("\r\n"); // Append new line
                dout.writeBytes(sessionId + "\r\n"); // Append new line
            }

            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                dout.writeBytes("--" + boundary + "\r\n"); // Send a form boundary
                dout.writeBytes("Content-Disposition: form-data; name=\"" + pairs.getKey() + "\"" + "\r\n");
                dout.writeBytes("\r\n"); // Append new line
                dout.write((pairs.getValue() + "\r\n").getBytes("UTF-8")); // Append new line

                // Removing each entry as it is written leaves the caller's map empty afterwards.
                it.remove();
            }
            dout.writeBytes("--" + boundary + "--\r\n"); // Close multipart form data

            dout.flush();
            dout.close();

            InputStream inputStream = urlConnection.getInputStream();

            StringBuffer buffer = new StringBuffer();
            if (inputStream == null) {
                // Nothing to do.
                return null;
            }

            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line + "\n");
            }

            if (buffer.length() == 0) {
                // Stream was empty.  No point in parsing.
                return null;
            }
            responseResult = buffer.toString();
            // A body that is not a JSON object ends in TallyResponseException rather than being
            // returned.
            JSONObject dicResult = new JSONObject(responseResult);

            System.out.println(responseResult);

            // A Status of 0 marks a failed request. If the key is missing, getInt throws
            // JSONException, which is reported as an invalid response.
            int status = dicResult.getInt(TallyWebRequest.STATUS_KEY);
            if (status == 0) {
                // An invalid-session error clears the stored session before throwing, so later
                // calls find no session id until a new one is stored.
                if (dicResult.has(TallyWebRequest.ERROR_ID_KEY) && dicResult.getString(TallyWebRequest.ERROR_ID_KEY).equals(TallyWebRequest.ERROR_ID_SESSION_INVALID)) {
                    TallySession.clearSession(context);
                    String errorString = dicResult.getString(TallyWebRequest.DATA_KEY);
                    throw new TallyInvalidSessionException(errorString);
                } else {
                    String errorString = dicResult.getString(TallyWebRequest.DATA_KEY);
                    throw new TallyResponseException(errorString);
                }
            }

        } catch (IOException e) {

            // Every IOException, including HTTP error statuses raised by getInputStream, is
            // rethrown as ConnectException carrying only the original message.
            if (urlConnection != null) {
                Log.v(LOG_TAG, String.valueOf(urlConnection.getResponseCode()));
                Log.v(LOG_TAG, urlConnection.getResponseMessage());
            }
            throw new ConnectException(e.getMessage());
        } catch (JSONException e) {
            // The response could not be parsed as JSON
            Log.v(LOG_TAG, responseResult);
            throw new TallyResponseException("Invalid response from Server");
        } finally {
            // The finally block runs on every exit, including the early null returns, so the
            // connection is always disconnected.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                    Log.v(LOG_TAG, responseResult);
                    // An exception thrown here replaces any exception already propagating from the
                    // try block.
                    throw new TallyResponseException("Invalid response from Server");
                }
            }
        }

        // The raw response text is returned, including its trailing newline.
        return responseResult;

    }

    /**
     * Send a default request to the server
     * If context is null, it doesn't check for any internet connection.
     * @param context           The current context or this can be null. If given a current context, it will check for any internet connection.
     * @param dicParams         The request parameters to be sent to the server
     * @param serviceUrl        The full URL of the web service
     * @return The web result from the server. If there is no result, it will return a null
     * @throws java.io.IOException Throws IO and Connection failure exceptions
     */
    public static String sendDefaultRequestWithHost(Context context, HashMap<String, String> dicParams, String serviceUrl) throws IOException, TallyResponseException{
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;

        // Will contain the raw JSON response as a string.
        String responseResult = null;

        if (context != null && !TallyUtils.isNetworkConnected(context))
            throw new ConnectException("No Internet Connection available !");

        String boundary = "---TallyWebApp" + System.currentTimeMillis();

        try {

            // The given URL is used as is, with no version suffix and no session id.
            Uri.Builder builtUri = Uri.parse(serviceUrl).buildUpon();
            URL url = new URL(builtUri.toString());

            System.out.println(url.toString());
            System.out.println(dicParams);
            // Open a HTTP connection to the URL
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST"); // Set Method to POST
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.connect();

            DataOutputStream dout = new DataOutputStream(urlConnection.getOutputStream());

            // dicParams must be non-null; an empty map produces only the closing delimiter.
            Iterator it = dicParams.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                dout.writeBytes("--" + boundary + "\r\n"); // Send a form boundary
                dout.writeBytes("Content-Disposition: form-data; name=\"" + pairs.getKey() + "\"" + "\r\n");
                dout.writeBytes("\r\n"); // Append new line
                dout.write((pairs.getValue() + "\r\n").getBytes("UTF-8")); // Append new line

                // Written entries are removed, so the caller's map is empty after the call.
                it.remove();
            }
            dout.writeBytes("--" + boundary + "--\r\n"); // Close multipart form data

            dout.flush();
            dout.close();

            InputStream inputStream = urlConnection.getInputStream();

            StringBuffer buffer = new StringBuffer();
            if (inputStream == null) {
                // Nothing to do.
                return null;
            }

            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line + "\n");
            }

            if (buffer.length() == 0) {
                // Stream was empty.  No point in parsing.
                return null;
            }
            responseResult = buffer.toString();
            JSONObject dicResult = new JSONObject(responseResult);

            System.out.println(responseResult);

            // Any other Status value counts as success, and the raw text is returned unchanged.
            int status = dicResult.getInt(TallyWebRequest.STATUS_KEY);
            if (status == 0) {
                    String errorString = dicResult.getString(TallyWebRequest.DATA_KEY);
                    throw new TallyResponseException(errorString);
            }

        } catch (IOException e) {

            if (urlConnection != null) {
                Log.v(LOG_TAG, String.valueOf(urlConnection.getResponseCode()));
                Log.v(LOG_TAG, urlConnection.getResponseMessage());
            }
            throw new ConnectException(e.getMessage());
        } catch (JSONException e) {
            // The response could not be parsed as JSON
            Log.v(LOG_TAG, responseResult);
            throw new TallyResponseException("Invalid response from Server");
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                    Log.v(LOG_TAG, responseResult);
                    throw new TallyResponseException("Invalid response from Server");
                }
            }
        }

        return responseResult;

    }

    /**
     * Send a default request to the server together with files
     * @param context           The current context, used to check for an internet connection and to read the session id.
     * @param dicParams         The request parameters to be sent to the server
     * @param filesDef           The files to be sent to the server, as form field name to file path
     * @return The web result from the server. If there is no result, it will return a null
     * @throws java.io.IOException Throws IO and Connection failure exceptions
     */
    public static String sendDefaultRequest(Context context, HashMap<String, String> dicParams, HashMap<String, String> filesDef) throws IOException, TallyResponseException {
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;

        String serviceUrl = TallyWebRequest.SERVICE_URL;
        // Will contain the raw JSON response as a string.
        String responseResult = null;
        String sessionId = null;

        if (!TallyUtils.isNetworkConnected(context))
            throw new ConnectException("No Internet Connection available !");

        if (context != null) {
            sessionId = TallySession.getSessionId(context);
            // Append the app version to the service URL, e.g. 1.2.3 becomes 1_2_3

            String versionName = TallyUtils.getVersionName(context);
            // The version is joined the same way as in the other overload; "1.2.3" yields
            // SERVICE_URL + "1_2_3".
            String[] versionNos = versionName.split("\\.");
            Boolean first = true;
            for (String ver : versionNos){
                if (!first)
                    serviceUrl += "_";
                serviceUrl += ver;
                first = false;
            }
        }

        // This boundary uses only the timestamp, without the name prefix used by the other
        // methods.
        String boundary = "---" + System.currentTimeMillis();

        try {

            Uri.Builder builtUri = Uri.parse(serviceUrl).buildUpon();
            URL url = new URL(builtUri.toString());

            // Open a HTTP connection to the URL
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST"); // Set Method to POST
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.connect();

            DataOutputStream dout = new DataOutputStream(urlConnection.getOutputStream());

            Iterator<Map.Entry<String, String>> ite = dicParams.entrySet().iterator();

            // Add the session id to all the requests
            if (sessionId != null) {
                dout.writeBytes("--" + boundary + "\r\n"); // Send a form boundary
                dout.writeBytes("Content-Disposition: form-data; name=\"" + SESSION_ID_KEY + "\"" + "\r\n");
                dout.writeBytes("\r\n"); // Append new line
                dout.writeBytes(sessionId + "\r\n"); // Append new line
            }

            // filesDef must be non-null. All file parts are written before any plain fields.
            Iterator<Map.Entry<String, String>> fileIt = filesDef.entrySet().iterator();

            while (fileIt.hasNext()) {
                Map.Entry pairs = fileIt.next();
                String filePath = String.valueOf(pairs.getValue());
                String fileKey = String.valueOf(pairs.getKey());
                // A missing or unreadable file throws an IOException, which the catch below
                // reports as ConnectException.
                FileInputStream fi=new FileInputStream(new File(filePath));

                // Write each file as its own form part
                dout.writeBytes("--" + boundary + "\r\n");
                // The path as given is sent as the filename, directories included.
                dout.writeBytes("Content-Disposition: form-data; name=\"" + fileKey + "\";filename=\"" + filePath + "\"" + "\r\n");
                dout.writeBytes("\r\n");

                // Each read is capped at 1 MiB, which is 1,048,576 bytes.
                final int maxBufferSize=1 * 1024 * 1024;

                int bytesAvailable = fi.available();
                // The buffer is sized to what the stream reports as available, capped at 1 MiB; a
                // 300 KB file gets a 300 KB buffer.
                int bufferSize = Math.min (bytesAvailable,maxBufferSize);
                byte[] buffer = new byte[bufferSize];

                int bytesRead = fi.read(buffer, 0, bufferSize);
                // Copying stops as soon as a read returns 0 or -1.
                while (bytesRead > 0) {
                    dout.write(buffer, 0, bytesRead);
                    bytesAvailable = fi.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fi.read(buffer, 0, bufferSize);
                }

                // A CRLF separates the raw file bytes from the next boundary line.
                dout.writeBytes("\r\n");

                // Each file entry is removed after it is sent, so the caller's file map ends up
                // empty.
                fileIt.remove();
            }

            while (ite.hasNext()) {
                Map.Entry pairs = ite.next();
                dout.writeBytes("--" + boundary + "\r\n"); // Send a form boundary
                dout.writeBytes("Content-Disposition: form-data; name=\"" + pairs.getKey() + "\"" + "\r\n");
                dout.writeBytes("\r\n"); // Append new line
                dout.write((pairs.getValue() + "\r\n").getBytes("UTF-8")); // Append new line

                // Plain fields are removed as they are written, leaving the caller's map empty.
                ite.remove();
            }
            dout.writeBytes("--" + boundary + "--\r\n"); // Close multipart form data

            dout.flush();
            dout.close();

            InputStream inputStream = urlConnection.getInputStream();

            StringBuffer buffer = new StringBuffer();
            if (inputStream == null) {
                // Nothing to do.
                return null;
            }

            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line + "\n");
            }

            if (buffer.length() == 0) {
                // Stream was empty.  No point in parsing.
                return null;
            }
            responseResult = buffer.toString();
            JSONObject dicResult = new JSONObject(responseResult);

            int status = dicResult.getInt(TallyWebRequest.STATUS_KEY);
            if (status == 0) {
                String errorString = dicResult.getString(TallyWebRequest.DATA_KEY);
                throw new TallyResponseException(errorString);
            }

        } catch (IOException e) {

            // Any IOException, including a file read failure, is rethrown as ConnectException with
            // the original message.
            throw new ConnectException(e.getMessage());
        } catch (JSONException e) {
            // The response could not be parsed as JSON
            Log.v(LOG_TAG, responseResult);
            throw new TallyResponseException("Invalid response from Server");
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                    Log.v(LOG_TAG, responseResult);
                    throw new TallyResponseException("Invalid response from Server");
                }
            }
        }

        return responseResult;

    }
	

    /**
     * The value ends in "v" so that the underscore-joined app version can be appended directly
     * after it. The system property tss.service.url points it at another server, such as the
     * stand-in in stubs/server.
     */
    public final static String SERVICE_URL = System.getProperty("tss.service.url", "https://app-service.example/app/v");
    /**
     * When Status is 0, this field holds the server's error text, which becomes the exception
     * message.
     */
    private final static String DATA_KEY = "Data";


    /**
     * JSON status key
     */
    private final static String STATUS_KEY = "Status";

    /**
     * JSON Error ID key
     */
    private final static String ERROR_ID_KEY = "ErrorID";
    /**
     * Form field and query parameter name of the session id
     */
    private final static String SESSION_ID_KEY = "SessionID";

    /**
     * Error id to identify that session is invalid
     */
    private final static String ERROR_ID_SESSION_INVALID = "30002";

}
