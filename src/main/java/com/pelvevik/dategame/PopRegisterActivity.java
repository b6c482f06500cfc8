/*
 * Second step of phone sign-up. The screen shows the stored number, takes the SMS code and, after
 * a 59-second lock, allows a resend. Confirm saves the typed code to shared preferences and runs
 * confirmPhoneTask, whose confirmPhone posts number and code; on success the returned token
 * overwrites the stored jwt and the dashboard opens. Resend runs resendPhoneTask, which posts the
 * number to the register endpoint again and restarts the countdown. Values pass between the UI and
 * the background calls through shared preferences rather than fields, and both requests send the
 * stored jwt.
 */
package com.pelvevik.dategame;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PopRegisterActivity extends AppCompatActivity {

    /**
     * Scrolled in the code field's focus handler so the field comes into view.
     */
    private ScrollView scrollView;
    private ImageView imgBack;

        /**
         * Runs on a background thread. It reads the code from preferences, not from the EditText,
         * so the confirm button must save "confirmcode" before starting the task. With countrycode
         * "+48" and number "123456789", fullphone is sent as "+48123456789".
         */
        public String confirmPhone() {

            String countrycode = getInfo("countrycode");
            String phonenumber = getInfo("phonenumber");
            String confirmcode = getInfo("confirmcode");

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("fullphone", countrycode + phonenumber);
            params.put("confirmcode", confirmcode);
            params.put("countrycode", countrycode);

            String url = "https://app.example/api/v5/confirm";
           MyLog.i("Trivia", "phonenumber: " + phonenumber);

            String jwt  = getInfo("jwt");
            String result = new WebRequest().makeWebServiceCall(url, WebRequest.POST, params, jwt);
            MyLog.i("Trivia", "WebRequest: " + result);
            return result;

        }


    /**
     * Posts the same number in three forms (joined, code only, number only) to the register
     * endpoint, which asks the server to send a new code.
     */
    public String registerPhone() {

        String phonenumber = getInfo("phonenumber");
        String countrycode = getInfo("countrycode");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("fullphone", countrycode + phonenumber);
        params.put("countrycode", countrycode);
        params.put("phoneonly", phonenumber);

        String url = "https://app.example/api/v5/register";
        MyLog.i("Trivia", "phonenumber: " + phonenumber);

        String jwt  = getInfo("jwt");
        String result = new WebRequest().makeWebServiceCall(url, WebRequest.POST, params, jwt);
        MyLog.i("Trivia", "WebRequest: " + result);
        return result;
    }


    /**
     * Turns a confirm response into either a saved token plus navigation to the dashboard, or a
     * toast with the server's reason.
     */
    public class confirmPhoneTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return confirmPhone();
        }

        @Override
        protected void onPostExecute(String result) {

            MyLog.i("Trivia", result);
            Boolean success = false;
            try {
                JSONObject jObject = new JSONObject(result);
                success  = Boolean.valueOf(jObject.getString("success"));
                // "reason" is read before the success check, so every response, even a successful
                // one, must include it; otherwise a JSONException skips both branches.
                String reason  = jObject.getString("reason");

                if (success) {
                    String jwt  = jObject.getString("jwt");
                    MyLog.i("Trivia", "jwt received");
                    // The new token is stored before the dashboard starts, replacing the one sent
                    // with the request.
                    saveInfoMainActivity("jwt", jwt);

                    Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    // Finishing removes this screen, so Back from the dashboard does not return to
                    // code entry.
                    finish();
                }
                else {
                    CustomToast.MakeToastLong(getApplicationContext(),reason);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.i("Trivia",e.toString());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

    }


    /**
     * Resend repeats the register request, so the server sends another code. On success the resend
     * button is locked for another countdown.
     */
    public class resendPhoneTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return registerPhone();
        }

        @Override
        protected void onPostExecute(String result) {

            MyLog.i("Trivia", result);
            Boolean success = false;
            try {
                JSONObject jObject = new JSONObject(result);
                success  = Boolean.valueOf(jObject.getString("success"));
                String reason  = jObject.getString("reason");

                if (success) {

                    CustomToast.MakeToastLong(getApplicationContext(),"Please wait for the code");

                    final TextView countdown = (TextView) findViewById(R.id.tx_countdown);
                    final Button smsbutton = (Button) findViewById(R.id.btresend);
                    // Locked until onFinish below runs again.
                    smsbutton.setEnabled(false);

                    // Counts 59,000 ms in 1,000 ms steps. Integer division shows 58,400 ms left as
                    // "58", and the text clears when the timer ends.
                    new CountDownTimer(59000, 1000) {

                        public void onTick(long millisUntilFinished) {
                            countdown.setText(millisUntilFinished / 1000 + " sekund do przesłania kodu");
                        }

                        public void onFinish() {
                            countdown.setText("");
                            smsbutton.setEnabled(true);
                        }
                    }.start();
                }
                else {
                    CustomToast.MakeToastLong(getApplicationContext(),reason);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.i("Trivia",e.toString());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

    }

    /**
     * Missing keys come back as the default passed to getString rather than null.
     */
    public String getInfo(String key) {
        SharedPreferences shared;
        String dataSaved = "";
        shared = getSharedPreferences(Constants.SAVED_SHARED_DATA, Context.MODE_PRIVATE);
        dataSaved = (shared.getString(key, ""));
        return dataSaved;
    }

    /**
     * apply() updates the in-memory map at once, so confirmPhone on the background thread sees the
     * code saved just before the task starts.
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
        setContentView(R.layout.activity_pop_register);

        if (Build.VERSION.SDK_INT > 8) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Keeps the display awake while the user waits for the SMS.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        scrollView = (ScrollView) findViewById(R.id.myscrollView);

        TextView tvphone = (TextView) findViewById(R.id.tv_phone);
        // Shows the full number that both requests will send.
        tvphone.setText(getInfo("countrycode") + getInfo("phonenumber"));

        imgBack = (ImageView) findViewById(R.id.imgback);

        imgBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });

        final TextView countdown = (TextView) findViewById(R.id.tx_countdown);
        final Button smsbutton = (Button) findViewById(R.id.btresend);
        Button loginbutton = (Button) findViewById(R.id.btconfirm);
        final EditText confimationcode = (EditText) findViewById(R.id.confirmcode);
        // The first code was requested before this screen opened, so resend stays locked for the
        // initial countdown.
        smsbutton.setEnabled(false);

        new CountDownTimer(59000, 1000) {

            public void onTick(long millisUntilFinished) {
                countdown.setText(millisUntilFinished / 1000 + " sekund do przesłania kodu");
            }

            public void onFinish() {
                countdown.setText("");
                smsbutton.setEnabled(true);
            }
        }.start();


        smsbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new task instance is needed on each tap, because an AsyncTask can run only
                // once.
                new resendPhoneTask().execute();
            }
        });

        loginbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Saved first because confirmPhone reads the code from preferences.
                saveInfoMainActivity("confirmcode",confimationcode.getText().toString());
                new confirmPhoneTask().execute();
            }
        });

        // Fires on both gaining and losing focus, since the focus flag is ignored.
        confimationcode.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View arg0, boolean arg1) {

                // The 200 ms delay gives the layout time to settle, for example after the keyboard
                // opens, before the scroll position is measured.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        // Scrolls to the field's top offset within its parent so the code field is
                        // visible.
                        scrollView.smoothScrollTo(0, confimationcode.getTop());
                    }
                }, 200);

            }
        });

    };
}
