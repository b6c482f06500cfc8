/*
 * Shows and toggles a reminder for the registered user through one switch. On create,
 * checkReminderTask asks the service for the reminder status and sets the switch to match. Each
 * switch click runs setReminderTask, which calls the set endpoint, toasts the server's reason and
 * then starts a new status check, so the switch ends up showing the server's state rather than the
 * click. Both tasks read the country code, number, device token and jwt that RegisterEmailActivity
 * writes, block touches on the window while they run, and show a progress dialog that their
 * onPostExecute closes.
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
import android.widget.ImageView;
import android.widget.Switch;

import org.json.JSONException;
import org.json.JSONObject;

public class ReminderActivity extends AppCompatActivity {

    private Switch aSwitch;
    /**
     * Hold the latest tasks so onDestroy can reach their dialogs; sr stays null until the first
     * click.
     */
    private checkReminderTask cr;
    private setReminderTask sr;

    public String getInfo(String key) {
        SharedPreferences prefs = this.getSharedPreferences(Constants.SAVED_SHARED_DATA, Context.MODE_PRIVATE);
        String restoredText = prefs.getString(key, "");
        return restoredText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder);


        // Lets every operation on the main thread pass the thread policy without a violation; the
        // requests here still run in doInBackground.
        if (android.os.Build.VERSION.SDK_INT > 8) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        ImageView imgback = (ImageView) findViewById(R.id.imgback);

        imgback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        aSwitch = (Switch) findViewById(R.id.switch1);
        // The activity itself is the context, so the progress dialog attaches to this window.
        cr = new checkReminderTask(this);
        cr.execute();

        // A click listener, not a checked-change one, so setChecked from checkReminderTask never
        // triggers a new set request.
        aSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sr = new setReminderTask(ReminderActivity.this);
                sr.execute();
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Fetches still running (the screen turned or closed) take their dialogs with it; the
        // later dismiss in onPostExecute then does nothing.
        cr.progressDialog.dismiss();
        if (sr != null) sr.progressDialog.dismiss();
        super.onDestroy();
    }



    public class setReminderTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog = null;
        private Context mcontext = null;

        setReminderTask(Context context) {
            super();

            mcontext = context;
        }

        @Override
        protected void onPreExecute() {

            // Touches are blocked before the dialog shows, so a second click cannot start an
            // overlapping task.
            DisableUserInteraction();
            super.onPreExecute();

            progressDialog = new ProgressDialog(mcontext);
            progressDialog.setMessage("Please Wait");
            progressDialog.show();


        }

        @Override
        protected void onProgressUpdate(Void... progress) {

        }

        @Override
        protected String doInBackground(Void... params) {
            return setReminder();
        }

        @Override
        protected void onPostExecute(String result) {
            MyLog.i("Trivia", result);
            final Boolean b = false;
            try {

                JSONObject obj = new JSONObject(result);
                Boolean succeeded = Boolean.valueOf(obj.getString("success"));
                String reasonwhy = obj.getString("reason");

                // The reason is toasted whatever "success" says; a missing key jumps to the catch
                // and skips the status re-check.
                CustomToast.MakeToastLong(getApplicationContext(), reasonwhy);



                // Replacing cr makes onDestroy dismiss the newest dialog, not the finished one.
                cr = new checkReminderTask(ReminderActivity.this);
                cr.execute();


            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.i("Trivia", e.toString());
            }

            // Outside the try, so the dialog closes and touches return even when parsing fails.
            progressDialog.dismiss();
            EnableUserInteraction();

        }
    }

    public String setReminder() {

        // Country code followed by number, e.g. "1" and "5550100" give "15550100". After email
        // registration the code is empty, so this is the email text, encoded for the path.
        String PhoneNumber = getInfo("countrycode") + getInfo("phonenumber");
        String DeviceToken = getInfo("devicetoken");
        String SAVED_JWT = getInfo("jwt");

        String result = new WebRequest().GetServiceCallSecure("https://service.example/api/v5/reminderSet/" + Uri.encode(PhoneNumber) + "/" + DeviceToken, SAVED_JWT);

        MyLog.i("Trivia", "WebRequest: " + PhoneNumber + " : " + DeviceToken + " - " + result);
        return result;
    }

    private void DisableUserInteraction() {

        // Using the flag as its own mask sets only that bit and leaves the other window flags
        // untouched.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

    }

    private void EnableUserInteraction() {
        // Must follow each DisableUserInteraction, or the window stays untouchable after a task
        // ends.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    public class checkReminderTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog = null;
        private Context mcontext = null;

        checkReminderTask(Context context) {
            super();

            mcontext = context;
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
        protected void onProgressUpdate(Void... progress) {

        }

        @Override
        protected String doInBackground(Void... params) {
            return checkReminder();
        }

        @Override
        protected void onPostExecute(String result) {
            MyLog.i("Trivia", result);
            final Boolean b = false;
            try {

                JSONObject obj = new JSONObject(result);
                Boolean succeeded = Boolean.valueOf(obj.getString("success"));
                String reasonwhy = obj.getString("reason");
                // Anything but a "true" success, including a failed request with a valid reply,
                // leaves the switch unchecked.
                if (succeeded == true) {
                    aSwitch.setChecked(true);
                } else
                    aSwitch.setChecked(false);


            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.i("Trivia", e.toString());
            }

            progressDialog.dismiss();
            EnableUserInteraction();

        }
    }

    public String checkReminder() {

        String PhoneNumber = getInfo("countrycode") + getInfo("phonenumber");

        String SAVED_JWT = getInfo("jwt");

        // Same encoded key as setReminder but without the device token, so status is looked up per
        // user.
        String result = new WebRequest().GetServiceCallSecure("https://service.example/api/v5/reminderStatus/" + Uri.encode(PhoneNumber), SAVED_JWT);

        MyLog.i("Trivia", "WebRequest: " + result);
        return result;
    }


    /**
     * Writes in memory at once and persists asynchronously through apply(), into the file getInfo
     * reads.
     */
    public void saveInfoMainActivity(String key, String value) {
        SharedPreferences prefs = getSharedPreferences(Constants.SAVED_SHARED_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

}
