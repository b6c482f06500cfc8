/*
 * Shows one server-provided text page, with its title in the header and its HTML body in a
 * WebView, choosing the page by the "pageDetailID" preference that another screen saves before
 * opening this one. onCreate starts detailPageTask, which blocks touch and shows a dialog. The
 * task fetches the page on a background thread, then on the main thread fills the title and
 * WebView or toasts the server's reason. Finally it dismisses the dialog and restores touch.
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
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class TosPrivacyActivity extends AppCompatActivity {
    private WebView webView;
    private TextView theTopText;
    private ImageView imgBack;
    private detailPageTask pageTask;

    private void DisableUserInteraction() {
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void EnableUserInteraction() {
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Sends the request with an empty token. A page id that was never saved gives a URL ending in
     * "/page/".
     */
    public String detailPage() {
        String pageid = getInfo("pageDetailID");
        WebRequest webreq = new WebRequest();
        String url = "https://app-backend.example/api/v5/page/"+pageid;
        String response = webreq.GetServiceCallSecure(url, "");
        MyLog.i("Trivia","WebRequest: "+url+" -->" + response);
        return response;
    }

    /**
     * A single-use fetch of the selected page, created in onCreate and referenced again in
     * onDestroy to close its dialog.
     */
    public class detailPageTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog = null;
        private Context mcontext = null;
        detailPageTask(Context context){
            this.mcontext = context;
        }
        @Override
        protected String doInBackground(Void... params) {
            return fetchDetailPage(params);
        }

        protected String fetchDetailPage(Void... params) {
            String Info = detailPage();

            return Info;
        }

        protected void reportProgress(Void... progs){

        }

        protected void showDetailPage(String resultStr) {
            MyLog.i("Trivia","progress 4 " + resultStr);
            boolean Success = false;
            try {
                JSONObject jsonObj = new JSONObject(resultStr);
                String result = jsonObj.getString("success");

                // As elsewhere, only a "success" text equal to "true" in any letter case counts as
                // success.
                if(Boolean.valueOf(result))
                {
                    // "data" is fetched as a string and parsed again, so both a nested object and
                    // a JSON string work. The title and description keys must both be present.
                    JSONObject jsonpage = new JSONObject(jsonObj.getString("data"));
                    String pageTitle = jsonpage.getString("title");
                    String pageBody = jsonpage.getString("description");

                    //set title
                    theTopText = (TextView) findViewById(R.id.topText);
                    theTopText.setText(pageTitle);

                    //set html data
                    webView = (WebView) findViewById(R.id.webView);
                    // The page HTML is rendered without running scripts.
                    webView.getSettings().setJavaScriptEnabled(false);
                    // The empty base URL and history URL mean the body is loaded as raw markup in
                    // UTF-8, not fetched from the network.
                    webView.loadDataWithBaseURL("",pageBody,"text/html", "UTF-8","");

                }
                else
                {
                    String reason = jsonObj.getString("reason");
                    CustomToast.MakeToastLong(getApplicationContext(),reason);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.i("Trivia",e.toString());
            }
            // Runs after success, a server failure and a parse error alike.
            progressDialog.dismiss();
            EnableUserInteraction();
        }
        @Override
        protected void onPreExecute() {
            DisableUserInteraction();
            super.onPreExecute();
            progressDialog = new ProgressDialog(mcontext);
            progressDialog.setMessage(getText(R.string.tx_pleasewait));
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Void... item) {
            reportProgress(item);
        }
        @Override
        protected void onPostExecute(String resultStr) {
            showDetailPage(resultStr);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tos_privacy);
        // permitAll removes StrictMode thread checks, including network and disk access, for this
        // thread.
        if (Build.VERSION.SDK_INT > 8)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        imgBack = (ImageView) findViewById(R.id.imgback);
        imgBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        pageTask = new detailPageTask(TosPrivacyActivity.this);
        pageTask.execute();
    }

    @Override
    protected void onDestroy() {
        // A fetch still running (the screen turned or closed) takes its dialog with it; the
        // later dismiss in onPostExecute then does nothing.
        pageTask.progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Same shared data file and key scheme as in SettingsActivity. apply() makes the value visible
     * to readers at once.
     */
    public void saveInfoMainActivity(String Key, String Value) {
        SharedPreferences dataSaved = getSharedPreferences(Constants.SAVED_SHARED_DATA, MODE_PRIVATE);
        SharedPreferences.Editor editor = dataSaved.edit();
        editor.putString(Key, Value);
        editor.apply();
    }

    /**
     * Returns "" when the key is absent.
     */
    public String getInfo(String Key) {
        SharedPreferences dataSaved = getSharedPreferences(Constants.SAVED_SHARED_DATA, MODE_PRIVATE);
        return dataSaved.getString(Key, "");
    }
}
