/*
 * Lets the player view and change their username. onCreate starts userDetailsTask, which fetches
 * the account details using the stored country code, phone number and jwt, and puts the current
 * username into the input field. The update button runs usernameUpdateTask, which posts the new
 * name. On success it stores the name, sends a local "updateusername" broadcast and closes. Both
 * tasks block touches while they run, and any "jwt" in a response replaces the stored one.
 */
package com.pelvevik.dategame;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PopUpUsernameActivity extends AppCompatActivity {

    EditText usernameInput;
    ImageView backButton;
    Button updateButton;
    /**
     * Kept as a field so that onDestroy can reach its progress dialog.
     */
    userDetailsTask detailsTask;

    /**
     * FLAG_NOT_TOUCHABLE makes the window ignore touches. Each task sets it in onPreExecute and
     * clears it through EnableUserInteraction in its result handler.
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
     * Returns "" for a missing key.
     */
    public String getInfo(String key) {
        SharedPreferences prefs = getSharedPreferences(Constants.SAVED_SHARED_DATA, MODE_PRIVATE);
        String data = prefs.getString(key, "");
        return data;
    }

    @Override
    public void onBackPressed() {

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_up_username);
        // Lifts StrictMode thread checks for the main thread.
        if (android.os.Build.VERSION.SDK_INT > 8) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        usernameInput = findViewById(R.id.et_username);
        updateButton = findViewById(R.id.btnupdate);
        detailsTask = new userDetailsTask(this);
        // AsyncTask.execute runs onPreExecute on this thread before it returns, so the progress
        // dialog exists once this line completes.
        detailsTask.execute();

        backButton = findViewById(R.id.btnback);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task is created for each tap because an AsyncTask instance can run only
                // once; touches stay blocked until its result is handled.
                new usernameUpdateTask().execute();

            }
        });

    }

    @Override
    protected void onDestroy() {
        // A fetch still running (the screen turned or closed) takes its dialog with it; the
        // later dismiss in onPostExecute then does nothing.
        detailsTask.progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * apply() updates the in-memory preferences at once and writes them to disk in the background.
     */
    public void saveInfoMainActivity(String key, String message) {
        SharedPreferences sharedPrefs = getSharedPreferences(Constants.SAVED_SHARED_DATA, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(key, message);
        editor.apply();
    }

    /**
     * Runs on the background thread. The country code and phone number are joined and Uri.encode'd
     * as one path segment, so "+48" and "123" become "%2B48123". It returns whatever
     * GetServiceCallSecure returns.
     */
    public String userDetails(){

        String countryCode = getInfo("countrycode");
        String phoneNumber = getInfo("phonenumber");
        String jwt = getInfo("jwt");

        WebRequest webreq = new WebRequest();

        String detailsOutput = webreq.GetServiceCallSecure("https://quizserver.example/api/v5/userDetails/"+ Uri.encode(countryCode + phoneNumber), jwt);

        // The log shows the joined number without encoding.
        MyLog.i ("Trivia", "WebRequest: https://quizserver.example/api/v5/userDetails/"+ countryCode + phoneNumber + " -->" + countryCode+phoneNumber + detailsOutput);

        return detailsOutput;
    }

    /**
     * Runs on the background thread. It reads the EditText text and posts it with the joined phone
     * number as the form fields "phonenumber" and "username", authorised with the stored jwt.
     */
    public String usernameUpdate(){

        String countryCode = getInfo("countrycode");
        String phoneNumber = getInfo("phonenumber");
        String username = usernameInput.getText().toString();

        String url = "https://quizserver.example/api/v5/updateUsername";
        HashMap data = new HashMap<>();

        data.put("phonenumber", countryCode+phoneNumber);
        data.put("username", username);

        String jwt = getInfo("jwt");

        WebRequest webreq = new WebRequest();
        String jsonStringResult = webreq.makeWebServiceCall(url, WebRequest.POST, data, jwt);

        MyLog.i ("Trivia", "updateUsername: " + data.toString());
        MyLog.i("Trivia", jsonStringResult);
        return  jsonStringResult;
    }

    private class usernameUpdateTask extends AsyncTask<Void, Void, String> {


        protected String runUsernameUpdate(Void... params) {

            String jsonString = "";

            jsonString = usernameUpdate();

            return jsonString;
        }

        /**
         * "success" is read as a string, which also accepts a JSON boolean, and Boolean.valueOf is
         * true only for "true" in any letter case. A missing "success" or "reason" throws
         * JSONException, which skips the toast, the jwt save and the success steps. The jwt is
         * saved before success is checked, so a failed reply can still refresh it.
         * EnableUserInteraction runs after both the success and the caught-exception paths.
         */
        protected void handleUpdateResult(String jsonString) {

            MyLog.i("Trivia", jsonString);

            Boolean isSuccessful = false;
            String reason;


            try {
                JSONObject jObject = new JSONObject(jsonString);
                isSuccessful = Boolean.valueOf(jObject.getString("success"));
                reason = jObject.getString("reason");


                //Make toast with reason message
                CustomToast.MakeToastLong(getApplicationContext(), reason);

                if (jObject.has("jwt"))
                {
                    String jwt = jObject.getString("jwt");
                    saveInfoMainActivity("jwt", jwt);
                }


                // On success the typed name is stored before the broadcast, so a receiver reading
                // "username" sees the new value.
                if  (Boolean.valueOf(jObject.getString("success")))
                {
                    //broadcast update to mainactivity
                    //when user update name successfully
                    saveInfoMainActivity("username", usernameInput.getText().toString());
                    Intent intent = new Intent("updateusername");
                    LocalBroadcastManager.getInstance(PopUpUsernameActivity.this).sendBroadcast(intent);
                    finish();

                }



            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.i("Trivia", e.toString());

            }
            EnableUserInteraction();
        }


        protected void reportProgress(Void... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected String doInBackground(Void... params) {
            return runUsernameUpdate(params);
        }

        @Override
        protected void onPostExecute(String jsonString) {

            handleUpdateResult(jsonString);

        }

        @Override
        protected void onPreExecute() {

            DisableUserInteraction();
            super.onPreExecute();

        }

        @Override
        protected void onProgressUpdate(Void... values) {
            reportProgress(values);
        }

    }

    /**
     * Fetches the current details. It takes a Context so that its progress dialog can attach to
     * the activity.
     */
    public class userDetailsTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog = null;
        private Context mcontext = null;

        userDetailsTask(Context context)
        {
            mcontext = context;
        }

        protected String fetchUserDetails(Void... params) {

            String jsonString = "";

            jsonString = userDetails();

            return jsonString;
        }

        /**
         * "data" is read with getString and parsed again, which works whether the server sends a
         * nested object or a JSON string. All six fields are required: any missing one throws, and
         * the input keeps its old text. Only the username is shown; earning and one other field
         * are only logged. A failed reply shows its "reason" as a toast. The dialog is dismissed
         * and touches are restored after both the success and the caught-exception paths.
         */
        protected void handleUserDetailsResult(String jsonString) {


            MyLog.i("Trivia", "progress 4 " + jsonString);

            Boolean isSuccessful = false;
            String reason;


            try {
                JSONObject jObject = new JSONObject(jsonString);
                isSuccessful = Boolean.valueOf(jObject.getString("success"));


                if (jObject.has("jwt"))
                {
                    String jwt = jObject.getString("jwt");
                    saveInfoMainActivity("jwt", jwt);
                }

                if  (isSuccessful)
                {
                    String userInformation = jObject.getString("data");
                    JSONObject infoObject = new JSONObject(userInformation);

                    String pic = infoObject.getString("pic");
                    String username = infoObject.getString("username");
                    String earning = infoObject.getString("earning");
                    String paypal = infoObject.getString("paypal");
                    String correctanswer = infoObject.getString("correctanswer");
                    String balancelive = infoObject.getString("balancelive");


                    MyLog.i ("Trivia", "earning: " + earning + " - paypal " + paypal);

                    usernameInput.setText(username);


                }
                else
                {
                    reason = jObject.getString("reason");

                    //Make toast with reason message
                    CustomToast.MakeToastLong(getApplicationContext(), reason);
                }


            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.i("Trivia", e.toString());

            }

            progressDialog.dismiss();
            EnableUserInteraction();
        }


        protected void ignoreProgress(Void... progress) {
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchUserDetails(params);
        }

        @Override
        protected void onPostExecute(String jsonString) {

            handleUserDetailsResult(jsonString);

        }

        @Override
        protected void onPreExecute() {

            DisableUserInteraction();
            super.onPreExecute();

            //Show the progress dialog
            progressDialog = new ProgressDialog(mcontext);
            progressDialog.setMessage(getText(R.string.tx_pleasewait));
            progressDialog.show();


        }

        @Override
        protected void onProgressUpdate(Void... values) {
            ignoreProgress(values);
        }

    }

}
