/*
 * Loads the email the server keeps for the signed-in phone number into paypalInput, and lets the
 * user post an edited value back. Both directions run in AsyncTasks: getPaypalTask calls getPaypal
 * on a worker thread and fills the field in onPostExecute, while sendPaypalTask calls sendPaypal
 * and toasts the server's reason. The country code, phone number and jwt are all read from the
 * shared preferences file named by Constants.SAVED_SHARED_DATA, so they must already be stored
 * there when this screen opens.
 */
package com.pelvevik.dategame;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePaypalActivity extends AppCompatActivity {
    EditText paypalInput;
    Button backButton, updateButton;

    /**
     * Returns "" for a key that was never saved, so a missing country code or phone number
     * shortens the request path instead of throwing.
     */
    public String getInfo(String info) {
        return getSharedPreferences(Constants.SAVED_SHARED_DATA, 0).getString(info, "");
    }

    /**
     * The path joins country code and phone number with no separator, e.g. "47" and "12345678"
     * give userPaypal/4712345678. It runs from getPaypalTask.doInBackground, so it blocks only the
     * worker thread, and the raw response string goes on to processPaypalResult.
     */
    public String getPaypal(){
        String ccode=getInfo("countrycode");
        String phonenumber=getInfo("phonenumber");
        String jwt = getInfo("jwt");
        WebRequest webreq = new WebRequest();
        String response = webreq.GetServiceCallSecure(Constants.GLOBAL_API_URL+"userPaypal/"+ccode+phonenumber,jwt);
        MyLog.i(Constants.TAG,"WebRequest: "+response);

        return response;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_paypal);
        // Allow network calls on the main thread
        if (Build.VERSION.SDK_INT > 8) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Keeps the display awake only while this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        paypalInput = (EditText) findViewById(R.id.et_paypal);

        backButton = (Button) findViewById(R.id.buttonback);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        updateButton = (Button) findViewById(R.id.btn_update);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap needs a new task because an AsyncTask instance can be executed only
                // once; a second execute on the same object throws IllegalStateException.
                sendPaypalTask sendPaypal = new sendPaypalTask();
                sendPaypal.execute();
            }
        });


        // Started last, after paypalInput is bound; onPostExecute is posted to the main thread and
        // so runs only after onCreate has returned.
        getPaypalTask getPaypal =new getPaypalTask();
        getPaypal.execute();
    }

    /**
     * Flow runs doInBackground to fetchPaypal to getPaypal on the worker thread, then
     * onPostExecute to processPaypalResult on the main thread, which is why only the latter
     * touches paypalInput.
     */
    public class getPaypalTask extends AsyncTask<Void, Void, String> {

        getPaypalTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {

            return fetchPaypal(params);
        }

        protected String fetchPaypal(Void... params) {


            return getPaypal();
        }


        @Override
        protected void onProgressUpdate(Void... values) {
            updateProgress(values);
        }

        protected void updateProgress(Void... params) {

        }


        @Override
        protected void onPostExecute(String result) {
            processPaypalResult(result);
        }

        /**
         * This expects string fields "success" and "data", with "reason" read only on failure.
         * Boolean.valueOf is true only for "true", ignoring case. "data" is read only on success,
         * so a failure response without "data" still shows its reason. JSON errors are only
         * logged.
         */
        protected void processPaypalResult(String response){
            MyLog.i(Constants.TAG,response);
            Boolean success=false;
            String data;
            String reason;
            // try to parse data
            JSONObject json_pic;
            try {
                json_pic = new JSONObject(response);
                success=Boolean.valueOf(json_pic.getString("success"));
                if (success) {
                    data = json_pic.getString("data");
                    paypalInput.setText(data);
                } else {
                    reason = json_pic.getString("reason");
                    // toast if not successful
                    CustomToast.MakeToastLong(getApplicationContext(), reason);
                }
            }catch (JSONException e) {
                e.printStackTrace();
                MyLog.i(Constants.TAG,e.toString());
            }
        }
    }

    /**
     * Mirrors getPaypalTask for saving: sendPaypal runs on the worker thread and showSendResult
     * runs on the main thread.
     */
    public class sendPaypalTask extends AsyncTask<Void, Void, String> {

        sendPaypalTask() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {

            return sendPaypalRequest(params);
        }

        protected String sendPaypalRequest(Void... params) {

            return sendPaypal();
        }


        @Override
        protected void onProgressUpdate(Void... values) {
            updateProgress(values);
        }

        protected void updateProgress(Void... params){

        }


        @Override
        protected void onPostExecute(String result) {
            showSendResult(result);
        }

        /**
         * The reason is toasted whatever the success value, so the server's text is the only
         * feedback for both outcomes; a response that is not JSON or lacks "reason" is only
         * logged.
         */
        protected void showSendResult(String response){
            MyLog.i(Constants.TAG, response);
            Boolean success = false;
            String reason;
            // try to parse data
            JSONObject json_review = null;
            try {
                json_review = new JSONObject(response);
                success = Boolean.valueOf(json_review.getString("success"));
                reason = json_review.getString("reason");
                CustomToast.MakeToastLong(getApplicationContext(), reason);
            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.i(Constants.TAG, e.toString());
            }
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * later getInfo in this process sees the new value immediately.
     */
    public void saveInfoMainActivity(String inf, String info) {
        SharedPreferences pref = getSharedPreferences(Constants.SAVED_SHARED_DATA, 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(inf, info);
        editor.apply();
    }

    /**
     * The email is sent exactly as typed, with no trimming or check, so an empty field is posted
     * as an empty string. The phone number goes in as one field, country code plus number,
     * matching the path getPaypal uses, and the stored jwt is passed with the POST to savePaypal.
     */
    public String sendPaypal(){

        String ccode=getInfo("countrycode");
        String phonenumber=getInfo("phonenumber");
        String email= paypalInput.getText().toString();

        // Simple way with hashmap
        HashMap<String, String> json = new HashMap<String, String>();
        json.put("phonenumber",ccode+phonenumber);
        json.put("email", email);

        String jwt = getInfo("jwt");
        WebRequest webreq = new WebRequest();
        String response = webreq.makeWebServiceCall(Constants.GLOBAL_API_URL+"savePaypal", WebRequest.POST, json, jwt);
        MyLog.i(Constants.TAG,"phonenumber: "+phonenumber+" email "+ email);
        MyLog.i(Constants.TAG,"WebRequest: "+response);

        return response;
    }
}
