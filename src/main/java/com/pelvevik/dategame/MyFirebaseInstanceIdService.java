package com.pelvevik.dategame;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the Firebase token under "devicetoken" and reports it to the server once a phone number is
 * stored.
 */
public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    String deviceToken;
    String oldDeviceToken;

    /**
     * Request registertoken
     *
     */

    public String TokenReg()
    {

        // Runs on the task's background thread and returns the raw response body.
        String phone = getInfo("phonenumber");
        // The token stored before this refresh, read by getToken and onTokenRefresh before they
        // store the new one.
        String olddevicetoken = this.oldDeviceToken;
        // create the request variables
        HashMap<String, String> vars = new HashMap<>();

        // add the values to a hashmap of type <string, string>
        vars.put("phonenumber", phone);
        // deviceToken is set by getToken or onTokenRefresh before the task starts. It is null if
        // neither ran in this service instance.
        vars.put("devicetoken", this.deviceToken);
        vars.put("olddevicetoken", olddevicetoken);
        vars.put("android", "1");
        final String JWT_val = getInfo("jwt");
        // call the webservice and capture its output
        String returnStr = new WebRequest().makeWebServiceCall("https://api.example/api/v5/registertoken", WebRequest.POST, vars, JWT_val);
        // ws link plus hashmap variables
        MyLog.i("Trivia", "registertoken: " + vars.toString());
        // print the result. It may also be stored in a variable then returned by the function
        MyLog.i("Trivia",returnStr);
        return  returnStr;

    }

    public String getInfo(String key) {
        SharedPreferences sharedPreferences = getSharedPreferences(Constants.SAVED_SHARED_DATA, MODE_PRIVATE);
        String value = sharedPreferences.getString(key,"");
        return value;
    }

    /**
     * Does the same as onTokenRefresh but can be called directly. FirebaseInstanceId.getToken
     * returns null while no token has been generated yet.
     */
    public void getToken()
    {

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        MyLog.d("Trivia", "get token: " + refreshedToken);
        deviceToken = refreshedToken;
        oldDeviceToken = getInfo("devicetoken");
        saveInfoSuccessAct("devicetoken",refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        MyLog.d("Trivia", "Refreshed token: " + refreshedToken);
        deviceToken = refreshedToken;
        oldDeviceToken = getInfo("devicetoken");
        saveInfoSuccessAct("devicetoken",refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    public void saveInfoSuccessAct(String key, String value) {

        SharedPreferences sharedPreferences = getSharedPreferences(Constants.SAVED_SHARED_DATA, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(key, value);
        editor.apply();
        MyLog.i("Trivia", key + ":" + value);
    }

    /**
     * Sends the stored device token to the server once a phone number is known.
     *
     * @param token The new token.
     */
    public void sendRegistrationToServer(String token) {
        // first check if phone number is present.
        // If phone number is empty, do nothing.

        SharedPreferences sharedPreferences = getSharedPreferences(Constants.SAVED_SHARED_DATA, MODE_PRIVATE);
        String phonenumber = sharedPreferences.getString("phonenumber", "");

        // With no stored phone number nothing is sent. The token stays in preferences until
        // getToken or a later refresh runs with a number present.
        if(!phonenumber.equals("")) {
            new TokenRegTask().execute();
        }
    }

    private class TokenRegTask extends AsyncTask<Void, Void, String> {
        protected String doTokenReg(Void... voids) {

            return TokenReg();
        }

        protected void onTokenRegResult(String result) {
            MyLog.i("Trivia", result);
            Boolean success = false;
            try {
                JSONObject obj = new JSONObject(result);
                success = Boolean.valueOf(obj.getString("success"));
                // Rewrites "devicetoken" with the field value after any parseable reply, whatever
                // "success" says.
                saveInfoSuccessAct("devicetoken",deviceToken);

            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.i("Trivia", e.toString());
            }
        }

        protected void updateProgress(Void... progress){
            super.onProgressUpdate(progress);
        }

        @Override
        protected String doInBackground(Void... voids) {
            return doTokenReg(voids);
        }

        @Override
        protected void onPostExecute(String result) {
            onTokenRegResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onProgressUpdate(Void... progress){
            updateProgress(progress);
        }
    }
}
