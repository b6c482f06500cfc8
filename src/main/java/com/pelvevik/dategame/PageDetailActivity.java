/*
 * Shows one content page fetched from the server. onCreate starts detailPageTask, which blocks
 * touches and shows a progress dialog. It then calls detailPage on a background thread, using the
 * page id and token kept in shared preferences. Back on the main thread, the title goes into the
 * header and the description HTML is rendered in the WebView, or the server's reason is shown as a
 * toast. Touches and the dialog are released once the response has been handled, including after a
 * JSON error.
 */
package com.pelvevik.dategame;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class PageDetailActivity extends AppCompatActivity {

    /**
     * Closes the screen on tap; it is wired up in onCreate.
     */
    ImageView backButton;
    WebView webView;
    TextView titleText;
    /**
     * Held so onDestroy can reach the task's progress dialog.
     */
    detailPageTask pageTask;

    /**
     * Makes the window ignore all touches until EnableUserInteraction clears the same flag, so
     * nothing can be tapped while the page loads.
     */
    private void DisableUserInteraction(){
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void EnableUserInteraction(){
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Runs on the background thread and returns the raw response body for onPostExecute to parse.
     * The page id and token are read from shared preferences, so whoever opens this screen must
     * store "pageDetailID" first.
     */
    public String detailPage() {
        String id = getInfo("pageDetailID");
        String url = "https://app.example/api/v5/page/" + id;
        String jwt  = getInfo("jwt");
        String result = new WebRequest().GetServiceCallSecure(url, jwt);
        MyLog.i("Trivia", "WebRequest: " + url + " -->" + result);
        return result;
    }

    /**
     * Lifecycle is onPreExecute (lock the UI, show the dialog), then doInBackground (network
     * call), then onPostExecute (fill the views and unlock).
     */
    public class detailPageTask extends AsyncTask<Void, Void, String> {
        /**
         * Created in onPreExecute, so it is set before onPostExecute or onDestroy use it.
         */
        private ProgressDialog progressDialog = null;
        private Context mcontext = null;
        detailPageTask(Context c ){
            this.mcontext = c;
        }
        @Override
        protected String doInBackground(Void... params) {
            return detailPage();
        }

        @Override
        protected void onPostExecute(String result) {
            MyLog.i("Trivia", "progress 4 " + result);
            Boolean success = false;
            try {
                JSONObject jObject = new JSONObject(result);
                // Boolean.valueOf is true only for the text "true" in any letter case, so a
                // "success" of "1" or "yes" takes the failure branch.
                success  = Boolean.valueOf(jObject.getString("success"));

                if (success) {
                    // getString returns the value's JSON text, so "data" parses here whether it
                    // arrives as a nested object or as a string holding JSON.
                    JSONObject jObjectData = new JSONObject(jObject.getString("data"));

                    String title = jObjectData.getString("title");
                    String description = jObjectData.getString("description");
                    titleText = (TextView) findViewById(R.id.topText);
                    titleText.setText(title);

                    webView = (WebView) findViewById(R.id.webView);

                    WebSettings webSettings = webView.getSettings();
                    // The HTML is rendered with scripts off.
                    webSettings.setJavaScriptEnabled(false);

                    webView.loadDataWithBaseURL("", description, "text/html", "UTF-8","");
                }
                else {
                    // On failure the response must carry "reason"; without it a JSONException
                    // skips the toast.
                    String reason  = jObject.getString("reason");
                    CustomToast.MakeToastLong(getApplicationContext(),reason);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.i("Trivia",e.toString());
            }

            // Placed after the try/catch so a failed or malformed response still closes the dialog
            // and unlocks the screen.
            progressDialog.dismiss();
            EnableUserInteraction();
        }

        @Override
        protected void onPreExecute() {
            // Touches are locked before the dialog appears, so the user can't act between the tap
            // and the load.
            DisableUserInteraction();
            super.onPreExecute();
            progressDialog = new ProgressDialog(mcontext);
            progressDialog.setMessage(getText(R.string.tx_pleasewait));
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

    }

    /**
     * Reads one string from the app-private preferences file that every screen shares; values
     * saved elsewhere show up here by key.
     */
    public String getInfo(String key) {
        SharedPreferences shared;
        String dataSaved = "";
        shared = getSharedPreferences(Constants.SAVED_SHARED_DATA, Context.MODE_PRIVATE);
        dataSaved = (shared.getString(key, ""));
        return dataSaved;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk later, so a getInfo
     * call made right after sees the new value.
     */
    public void saveInfoMainActivity(String key, String data) {
        SharedPreferences sharedPrefs;
        sharedPrefs = getSharedPreferences(Constants.SAVED_SHARED_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(key, data);
        editor.apply();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_detail);

        if (Build.VERSION.SDK_INT > 8) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        backButton = (ImageView) findViewById(R.id.imgback);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });

        // The fetch starts as soon as the layout is set, passing this activity as the dialog's
        // context.
        pageTask = new detailPageTask(this);
        pageTask.execute();
    }

    @Override
    protected void onDestroy() {
        // A page still loading (the screen turned or closed) takes its dialog with it; the
        // dismiss in onPostExecute then finds it closed and does nothing.
        pageTask.progressDialog.dismiss();
        super.onDestroy();
    }

}
