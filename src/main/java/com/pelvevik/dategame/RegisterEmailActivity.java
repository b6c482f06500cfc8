/*
 * Registers a user by the email typed into one field, using the same stored keys as phone
 * registration. A button click saves the text to shared preferences, then an AsyncTask reads it
 * back off the UI thread and POSTs it to the web service. The reply is parsed on the UI thread. On
 * success the returned jwt replaces the stored one, DashboardActivity opens and this screen
 * finishes; on failure the server's reason is toasted.
 */
package com.pelvevik.dategame;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterEmailActivity extends AppCompatActivity {

    private TextView tx_email;
    private Button btnreg;

    /**
     * A key never saved gives "", so the first request passes an empty jwt rather than null.
     */
    public String getInfo(String key) { SharedPreferences prefs = this.getSharedPreferences(Constants.SAVED_SHARED_DATA, Context.MODE_PRIVATE); String restoredText = prefs.getString(key, ""); return restoredText; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_email);
        tx_email = (TextView) findViewById(R.id.tx_email);
        btnreg = (Button) findViewById(R.id.btnreg);

        btnreg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The email goes under the phone-number key with the country code cleared, so
                // ReminderActivity later builds its request path from these same two keys.
                saveInfoMainActivity("countrycode", "");
                // apply() updates the in-memory preferences at once, so the background task's
                // getInfo sees these values even before the disk write ends.
                saveInfoMainActivity("phonenumber", tx_email.getText().toString());
                // A fresh task is made per click because an AsyncTask instance can be executed
                // only once.
                registerEmailTask re = new registerEmailTask();
                re.execute();
            }
        });
    }


    /**
     * Inner class, so doInBackground can call the activity's registerEmail and onPostExecute its
     * handleRegistrationResponse.
     */
    public class registerEmailTask extends AsyncTask<Void, Void, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... progress) {

        }

        @Override
        protected String doInBackground(Void... params) {
            return registerEmail();
        }

        @Override
        protected void onPostExecute(String result) {
            handleRegistrationResponse(result);
        }
    }


    public String registerEmail() {

        String PhoneNumber = getInfo("phonenumber");
        String CountryCode = getInfo("countrycode");


        Map<String, String> mFilter = new HashMap<String, String>();
        // Concatenation without separator, e.g. code "44" and number "7700" give "447700".
        mFilter.put("fullphone", CountryCode + PhoneNumber);
        mFilter.put("countrycode", CountryCode);
        mFilter.put("phoneonly", PhoneNumber);

        MyLog.i("Trivia", "phonenumber: " + PhoneNumber);

        String SAVED_JWT = getInfo("jwt");
        // The raw reply string is passed on unchecked; parsing and error handling happen in
        // handleRegistrationResponse.
        String result = new WebRequest().makeWebServiceCall("https://service.example/api/v5/registerEmail", WebRequest.POST, mFilter, SAVED_JWT);



        MyLog.i("Trivia", "WebRequest: " + result);
        return result;
    }

    private void handleRegistrationResponse(String text) {


        MyLog.i("Trivia", text);
        final Boolean b = false;
        try {

            JSONObject obj = new JSONObject(text);
            // getString turns a JSON true into "true", and Boolean.valueOf accepts only "true" in
            // any case, so "1" or "yes" count as failure.
            Boolean succeeded = Boolean.valueOf(obj.getString("success"));
            // Read before the branch, so a reply without "reason" throws even on success and never
            // reaches the dashboard.
            String reasonwhy = obj.getString("reason");

            if (succeeded == true) {


                // Extract data.

                String jwt = obj.getString("jwt");
                MyLog.i("Trivia", "jwt received");


                saveInfoMainActivity("jwt", jwt);
                Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
                // finish() drops this screen so Back from the dashboard does not return to
                // registration.
                finish();



            } else {

                CustomToast.MakeToastLong(getApplicationContext(), reasonwhy);

            }
        } catch (JSONException e) {
            // Malformed JSON or a missing key ends here; the user sees nothing and stays on this
            // screen.
            e.printStackTrace();
            MyLog.i("Trivia", e.toString());
        }


    }


    public void saveInfoMainActivity(String key, String value) {
        SharedPreferences prefs = getSharedPreferences(Constants.SAVED_SHARED_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

}
