/*
 * Shows the winners of the current quiz session in a window sized smaller than the screen.
 * onCreate sizes the window, wires the close button, creates an empty listWinner and starts
 * getWinnersTask. The task blocks touches and shows a progress dialog, then fetches the winners in
 * the background using the stored session id and token. Back on the main thread it parses the JSON
 * into listWinner and only then attaches a WinnerAdapter to the RecyclerView. The dialog is
 * dismissed and touch restored at the end of onPostExecute, so those steps stay paired with
 * onPreExecute.
 */
package com.pelvevik.dategame;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WinnerActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;

    private List<ListWinner> listWinner;
    private ImageView close;
    private getWinnersTask winnersTask;
    /**
     * Setting FLAG_NOT_TOUCHABLE makes the window ignore every touch until EnableUserInteraction
     * clears the same flag; getWinnersTask brackets the fetch with this pair.
     */
    private void DisableUserInteraction()
    {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void EnableUserInteraction()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }



    /**
     * Reads a value stored under the key by saveInfoMainActivity in the shared preferences file; a
     * missing key gives an empty string rather than null.
     */
    public String getInfo (String info) {
        SharedPreferences sharedPreferences = getSharedPreferences(Constants.SAVED_SHARED_DATA, Context.MODE_PRIVATE);

        return sharedPreferences.getString(info, "");

    }

    /**
     * Runs on the background thread from doInBackground. If no session id is stored, the empty
     * string leaves the URL ending in a bare slash. The raw response text goes back unchanged to
     * onPostExecute for parsing.
     */
    public String getWinners (){
        String quizIDSession = getInfo("quizIDSession");

        String jwt = getInfo("jwt");

        WebRequest webreq=new WebRequest();
        String resultData = webreq.GetServiceCallSecure("https://backend.example/api/v5/showTheWinners/"+quizIDSession,jwt);

        MyLog.i("Trivia","WebRequest: "+ resultData);
        return resultData;
    }

    public class getWinnersTask extends AsyncTask <Void, Void, String> {

        /**
         * Created in onPreExecute and read by onDestroy; it is set as soon as execute is called
         * from onCreate.
         */
        private ProgressDialog progressDialog=null;

        private Context mcontext=null;

        getWinnersTask(Context context)
        {

            mcontext=context;

        }

        @Override
        protected String doInBackground(Void... params) {
            String resultData = getWinners();
            return resultData;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DisableUserInteraction();
            progressDialog = new ProgressDialog(mcontext);
            progressDialog.setMessage(getText(R.string.tx_pleasewait));
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            MyLog.i("Trivia", result);
            // Boolean.valueOf is true only for the text "true" in any letter case, and getString
            // turns a JSON boolean true into "true". So both {"success":true} and
            // {"success":"true"} count as success, while "1" or "yes" count as failure.
            Boolean success = false;
            try {
                JSONObject resultObject = new JSONObject(result);
                success = Boolean.valueOf(resultObject.getString("success"));

                if (success == true){

                    JSONArray jsonArray = resultObject.getJSONArray("data");
                    MyLog.i("Trivia", jsonArray.toString());
                    Map<String, String> iteminfo = new HashMap<String, String>();
                    // Each element of data must carry n, username, img and money. A missing key
                    // throws JSONException, which skips the adapter setup below; entries added
                    // before the throw stay in listWinner but are never shown.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);

                        String n = jsonObj.getString("n");
                        String username = jsonObj.getString("username");
                        String winimage = jsonObj.getString("img");
                        String winmoney = jsonObj.getString("money");
                        MyLog.i("Trivia", "winner: " + username);

                        listWinner.add(new ListWinner(n, username, winimage, winmoney));

                    }

                }
                // The adapter is built only after the list is filled, so it shows every entry
                // without a change notification. On a failed response it is still attached, with
                // an empty list.
                adapter = new WinnerAdapter(listWinner, getApplicationContext());
                recyclerView.setAdapter(adapter);
            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.i("Trivia", e.toString());
            }
            // Runs after success, failed responses and caught JSON errors alike, so in each of
            // those cases the dialog closes and touch returns.
            progressDialog.dismiss();
            EnableUserInteraction();
        }

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_winner);
        // StrictMode appeared in API 9. The permit-all policy lets the main thread do disk and
        // network work without StrictMode penalties.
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

        // Shrinks the window to 80% by 65% of the screen; on a 1080 by 1920 display that is 864 by
        // 1248 pixels, with the casts dropping any fraction.
        getWindow().setLayout((int)(width*0.8),(int)( height * 0.65));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        close =(ImageView)findViewById(R.id.btnclose);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Must exist before the task starts, since onPostExecute adds to it.
        listWinner = new ArrayList<>();

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        // Keeps up to 20 off-screen item views before recycling them.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        //using a linear layout manager for recyclerview
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Passing the activity rather than the application context gives the ProgressDialog a
        // window to attach to.
        winnersTask = new getWinnersTask(WinnerActivity.this);
        winnersTask.execute();

    }

    @Override
    protected void onDestroy() {
        // A fetch still running (the screen turned or closed) takes its dialog with it; the
        // later dismiss in onPostExecute then does nothing.
        winnersTask.progressDialog.dismiss();
        super.onDestroy();
    }


    //save values to shared preferences
    public void saveInfoMainActivity(String info, String value) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getInfo already sees the value.
        SharedPreferences sharedPreferences = getSharedPreferences(Constants.SAVED_SHARED_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor myEdit = sharedPreferences.edit();
        myEdit.putString(info, value);

        myEdit.apply();
    }



}
