/*
 * Runs one HTTP GET or form POST off the UI thread and reports the outcome to a weakly held
 * delegate, optionally caching JSON bodies in a local database keyed by URL. When saved_for is
 * set, onPreExecute checks the cache first: it either clears the entry, or delivers a stored body
 * and cancels, or falls through to beforeLoading. doInBackground builds a client with timeouts and
 * headers, then either buffers the body as text or, for certain URL paths with a
 * non-ListFragmentLeft delegate, keeps an open Reader over the stream. onPostExecute parses the
 * text into json or jsonArray or passes the Reader on, caches good results and closes the streams.
 * onPostExecute and onCancelled both end through hideDialog.
 */
package com.sollelio.querydayapp;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sollelio.querydayapp.helpers.MyDbHelper;
import com.sollelio.querydayapp.ssl.MySSLSocketFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIConnection extends AsyncTask<Object, String, Reader> {

    HttpResponse response;
    InputStream content;
    private StringBuilder sbuilder;
    WeakReference<APIConnectionInterface> mInterface;
    protected String url;
    private APIConnectionMethod mmode;
    private String sresponse = "";
    private Activity activity;
    private JSONObject json;
    private JSONArray jsonArray;
    protected String prog_msg = "";
    private int httpResponseCode = 0;
    /**
     * Connect timeout in milliseconds, applied to the client in doInBackground.
     */
    private final int timeoutConnection = 15000;
    /**
     * Read timeout in milliseconds for waiting on response data.
     */
    private final int timeoutSocket = 30000;
    private MyApplication MyApp;
    private boolean is_other_type_post = false;
    private boolean google = false;
    private boolean isPrivate = false;
    /**
     * -1 turns caching off, 0 forces a refetch, and a positive value is a lifetime in seconds
     * added to the store time.
     */
    protected long saved_for = -1;
    /**
     * Non-null only on the raw-stream path. doInBackground returns it, so onPostExecute treats a
     * null result as "parse the buffered text".
     */
    Reader reader = null;
    private JSONObject jsonPost;
    BufferedReader buffer = null;
    public enum APIConnectionMethod {
        GET,
        POST,
    }

    /**
     * When true, each top-level key of jsonPost becomes its own form field; {"a":1,"b":"x"} is
     * sent as a=1&b=x instead of as one input field.
     */
    public void otherPostType(boolean b){
        this.is_other_type_post = b;
    }

    /**
     * When true, the Authorization header is left off even for a logged-in user.
     */
    public void googleType(boolean b){
        this.google = b;
    }

    public APIConnection(APIConnectionInterface thisdelegate, Context c, APIConnectionMethod mode, JSONObject post, String url, Activity ac, String progress_msg) {
        // Uses a save_for of -1, so this request neither reads nor writes the cache.
        this(thisdelegate, c, mode, post, url, ac, progress_msg, -1);
    }

    public APIConnection(
            APIConnectionInterface thisdelegate,
            Context c,
            APIConnectionMethod mode,
            JSONObject post,
            String url, Activity ac,
            String progress_msg,
            int save_for
    ) {
        mInterface = new WeakReference<APIConnectionInterface>(thisdelegate);
        mmode = mode;
        jsonPost = post;
        this.url = url;

        this.activity = ac;
        this.prog_msg = progress_msg;
        this.saved_for = save_for;
    }

    /**
     * No delegate is given, so mInterface stays null and the null-guarded delegate calls in
     * onPreExecute, GoRunning and hideDialog do nothing. saved_for is -1, so the cache is skipped.
     */
    public APIConnection(APIConnectionMethod mode, JSONObject post, String url, Activity ac) {
        mmode = mode;
        jsonPost = post;
        this.url = url;
        this.activity = ac;
        this.prog_msg = null;
        this.saved_for = -1;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The cache is consulted only when caching is on for this request.
        if(this.isPrivate == false && saved_for != -1){
            MyDbHelper mdb = new MyDbHelper(activity.getApplicationContext());

            // 0 drops the stored entry and lets the request run. onPostExecute then stores the
            // fresh body with an expiry equal to its own timestamp.
            if(saved_for==0 && mdb!=null){
                mdb.removeJson(url);
            } else {
                String jdb = mdb.getJson(url);

                // A stored literal "null" counts as no entry.
                if (jdb != null && !jdb.equals("null")) {

                    // For these three paths, ListFragmentLeft delegates get parsed JSON. Other
                    // delegates get a Reader to parse themselves.
                    if(url.contains("/query/") || url.contains("/check_version/") || url.contains("/myqueries/")){

                        if (mInterface.get() instanceof ListFragmentLeft) {
                            // BufferedReader for DB
                            try {
                                // Text starting with "[" is parsed as an array and anything else
                                // as an object. The other field stays null, so the delegate can
                                // tell which one it got.
                                if(jdb.startsWith("[")){
                                    jsonArray = new JSONArray(jdb);
                                } else {
                                    json = new JSONObject(jdb);
                                }
                                if (mInterface != null) {
                                    mInterface.get().onDataArrival(this, json, jsonArray, 200);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // StringReader for DB
                            Reader targetReader = null;
                            try {
                                targetReader = new StringReader(jdb);
                                if (mInterface != null) {
                                    mInterface.get().onDataArrivalDOM(this, targetReader, 200);
                                }
                            } catch (NullPointerException error) {
                            } finally {
                                try {
                                    // The reader is closed right after the callback, so
                                    // onDataArrivalDOM must finish reading it before returning.
                                    targetReader.close();
                                    Log.println(Log.ASSERT,"Close TargetReader DB", "Close TargetReader DB");
                                } catch (IOException error) {
                                }
                            }
                        }
                    } else {
                        try {
                            if(jdb.startsWith("[")){
                                jsonArray = new JSONArray(jdb);
                            } else {
                                json = new JSONObject(jdb);
                            }

                            if (mInterface != null) {
                                mInterface.get().onDataArrival(this, json, jsonArray, 200);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (mdb != null) {
                        mdb.closeIfOpen();
                    }
                    // A cache hit stops the task here, so no request is sent. AsyncTask then ends
                    // the task through onCancelled, which calls afterLoading.
                    cancel(true);
                    return;
                } else {
                    if (mdb != null) {
                        mdb.closeIfOpen();
                    }
                }
            }
        }

        if (mInterface != null) {
            // Reached only when no cached body was delivered.
            mInterface.get().beforeLoading(this);
        }
    }

    @Override
    protected Reader doInBackground(Object... params) {
        try {
            if (activity == null){
                cancel(true);
                return null;
            }

            // The application supplies the login state and access token used for the Authorization
            // header.
            MyApp = (MyApplication) activity.getApplication();

            sbuilder = new StringBuilder();

            // Trims the URL and encodes spaces before it is used to build the request.
            url = convertURL(url);

            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);

            if(url.startsWith("https")){
                // https URLs get a client whose https scheme on port 443 uses a TLS socket
                // factory.
                httpClient = sslClient(httpClient);
            }

            if (mmode == APIConnectionMethod.GET) {

                HttpGet httpGet = new HttpGet(url);
                //Adding Language
                httpGet.addHeader("HTTP_DEVICE_LANG",Locale.getDefault().getLanguage());
                //Changing Accept-Language header
                httpGet.addHeader("Accept-Language",Locale.getDefault().getLanguage());
                //Changing User-Agent header
                httpGet.addHeader("User-Agent",activity.getPackageName() + " " + System.getProperty("http.agent"));
                //Adding access_token
                if(MyApp.getLogedStatus() && this.google == false){
                    httpGet.addHeader("Authorization", "Bearer "+ MyApp.access_token);
                }

                try{
                    response = httpClient.execute(httpGet);

                    content= response.getEntity().getContent();
                    httpResponseCode = response.getStatusLine().getStatusCode();
                    String line = "";

                    // These paths share the split used in onPreExecute. ListFragmentLeft delegates
                    // need the whole body as text, and others get a stream.
                    if(url.contains("/query/") || url.contains("/check_version/") || url.contains("/myqueries/")){
                        if (mInterface.get() instanceof ListFragmentLeft) {
                            // BufferedReader for network
                            buffer = new BufferedReader(new InputStreamReader(content));
                            // readLine drops line breaks, so GET bodies are joined with no
                            // separator. POST bodies go through convertStreamToString, which keeps
                            // a newline after each line.
                            while ((line = buffer.readLine()) != null) {
                                sbuilder.append(line);
                            }
                        } else {
                            // Reader for network
                            reader = new InputStreamReader(content);
                        }
                    } else {
                        // Default Saver BufferedReader for network
                        buffer = new BufferedReader(new InputStreamReader(content));
                        while ((line = buffer.readLine()) != null) {
                            sbuilder.append(line);
                        }
                    }
                } catch (IOException e) {
                    // A protocol error is an IOException too. onCancelled then calls afterLoading
                    // on the UI thread.
                    e.printStackTrace();
                    httpGet.abort();
                    cancel(true);
                }

            } else {
                // Everything except GET is sent as a URL-encoded form POST.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                if (is_other_type_post) {
                    try {
                        Iterator<String> iter = (Iterator<String>) jsonPost.keys();
                        while (iter.hasNext()) {
                            try {
                                String key = iter.next();
                                String value = null;

                                Object valueObj = jsonPost.get(key);
                                // Nested objects and arrays are sent as their JSON text.
                                value = valueObj.toString();

                                nameValuePairs.add(new BasicNameValuePair(key, value));
                            } catch (JSONException e) {
                                continue;
                            }
                        }
                    } catch (Exception e) {
                        // no post value
                    }
                } else {
                    // The whole object goes in one field, so {"a":1} is sent as input={"a":1} once
                    // URL-encoded.
                    nameValuePairs.add(new BasicNameValuePair("input", jsonPost.toString()));
                }

                HttpPost post = new HttpPost(url);
                //Adding Language
                post.addHeader("HTTP_DEVICE_LANG", Locale.getDefault().getLanguage());
                //Changing Accept-Language header
                post.addHeader("Accept-Language",Locale.getDefault().getLanguage());
                //Changing User-Agent header
                post.addHeader("User-Agent", activity.getPackageName()+" "+System.getProperty("http.agent"));
                //Adding access_token
                if(MyApp.getLogedStatus() && this.google == false){
                    post.addHeader("Authorization", "Bearer "+ MyApp.access_token);
                }

                try {
                    // Fields are encoded as UTF-8 form data.
                    UrlEncodedFormEntity urlen = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
                    post.setEntity(urlen);
                } catch (UnsupportedEncodingException e) {

                }

                try {

                    response = httpClient.execute(post);
                    httpResponseCode = response.getStatusLine().getStatusCode();
                    if(url.contains("/query/") || url.contains("/check_version/") || url.contains("/myqueries/")){
                        if (mInterface.get() instanceof ListFragmentLeft) {
                            // convertStreamToString closes the entity stream itself, so content
                            // stays null on this path.
                            sresponse = convertStreamToString(response.getEntity().getContent());
                        } else {
                            content = response.getEntity().getContent();
                            reader = new InputStreamReader(content);
                        }
                    } else {
                        sresponse = convertStreamToString(response.getEntity().getContent());
                    }

                } catch (Exception e) {
                    // A code of 0 means execute threw before any status line arrived. The delegate
                    // is told at once on the UI thread, with code 0 and whatever json, jsonArray
                    // or reader hold, unless it is gone. The task is cancelled, so onPostExecute
                    // delivers nothing more and onCancelled calls afterLoading.
                    if(httpResponseCode == 0){
                        cancel(true);
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (mInterface == null || mInterface.get() == null) return;
                                if(url.contains("/query/") || url.contains("/check_version/") || url.contains("/myqueries/")){
                                    if (mInterface.get() instanceof ListFragmentLeft) {
                                        mInterface.get().onDataArrival(APIConnection.this, json, jsonArray, httpResponseCode);
                                    } else {
                                        mInterface.get().onDataArrivalDOM(APIConnection.this, reader, httpResponseCode);
                                    }
                                } else {
                                    mInterface.get().onDataArrival(APIConnection.this, json, jsonArray, httpResponseCode);
                                }
                            }
                        });
                    }

                    e.printStackTrace();
                    post.abort();
                }
            }

        } catch (RuntimeException e) {
            // Any failure while building or sending the request cancels the task, so onCancelled
            // runs instead of onPostExecute.
            cancel(true);
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            cancel(true);
            e.printStackTrace();
            return null;
        }
        // Still null unless the raw-stream path set it.
        return reader;
    }

    protected void onProgressUpdate(Integer... progress) {

    }

    @Override
    protected void onPostExecute(final Reader reader) {
        try {
            // Raw-stream path: onPostExecute already runs on the UI thread, so runOnUiThread calls
            // onDataArrivalDOM at once, before the finally block closes the reader.
            if (reader != null) {
                if(!activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            mInterface.get().onDataArrivalDOM(APIConnection.this, reader, httpResponseCode);
                        }
                    });
                }
            } else {
                if(mmode == APIConnectionMethod.GET){
                    // An empty GET body makes the JSONObject constructor throw. The catch below
                    // then delivers the code with no JSON.
                    if(sbuilder.toString().startsWith("[")){
                        jsonArray = new JSONArray(sbuilder.toString());
                    } else {
                        json = new JSONObject(sbuilder.toString());
                    }

                    sbuilder.setLength(0);
                    sbuilder.trimToSize();
                    sbuilder = null;
                } else {
                    // Unlike GET, an empty POST body is delivered as an empty JSONObject rather
                    // than throwing.
                    if(sresponse.startsWith("[")){
                        jsonArray = new JSONArray(sresponse);
                    } else if(sresponse.length() > 0) {
                        json = new JSONObject(sresponse);
                    } else {
                        json = new JSONObject();
                    }
                    sresponse = "";
                }
            }

            // If the activity is finishing, nothing is delivered or cached, but the streams are
            // still closed and hideDialog still runs.
            if(!activity.isFinishing()){
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The raw-stream path has already delivered, so GoRunning runs only for
                        // parsed JSON.
                        if(reader == null){
                            GoRunning();
                        }
                    }
                });

                if(saved_for != -1){
                    MyDbHelper mdb = new MyDbHelper(activity.getApplicationContext());

                    // A code of 0 means no status line was read.
                    if(httpResponseCode == 0 || httpResponseCode == 500 || httpResponseCode == 206 || httpResponseCode == 406 || httpResponseCode == 401){
                        // error responses are not cached
                    } else {
                        if(jsonArray != null){
                            // Times are in seconds. With saved_for 3600 and a store time T, the
                            // entry is saved with an expiry of T + 3600.
                            long time_stamp = System.currentTimeMillis() / 1000;

                            mdb.insertJson(url, jsonArray.toString(), time_stamp, saved_for, (saved_for + time_stamp));
                        } else if(json != null){
                            long time_stamp = System.currentTimeMillis() / 1000;

                            mdb.insertJson(url, json.toString(), time_stamp, saved_for, (saved_for + time_stamp));
                        } else if (reader != null) {
                            long time_stamp = System.currentTimeMillis() / 1000;

                            if (mInterface != null) {
                                // The body was streamed to the delegate and never held here, so
                                // the delegate stores it itself.
                                mInterface.get().saveOnDbDOM(this, time_stamp, saved_for, url);
                            }
                        }

                        mdb.closeIfOpen();
                    }
                }

                json = null;
                jsonPost = null;
                jsonArray = null;
            }
        } catch (RuntimeException e) {
            // Nulling the delegate first means hideDialog in the finally block does not call
            // afterLoading for this failure.
            mInterface = null;
            cancel(true);
            e.printStackTrace();
        } catch (Exception e) {
            // A body that is not JSON, such as an error page: the delegate gets the code alone.
            if(!activity.isFinishing()){
                GoRunning();
            }
            cancel(true);
            e.printStackTrace();
        }finally {
            // This closes the Reader handed to onDataArrivalDOM, so the delegate cannot keep
            // reading it later.
            if (reader != null) {
                try {
                    reader.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
            if(content != null){
                try {
                    content.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
                content = null;
            }
            if(buffer != null){
                try {
                    buffer.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
                buffer = null;
            }
            hideDialog();
        }
    }

    @Override
    protected void onCancelled() {
        // Runs after any cancel from the steps above, so the delegate's loading state still ends.
        hideDialog();
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 and returns the total. For example, 2500
     * bytes might arrive as 1024, 1024 and 452. Neither stream is closed.
     */
    public int copy(InputStream in, OutputStream out) throws IOException {
        int bytesCopied=0;
        byte[] buffer=new byte[1024];
        int bytesRead=0;

        while (bytesRead!=-1) {
            bytesRead=in.read(buffer);
            if (bytesRead!=-1) {
                bytesCopied+=bytesRead;
                out.write(buffer, 0, bytesRead);
            }
        }

        return bytesCopied;
    }

    /**
     * Callbacks for the task's lifecycle. The task keeps only a weak reference, so the delegate
     * must be held elsewhere to get results.
     */
    public interface APIConnectionInterface {
        void onDataArrival(APIConnection apiConnection, JSONObject json, JSONArray jsonArray, int httpResponseCode);
        void onDataArrivalDOM(APIConnection apiConnection, Reader reader, int httpResponseCode);
        void beforeLoading(APIConnection apiConnection);
        void afterLoading(APIConnection apiConnection);
        void saveOnDbDOM(APIConnection apiConnection, long time_stamp, long saved_for, String url);
    }

    /**
     * Delivers the parsed JSON: exactly one of json or jsonArray is set after a successful parse.
     * Nothing is delivered once the delegate is gone.
     */
    public void GoRunning(){
        // Delivers with whatever code was read, including when parsing failed and both JSON fields
        // are null.
        if(mInterface != null && mInterface.get() != null){
            mInterface.get().onDataArrival(APIConnection.this, json, jsonArray, httpResponseCode);
        }
    }

    private void hideDialog() {
        // Shared by onPostExecute and onCancelled, so afterLoading ends each run that reaches
        // either one, while the delegate is still held.
        if(mInterface != null && mInterface.get() != null) {
            mInterface.get().afterLoading(this);
        }
    }

    /**
     * Appends a newline after every line, including the last. On an IOException it returns what
     * was read so far, and it always closes the stream.
     */
    private static String convertStreamToString(InputStream is){
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {

        } finally {
            try {
                is.close();
            } catch (IOException e) {

            }
        }
        return sb.toString();
    }

    public static String convertURL(String str) {
        String newStr = null;
        try {
            // Only spaces are encoded, so " a b " becomes "a%20b". A null input is caught and
            // returns null.
            newStr = str.trim().replace(" ", "%20");
        } catch (Exception e) {
            // do not throw exception
        }
        return newStr;
    }

    public static HttpClient sslClient(HttpClient httpclient) {

        DefaultHttpClient ret = null;

        try {
            // default trust managers validate the server certificate
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null arguments make the context use the platform's default key and trust managers.
            ctx.init(null, null, null);

            SSLSocketFactory ssf = new MySSLSocketFactory(ctx);
            ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            ClientConnectionManager ccm = httpclient.getConnectionManager();
            SchemeRegistry sr = ccm.getSchemeRegistry();
            sr.register(new Scheme("https", ssf, 443));
            // The new client shares the old client's connection manager and params, so the https
            // registration above applies to it. If any step throws, null is returned.
            ret = new DefaultHttpClient(ccm, httpclient.getParams());

        } catch (Exception e) {

        }

        return ret;
    }
}
