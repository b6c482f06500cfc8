/*
 * Gives the player five seconds to spend an extra chance. onCreate sizes the pop-up and starts a
 * countdown that shows the remaining seconds in tv_pleaseupdate and closes the activity when time
 * runs out. btnnotnow starts useExtraTask, which posts the full phone number to the backend in the
 * background and toasts the server's reason. On success the task records canContinue and
 * useExtraChance as "1" in shared preferences, then closes the activity.
 */
package com.pelvevik.dategame;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WrongXtraActivity extends AppCompatActivity {
    /**
     * Kept as a field so onFinish and onDestroy act on the same timer.
     */
    CountDownTimer chanceTimer;
    TextView messageText;

    public String getInfo(String info){
        SharedPreferences sharedPreferences = getSharedPreferences(Constants.SAVED_SHARED_DATA, Context.MODE_PRIVATE);

        return sharedPreferences.getString(info, "");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wrong_xtra);
        if (android.os.Build.VERSION.SDK_INT > 8)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        //setting activity size
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // 90% by 80% of the screen, for example 972 by 1536 pixels on a 1080 by 1920 display.
        getWindow().setLayout((int)(width*0.9),(int)( height * 0.8));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView imageView = (ImageView)findViewById(R.id.imgClose);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        messageText = (TextView)findViewById(R.id.tv_pleaseupdate);
        // Ticks every 100 ms across 5000 ms. The label uses integer division, so 4950 ms left
        // shows 4, and the last stretch below 1000 ms shows 0.
        chanceTimer = new CountDownTimer(5 * 1000, 100) {
            @Override
            public void onFinish() {
                chanceTimer.cancel();

                MyLog.i("Trivia", "countdown cancel");

                // Closes the activity when time runs out, even if an extra-chance request is still
                // pending.
                finish();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                String message = "Użyj dodatkowej szansy w "+millisUntilFinished / 1000+" sekund";
                messageText.setText(message);
            }
        }.start();

        Button answer = (Button)findViewById(R.id.btnnotnow);
        answer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyLog.i("Trivia","call use chance func");
                // Each tap starts a new task, so repeated taps send repeated requests.
                new useExtraTask().execute();

            }
        });





    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so that onTick no longer writes to the label and onFinish does not
        // call finish after the activity is destroyed.
        chanceTimer.cancel();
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
     * Runs on the background thread and posts country code plus phone number as the phonenumber
     * parameter, together with the token; missing preferences make that value empty.
     */
    public String useExtra(){
        String phonenumber = this.getInfo("phonenumber");
        String countrycode = this.getInfo("countrycode");

        HashMap<String, String> postDataParams = new HashMap<String, String>();
        postDataParams.put("phonenumber", countrycode+phonenumber);
        MyLog.i("Trivia","phonenumber: ");
        String jwt = getInfo("jwt");
        WebRequest webreq=new WebRequest();
        String resultData = webreq.makeWebServiceCall("https://backend.example/api/v5/useExtraLives",
                WebRequest.POST,postDataParams,jwt);

        MyLog.i("Trivia","WebRequest: "+ resultData);
        return resultData;
    }

    public class useExtraTask extends AsyncTask<Void, Void, String> {



        @Override
        protected String doInBackground(Void... params) {
            String resultData = useExtra();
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
                // Every reply must carry reason. Without it a JSONException is thrown, nothing is
                // saved and finish is skipped, leaving the countdown to close the window.
                String reason = resultObject.getString("reason");

                // Shown on both success and failure. It uses the application context, so the toast
                // stays valid after this activity finishes.
                CustomToast.MakeToastLong(getApplicationContext(),reason);

                if (success == true){
                    // Both flags are written only when success reads as true.
                    saveInfoMainActivity("canContinue","1");
                    saveInfoMainActivity("useExtraChance", "1");
                }

                finish();


            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.i("Trivia", e.toString());
            }

        }

    }
}
