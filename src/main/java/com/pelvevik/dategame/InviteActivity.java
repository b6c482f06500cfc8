/*
 * Fetches the user's details from the userDetails endpoint, shows the username on a button and
 * saves it to shared preferences, and offers a share button that sends invite text ending in that
 * stored username. While the fetch runs, a progress dialog is shown and the window ignores
 * touches; processUserPic dismisses the dialog and restores touch after its try/catch, so both
 * steps happen on JSON errors too. The share text reads the username back from preferences, so it
 * relies on that save or on an earlier one.
 */
package com.pelvevik.dategame;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteActivity extends AppCompatActivity {

    private Button btnUsername;
    private Button LetsInvite;
    private userPicTask profileUser;

    /**
     * FLAG_NOT_TOUCHABLE makes the whole window drop touch events, including the back image; only
     * EnableUserInteraction clears it.
     */
    private void DisableUserInteraction(){
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void EnableUserInteraction(){
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    public String getInfo(String info) {
        SharedPreferences pref = getSharedPreferences(Constants.SAVED_SHARED_DATA, 0);
        return pref.getString(info, "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        // Allow network calls on the main thread
        if (Build.VERSION.SDK_INT > 8) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        ImageView imgBack = (ImageView) findViewById(R.id.imgback);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The task starts before btnUsername is bound; this works because onPostExecute is posted
        // to the main thread and runs only after onCreate returns. onPreExecute runs inside
        // execute(), so touches are blocked before the buttons below get their listeners.
        profileUser = new userPicTask(this);
        profileUser.execute();

        btnUsername = (Button) findViewById(R.id.btnusername);

        LetsInvite = (Button) findViewById((R.id.btnshare));

        LetsInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username=getInfo("username");
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The username is appended to the tx_invitetext string with no separator, e.g.
                // "Play with me: " and "player1" give "Play with me: player1"; an empty saved
                // username leaves only the string. ACTION_SEND with no chooser lets the system
                // pick or ask for the target app.
                sendIntent.putExtra(Intent.EXTRA_TEXT,getText(R.string.tx_invitetext)+username);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

            }
        });


    }

    @Override
    protected void onDestroy() {
        // A fetch still running (the screen turned or closed) takes its dialog with it; the
        // later dismiss in onPostExecute then does nothing.
        profileUser.progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * The context passed in is the activity itself, which the ProgressDialog needs to attach its
     * window.
     */
    public class userPicTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog = null;
        private Context mcontext = null;

        userPicTask(Context context) {
            this.mcontext = context;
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
        protected String doInBackground(Void... params) {

            return fetchUserPic(params);
        }

        protected String fetchUserPic(Void... params) {


            return userPic();
        }


        @Override
        protected void onProgressUpdate(Void... values) {
            updateProgress(values);
        }

        protected void updateProgress(Void... params) {

        }


        @Override
        protected void onPostExecute(String result) {
            processUserPic(result);
        }

        /**
         * The "data" field is itself a JSON string and is parsed a second time. Each of the six
         * keys in it is read with getString, so if any one is missing, a JSONException skips both
         * the username save and the button text.
         */
        protected void processUserPic(String response){
            MyLog.i(Constants.TAG,"progress 4 "+response);
            Boolean success=false;
            String data;
            String pic;
            String balancelive;
            // try to parse data
            JSONObject json_pic;
            try {
                json_pic = new JSONObject(response);
                success=Boolean.valueOf(json_pic.getString("success"));
                if (success) {
                    data = json_pic.getString("data");
                    JSONObject json_details = new JSONObject(data);
                    pic = json_details.getString("pic");
                    String username = json_details.getString("username");
                    String earning = json_details.getString("earning");
                    String paypal = json_details.getString("paypal");
                    String correctanswer= json_details.getString("correctanswer");
                    balancelive= json_details.getString("balancelive");

                    saveInfoMainActivity("username", username);



                    MyLog.i(Constants.TAG, "usernametext " + username);

                    btnUsername.setText(username);

                } else {
                    String reason = json_pic.getString("reason");
                }
            }catch (JSONException e) {
                e.printStackTrace();
                MyLog.i(Constants.TAG,e.toString());
            }

            progressDialog.dismiss();

            EnableUserInteraction();
        }

    }

    public void saveInfoMainActivity(String inf, String info) {
        SharedPreferences pref = getSharedPreferences(Constants.SAVED_SHARED_DATA, 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(inf, info);
        editor.apply();
    }

    /**
     * Uses the same path scheme as the other screens: country code and phone number joined, e.g.
     * userDetails/4712345678, with the stored jwt passed to the request.
     */
    public String userPic(){

        String ccode=getInfo("countrycode");
        String phonenumber=getInfo("phonenumber");
        String jwt = getInfo("jwt");


        WebRequest webreq = new WebRequest();
        String response = webreq.GetServiceCallSecure(Constants.GLOBAL_API_URL+"userDetails/"+ccode+phonenumber,jwt);
        MyLog.i(Constants.TAG,"WebRequest: "+Constants.GLOBAL_API_URL+"userDetails/"+ccode+phonenumber +" -->" + ccode+phonenumber+response);

        return response;
    }


}
