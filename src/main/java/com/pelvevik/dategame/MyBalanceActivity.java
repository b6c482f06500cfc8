/*
 * Shows the user's balance and PayPal address, and lets them send a new PayPal address to the
 * server. onCreate starts userDataTask, which fetches the user's details with a GET carrying the
 * stored JWT and fills the balance text and the PayPal field. The send button starts a
 * RegPaypalTask that POSTs the field's text. Both requests build the number from the country code
 * and phone number stored in one shared preferences file, and the fetch saves any fresh JWT the
 * server returns. Each task blocks touches on the window in onPreExecute and lifts the block once
 * its result has been handled.
 */
package com.pelvevik.dategame;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBalanceActivity extends AppCompatActivity {
    /**
     * Kept so onDestroy can reach the fetch task's progress dialog; it is set in onCreate.
     */
    private userDataTask dataTask;

    /**
     * Makes the whole window ignore touches while a request runs; EnableUserInteraction has to
     * follow or the screen stays frozen.
     */
    private void DisableUserInteraction() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
    private void EnableUserInteraction() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Runs on RegPaypalTask's worker thread. It joins the stored country code and phone number
     * into one string, sends it with the PayPal text and the stored JWT, and returns the raw
     * response body for onRegPaypalResult to parse.
     */
    public String RegPaypal() {

        // create the request variables
        HashMap<String, String> vars = new HashMap<>();

        // Unsaved keys come back as "", so a missing country code just gives a shorter number, not
        // null.
        String countrycode = getInfo("countrycode");
        String phone = getInfo("phonenumber");
        String paypal = ((EditText) findViewById(R.id.et_paypal)).getText().toString();

        // add the values to a hashmap of type <string, string>

        vars.put("phonenumber", countrycode + phone);
        vars.put("paypal", paypal);
        final String JWT_val = getInfo("jwt");
        // call the webservice and capture its output
        String returnStr = new WebRequest().makeWebServiceCall("https://api.example/api/v5/updatePaypal", WebRequest.POST, vars, JWT_val);
        // ws link plus hashmap variables
        MyLog.i("Trivia", "Regpaypal: " + vars.toString());
        // print the result. It may also be stored in a variable then returned by the function
        MyLog.i("Trivia", returnStr);

        return  returnStr;
    }

    /**
     * Reads one string from the app's private preferences file, falling back to "" for a key that
     * was never saved.
     */
    public String getInfo(String key) {
        SharedPreferences sharedPreferences = getSharedPreferences(Constants.SAVED_SHARED_DATA, MODE_PRIVATE);
        String value = sharedPreferences.getString(key,"");
        return value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_balance);

        // Lifts StrictMode's thread checks so that disk or network work on the main thread is not
        // flagged.
        if (Build.VERSION.SDK_INT > 8)
        {
            StrictMode.ThreadPolicy policy = new
                    StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        ImageView imgBack = (ImageView) findViewById(R.id.imgback);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Fetches the balance and PayPal address as soon as the layout is set. The task is kept in
        // a field for onDestroy.
        dataTask = new userDataTask(this);
        dataTask.execute();

        Button btn_send = (Button) findViewById(R.id.btnSEnd);
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new task on every tap, since an AsyncTask instance can be executed only once.
                new RegPaypalTask().execute();
            }
        });

    }

    @Override
    protected void onDestroy() {
        // A fetch still running (the screen turned or closed) takes its dialog with it; the
        // later dismiss in onPostExecute then does nothing.
        dataTask.progressDialog.dismiss();
        super.onDestroy();
    }


    /**
     * Stores one string in the shared preferences file. apply writes to disk in the background,
     * but getInfo sees the new value at once.
     */
    public void saveInfoMainActivity(String key, String saveInfo) {

        SharedPreferences sharedPreferences = getSharedPreferences(Constants.SAVED_SHARED_DATA, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(key, saveInfo);

        editor.apply();
    }

    /**
     * A GET with the combined number encoded in the path, e.g. country code "44" and phone
     * "7700" give ".../userDetails/447700".
     */
    public String userData() {
        String countrycode = getInfo("countrycode");
        String phone = getInfo("phonenumber");
        final String JWT_val = getInfo("jwt");
        // The number is URI-encoded because it becomes a path segment; for example a leading '+'
        // is sent as %2B.
        String returnStr = new WebRequest().GetServiceCallSecure("https://api.example/api/v5/userDetails/" + Uri.encode(countrycode + phone), JWT_val);
        // ws link plus hashmap variables
        MyLog.i("Trivia", "WebRequest: https://api.example/api/v5/userDetails/" + countrycode + phone + " -->" + countrycode + phone + returnStr);

        return  returnStr;
    }

    /**
     * Loads the user's details off the main thread and shows them. The context passed in is the
     * activity, and the progress dialog is built on it.
     */
    public class userDataTask extends AsyncTask<Void, Void, String> {

        /**
         * Created in onPreExecute and dismissed either after the result is handled or by
         * onDestroy.
         */
        private ProgressDialog progressDialog = null;
        private Context mcontext= null;
        userDataTask(Context context) {
            mcontext = context;
        }
        protected String doUserData(Void... voids) {

            return userData();
        }

        /**
         * Runs on the main thread. Boolean.valueOf is true only for "true" in any letter case, so
         * "1" or "yes" count as failure.
         */
        protected void onUserDataResult(String result) {
            MyLog.i("Trivia", "progress 4 " + result);
            Boolean success = false;
            try {
                JSONObject obj = new JSONObject(result);
                success = Boolean.valueOf(obj.getString("success"));
                // A returned jwt replaces the stored one, so later requests send the newest token.
                if (obj.has("jwt")) {
                    String JWT = obj.getString("jwt");
                    saveInfoMainActivity("jwt", JWT);
                }

                if (success) {
                    // getString also turns a nested object into its text, so "data" may be either
                    // a JSON object or a JSON-encoded string.
                    JSONObject respObj = new JSONObject(obj.getString("data"));
                    String currentbalance = respObj.getString("currentbalance");
                    String paypal = respObj.getString("paypal");
                    ((TextView) findViewById (R.id.tv_balance)).setText(currentbalance);
                    ((EditText) findViewById (R.id.et_paypal)).setText(paypal);
                } else {
                    // On failure the server's reason is shown to the user. If the reason is
                    // missing, getString throws and no toast appears.
                    String reason = obj.getString("reason");
                    CustomToast.MakeToastLong(getApplicationContext(), reason);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.i("Trivia", e.toString());
            }
            // Reached after success, after failure and after a JSON error, so in each of these
            // cases the dialog closes and touches come back.
            progressDialog.dismiss();
            EnableUserInteraction();
        }

        protected void updateProgress(Void... progress){
        }

        @Override
        protected String doInBackground(Void... voids) {
            return doUserData(voids);
        }

        @Override
        protected void onPostExecute(String result) {
            onUserDataResult(result);
        }

        /**
         * Runs on the main thread before doInBackground. It freezes input and shows the
         * please-wait dialog that onUserDataResult dismisses.
         */
        @Override
        protected void onPreExecute() {
            DisableUserInteraction();
            super.onPreExecute();
            progressDialog = new ProgressDialog(mcontext);
            progressDialog.setMessage(getText(R.string.tx_pleasewait));
            progressDialog.show();
        }
        @Override
        protected void onProgressUpdate(Void... progress){
            updateProgress(progress);
        }

    }

    /**
     * Sends the PayPal field to the server and shows the server's reason. Unlike the fetch, it
     * shows no progress dialog, so only the frozen window signals that work is going on.
     */
    private class RegPaypalTask extends AsyncTask<Void, Void, String> {
        protected String doRegPaypal(Void... voids) {

            return RegPaypal();
        }

        protected void onRegPaypalResult(String result) {
            MyLog.i("Trivia", result);
            Boolean success = false;
            try {
                JSONObject obj = new JSONObject(result);
                // The reason is toasted whether success is true or false. A missing "success" or
                // "reason" key throws before the toast.
                success = Boolean.valueOf(obj.getString("success"));
                String reason = obj.getString("reason");
                CustomToast.MakeToastLong(getApplicationContext(), reason);

            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.i("Trivia", e.toString());
            }
            // Outside the try, so input comes back even when the response is not valid JSON.
            EnableUserInteraction();
        }

        protected void updateProgress(Void... progress){
            super.onProgressUpdate(progress);
        }

        @Override
        protected String doInBackground(Void... voids) {
            return doRegPaypal(voids);
        }

        @Override
        protected void onPostExecute(String result) {
            onRegPaypalResult(result);
        }

        @Override
        protected void onPreExecute() {
            DisableUserInteraction();
            super.onPreExecute();
        }
        @Override
        protected void onProgressUpdate(Void... progress){
            updateProgress(progress);
        }
    }
}
