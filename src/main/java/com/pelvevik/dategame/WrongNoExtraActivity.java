/*
 * Shows a pop-up that reports how many questions the player answered correctly in the current quiz
 * session. The pop-up closes after five seconds or when the close image is tapped. onCreate loads
 * the phone number, country code and session id from shared preferences into fields, then starts
 * CorrectlyAnsweredTask, which calls the backend off the main thread and writes the count into
 * tv_pleaseupdate. The fields must be loaded before the task starts, because CorrectlyAnswered
 * builds its URL from them. A second task fetches user details, saves the returned username and
 * puts it into editText.
 */
package com.pelvevik.dategame;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class WrongNoExtraActivity extends AppCompatActivity {

    private String phonenumber;
    private String countrycode;
    private String quizIDSession;
    /**
     * Created by startTimer; its onFinish closes the activity.
     */
    CountDownTimer popupTimer;
    private EditText editText;


    private void DisableUserInteraction()
    {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void EnableUserInteraction()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Counts down for the given number of seconds in 100 ms ticks and calls finish when done; for
     * 5 that is 5000 ms. Only the finish step changes anything on screen.
     */
    private void startTimer(final int seconds) {
        popupTimer = new CountDownTimer(seconds* 1000, 100) {
            @Override
            public void onFinish() {
                finish();
                MyLog.i("Trivia", "finishing popup");

            }

            @Override
            public void onTick(long millisUntilFinished) {
                String v = "" + millisUntilFinished / 1000;
            }
        }.start();

    }


    /**
     * Runs on the background thread. Country code and phone number are joined and encoded as one
     * path segment, so a plus sign becomes %2B and a space becomes %20; the session id is appended
     * without encoding. Missing preferences leave empty segments in the URL.
     */
    public String CorrectlyAnswered(){
        String jwt = getInfo("jwt");
        WebRequest webreq=new WebRequest();
        String resultData = webreq.GetServiceCallSecure("https://backend.example/api/v5/correctlyAnswered/"+Uri.encode(countrycode+phonenumber)+"/"+quizIDSession,jwt);

        MyLog.i("Trivia","QuizStatus WebRequest: "+ resultData);
        return resultData;
    }

    /**
     * Returns an empty string for a missing key, and callers put that straight into URLs.
     */
    public String getInfo (String info) {
        SharedPreferences sharedPreferences = getSharedPreferences(Constants.SAVED_SHARED_DATA, Context.MODE_PRIVATE);

        return sharedPreferences.getString(info, "");

    }

    /**
     * Has no progress dialog or touch blocking. The count appears whenever the reply arrives, and
     * the five-second timer runs independently of it.
     */
    public class CorrectlyAnsweredTask extends AsyncTask<Void, Void, String> {



        @Override
        protected String doInBackground(Void... params) {
            String resultData = CorrectlyAnswered();
            return resultData;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            MyLog.i("Trivia", result);
            Boolean success = false;
            try {
                JSONObject resultObject = new JSONObject(result);
                success = Boolean.valueOf(resultObject.getString("success"));
                // data is read before success is checked, so any reply without a data field throws
                // JSONException here and the text stays as the layout set it. getString returns
                // the nested object's JSON text, which is then parsed again.
                JSONObject data = new JSONObject(resultObject.getString("data"));
                if (success == true){
                    String correct = data.getString("correct");
                    String total = data.getString("total");
                    // With correct "7" and total "10", those two strings are placed into the
                    // message as the server sent them; neither is parsed as a number.
                    String holder = "Odpowiedziałeś poprawnie na "+correct+" z "+total+" pytań";
                    TextView please = (TextView)findViewById(R.id.tv_pleaseupdate);
                    please.setText(holder);
                }


            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.i("Trivia", e.toString());
            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wrong_no_extra);
        if (android.os.Build.VERSION.SDK_INT > 8)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        phonenumber = this.getInfo("phonenumber");
        countrycode = this.getInfo("countrycode");
        quizIDSession = this.getInfo("quizIDSession");



        // Starts after the three fields are loaded. The task touches views only in onPostExecute,
        // on the main thread, after setContentView has run.
        new CorrectlyAnsweredTask().execute();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        //setting activity size
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // 80% by 65% of the screen, for example 864 by 1248 pixels on a 1080 by 1920 display.
        getWindow().setLayout((int)(width*0.8),(int)( height * 0.65));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView imageView = (ImageView)findViewById(R.id.imgClose);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Five seconds after creation the window closes, whether or not the answer count has
        // arrived.
        startTimer(5);
    }

    //save values to shared preferences
    public void saveInfoMainActivity(String info, String value) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        SharedPreferences sharedPreferences = getSharedPreferences(Constants.SAVED_SHARED_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor myEdit = sharedPreferences.edit();
        myEdit.putString(info, value);

        myEdit.apply();
    }




    /**
     * Reads its own copies of country code and phone number from preferences instead of using the
     * fields, so it does not depend on onCreate having loaded them. The log line repeats the
     * number and appends the raw response.
     */
    public String userPic(){
        String countrycode = this.getInfo("countrycode");
        String phonenumber = this.getInfo("phonenumber");
        String jwt = getInfo("jwt");
        WebRequest webreq=new WebRequest();
        String resultData = webreq.GetServiceCallSecure("https://backend.example/api/v5/userDetails/"+Uri.encode(countrycode+phonenumber),jwt);

        MyLog.i("Trivia","WebRequest: https://backend.example/api/v5/userDetails/"+countrycode+phonenumber+" -->"+countrycode+phonenumber+resultData);
        return resultData;
    }


    /**
     * Blocks touch and shows a progress dialog for the fetch; onPostExecute reverses both at its
     * end.
     */
    public class userPicTask extends AsyncTask <Void, Void, String> {

        private ProgressDialog progressDialog=null;

        private Context mcontext=null;

        userPicTask(Context context)
        {

            mcontext=context;

        }

        @Override
        protected String doInBackground(Void... params) {
            String resultData = userPic();
            return resultData;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {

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
        protected void onPostExecute(String result) {
            MyLog.i("Trivia", "progress 4 "+result);
            Boolean success = false;
            try {
                JSONObject resultObject = new JSONObject(result);
                success = Boolean.valueOf(resultObject.getString("success"));

                // All six fields must be present in data, or getString throws before the username
                // is saved. Of these, only username is used: it is stored under "username" and
                // shown in editText.
                if (success == true){

                    JSONObject data = new JSONObject(resultObject.getString("data"));
                    String pic = data.getString("pic");
                    String username = data.getString("username");
                    String earning = data.getString("earning");
                    String paypal = data.getString("paypal");
                    String correctanswer = data.getString("correctanswer");
                    String balancelive = data.getString("balancelive");


                    saveInfoMainActivity("username", username);

                    editText.setText(username);


                }
                else{
                    // A failure reply must carry reason, or the read throws a JSONException that
                    // is caught and logged.
                    String reason = resultObject.getString("reason");

                }
            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.i("Trivia", e.toString());
            }
            // Reached after success, failure and caught JSON errors, so in each of those cases the
            // dialog closes and touch returns.
            progressDialog.dismiss();
            EnableUserInteraction();

        }

    }
}
