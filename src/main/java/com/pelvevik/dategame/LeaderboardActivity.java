/*
 * Shows a ranking screen whose request depends on three spinner choices kept in shared
 * preferences. onCreate and each spinner selection start a getLeaderboardTask. The task builds the
 * request URL from stored values and a jwt in the background, then parses the JSON on the main
 * thread. It fills the RecyclerView through a new LeaderAdapter and fills the user's own row:
 * name, money, rank, picture and trophy. While a fetch runs, touches on the window are blocked and
 * a progress dialog is shown, and populateLeaderboard undoes both on either outcome.
 */
package com.pelvevik.dategame;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardActivity extends AppCompatActivity {

    /**
     * Replaced with a fresh list on every response, so rows from an earlier fetch never add up.
     */
    private List<ListLeader> listLeader;

    private ImageView btnback;

    //the recyclerview
    private RecyclerView recyclerView;
    /**
     * A new LeaderAdapter is built for every response instead of notifying the old one.
     */
    private RecyclerView.Adapter adapter;

    /**
     * spinner1 is hidden in onCreate but still gets an adapter and a listener like the other two.
     */
    private Spinner spinner1, spinner2, spinner3;

    /**
     * The user's own entry (name, total money and rank text), shown outside the list.
     */
    private TextView myusername,mymoney,myn;
    /**
     * The rank text colour from the layout, read in onCreate. It is set back before each new
     * result so the white used for a top-3 rank does not stick to a later, lower rank.
     */
    private ColorStateList mynColors;
    // Every fetch's dialog, so a screen destroyed mid-fetch (turned or closed) closes those still
    // open, and the later dismiss in onPostExecute does nothing.
    private final ArrayList<ProgressDialog> progressDialogs = new ArrayList<>();
    private ImageView myprofilepic,mytrophy;

    /**
     * FLAG_NOT_TOUCHABLE makes the window ignore all touches. It is set in onPreExecute and
     * cleared in populateLeaderboard.
     */
    private void DisableUserInteraction(){
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
    private void EnableUserInteraction(){
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Takes an http or https URL. Returns null on IOException, and decodeStream also yields null
     * for data it cannot decode.
     */
    public static Bitmap getBitmapFromURL(String src) {
        Bitmap myBitmap;
        HttpURLConnection connection = null;
        try {
            Log.e("src",src);
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            Log.e("Bitmap","returned");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Exception",e.getMessage());
            // The finally block still runs after this return, so the connection is disconnected on
            // failure too.
            return null;
        } finally {
            // connection is still null when new URL throws MalformedURLException, which is an
            // IOException, before anything was opened.
            if (connection != null) connection.disconnect();
        }
        return myBitmap;
    }

    /**
     * Downloads the picture on a new thread, then shows it in view on the main thread.
     */
    private void showBitmapFromURL(final ImageView view, final String src) {
        // Starts one plain thread per call with no cancellation, so when two calls overlap on one
        // view, the one that finishes last sets the image.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap picture = getBitmapFromURL(src);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // picture is null when the download or decoding failed, and
                        // setImageBitmap(null) leaves the view with no image.
                        view.setImageBitmap(picture);
                    }
                });
            }
        }).start();
    }

    /**
     * Uses a plain URLConnection, so it is not limited to http or https. Errors are logged and
     * yield null.
     */
    private Bitmap getImageBitmap(String url)
    {
        Bitmap bm = null;
        try {
            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            bm = BitmapFactory.decodeStream(bis);
            bis.close();
            is.close();
        } catch (IOException e) {
            MyLog.e("Trivia", "Error getting bitmap", e);
        }
        return bm;
    }

    /**
     * Raw AsyncTask: execute(new Void[0]) hands that Void array to doInBackground as its Object[]
     * argument, which is why the casts to Void[] succeed.
     */
    public class getLeaderboardTask extends AsyncTask {

        /**
         * One dialog per task. It is created in onPreExecute and is also kept in progressDialogs.
         */
        private ProgressDialog progressDialog = null;
        /**
         * The activity that starts the task. A ProgressDialog needs an activity context, and the
         * colour lookup uses it too.
         */
        private Context mcontext = null;

        getLeaderboardTask(Context context) {
            this.mcontext = context;
        }

        //parses the server response and fills the leaderboard and the user's own entry
        protected void populateLeaderboard(String json) {

            MyLog.i("Trivia",json);

            Boolean success = false;

            try {
                //creating a new JSON object from the response
                JSONObject jsonObject = new JSONObject(json);

                // Boolean.valueOf is true only for the text "true", in any case. Any other value,
                // such as "1", takes the failure branch.
                success = Boolean.valueOf(jsonObject.getString("success"));

                listLeader = new ArrayList<>();

                if (success) {
                    //getting the json array from the response
                    JSONArray jsonArray1 = jsonObject.getJSONArray(("data"));

                    JSONObject myjsonObject = jsonObject.getJSONObject("mydata");

                    MyLog.i("Trivia",jsonArray1.toString());

                    HashMap<String, JSONArray> d = new HashMap<>();
                    for (int i = 0; i < jsonArray1.length(); i++) {
                        JSONObject obj = jsonArray1.getJSONObject(i);

                        // Android's getString coerces non-string values, so a numeric rank or
                        // amount arrives as its text. A missing key throws.
                        String n = obj.getString("n");
                        String username = obj.getString("username");
                        String image = obj.getString("img");
                        String tmoney = obj.getString("tmoney");

                        // The constructor order is rank, username, image and money.
                        listLeader.add(new ListLeader(n, username, image, tmoney));

                    }

                    MyLog.i("Trivia","mydata" + myjsonObject.toString());

                    String sd_username = myjsonObject.getString("username");
                    String sd_money = myjsonObject.getString("tmoney");
                    String sd_n = myjsonObject.getString("n");
                    String sd_img = myjsonObject.getString("img");

                    myusername.setText(sd_username);
                    mymoney.setText(sd_money);
                    myn.setText(sd_n);

                    ImageLoader imageLoader = ImageLoader.getInstance();
                    // An empty image string falls back to a fixed avatar URL. The download runs on
                    // its own thread, and the picture is shown when it ends.
                    if(!sd_img.equals("")) {
                        showBitmapFromURL(myprofilepic, sd_img);
                    } else {
                        showBitmapFromURL(myprofilepic, "https://avatars.example/images/blank_avatar.png");
                    }

                    // "--" hides the trophy. Above 3 also hides it. Any value of 3 or less shows
                    // it in white text, but only 1, 2 and 3 change its image. Otherwise the
                    // number keeps the layout's colour.
                    myn.setTextColor(mynColors);
                    if(!sd_n.equals("--")){
                        // Here sd_n must be a decimal integer. For example "2" shows trophy2 with
                        // white text, and "7" hides the trophy.
                        int intMyN = Integer.parseInt(sd_n);
                        if(intMyN>3) {
                            mytrophy.setVisibility(View.INVISIBLE);
                        } else {
                            mytrophy.setVisibility(View.VISIBLE);
                            myn.setTextColor(ContextCompat.getColor(mcontext,R.color.colorWhite));
                            if(intMyN==1) {
                                mytrophy.setImageResource(R.drawable.trophy);
                            } else if (intMyN==2) {
                                mytrophy.setImageResource(R.drawable.trophy2);
                            } else if (intMyN==3) {
                                mytrophy.setImageResource(R.drawable.trophy3);
                            }
                        }
                    } else {
                        mytrophy.setVisibility(View.INVISIBLE);
                    }
                } else {

                    // On a failure response the list holds one placeholder row whose rank, image
                    // and money are empty.
                    listLeader.add(new ListLeader("","-- Brak danych --","",""));

                    myusername.setText("...");
                    mymoney.setText("...");
                    myn.setText("...");
                    myn.setTextColor(mynColors);
                    // The fallback avatar comes from a local drawable and is decoded
                    // synchronously, unlike the network download on the success path.
                    Bitmap icon = BitmapFactory.decodeResource(mcontext.getResources(),R.drawable.blank_avatar);
                    myprofilepic.setImageBitmap(icon);
                    mytrophy.setVisibility(View.INVISIBLE);

                }

                // The adapter gets the application context, not the activity.
                adapter = new LeaderAdapter(listLeader, getApplicationContext());

                //adding adapter to recyclerview
                recyclerView.setAdapter(adapter);

                progressDialog.dismiss();
                EnableUserInteraction();

            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.i("Trivia",e.toString());
                progressDialog.dismiss();
                EnableUserInteraction();
            }
        }

        /**
         * The arguments are ignored. All inputs come from shared preferences inside
         * getLeaderboard, which runs here on the background thread.
         */
        protected String loadLeaderboard(Void... unused) {
            return getLeaderboard();
        }

        protected void updateProgress(Void... unused) {
            super.onProgressUpdate(unused);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Runs off the main thread. The returned string reaches onPostExecute on the main
            // thread.
            return loadLeaderboard((Void[])objects);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Object result) {
            // The result is the raw response text from getLeaderboard.
            populateLeaderboard((String) result);
        }

        @Override
        protected void onPreExecute() {
            // execute calls onPreExecute synchronously on the calling thread. The first task is
            // started in onCreate before the view fields are looked up, and this is fine because
            // only onPostExecute touches those fields, and it runs after onCreate returns.
            super.onPreExecute();

            DisableUserInteraction();

            progressDialog = new ProgressDialog(mcontext);
            progressDialog.setMessage(getText(R.string.tx_pleasewait));
            progressDialog.show();
            // Dialogs are added here but never removed, so the list grows by one per fetch until
            // the activity is destroyed.
            progressDialogs.add(progressDialog);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onProgressUpdate(Object[] objects) {
            updateProgress((Void[])objects);
        }
    }

    public String getInfo(String key){

        // Mode 0 is MODE_PRIVATE. A missing key yields "", so unset values disappear from the
        // request URL.
        SharedPreferences preferences = LeaderboardActivity.this.getSharedPreferences(Constants.SAVED_SHARED_DATA, 0);

        return preferences.getString(key, "");
    }

    /**
     * Builds the request path from the three spinner positions joined with no separator. Positions
     * 0, 1 and 0 give showRank010, followed by "/", then the country code and phone number joined,
     * then "/" and the local date. The jwt is passed to WebRequest separately from the URL. This
     * method is called on the task's background thread.
     */
    public String getLeaderboard(){

        String countrycode = getInfo("countrycode");
        String phonenumber = getInfo("phonenumber");
        String spin1 = getInfo("spin1");
        String spin2 = getInfo("spin2");
        String spin3 = getInfo("spin3");

        String mdate = MyDate.GetLocal();

        String jwt = getInfo("jwt");

        String response = "";

        WebRequest webRequest = new WebRequest();
        // GetServiceCallSecure runs synchronously, so this call blocks the worker thread until the
        // response text is returned.
        response = webRequest.GetServiceCallSecure("https://game-api.example/api/v5/showRank"+spin1+spin2+spin3+"/" + countrycode + phonenumber + "/" + mdate,jwt);

        MyLog.i("Trivia","WebRequest leaderboard: https://game-api.example/api/v5/showRank"+spin1+spin2+spin3+"/" + countrycode + phonenumber + "/" + mdate);

        return response;

    }

    /**
     * apply writes to disk asynchronously but updates the in-memory values at once. A task started
     * right after this call therefore reads the new position.
     */
    public void saveInfoMainActivity(String key, String value){

        SharedPreferences preferences = LeaderboardActivity.this.getSharedPreferences(Constants.SAVED_SHARED_DATA, 0);
        SharedPreferences.Editor spe = preferences.edit();
        spe.putString(key, value);
        spe.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaderboard);

        // Relaxes the thread policy so that network calls made on the main thread do not throw
        // NetworkOnMainThreadException.
        if (Build.VERSION.SDK_INT > 8)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Keeps the display on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        btnback = (ImageView)findViewById(R.id.btnback);
        btnback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Starts with an empty list, before any adapter is set.
        listLeader = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The RecyclerView's own size does not depend on the adapter's contents, so item changes
        // need no full relayout.
        recyclerView.setHasFixedSize(true);

        // Keeps up to 20 off-screen item views ready for reuse.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Starts the first fetch. The spinner values written just below are read later, on the
        // worker thread.
        new getLeaderboardTask(this).execute(new Void[0]);

        // Sets each stored choice to 0, the position of each spinner's first item.
        saveInfoMainActivity("spin1","0");
        saveInfoMainActivity("spin2","0");
        saveInfoMainActivity("spin3","0");

        spinner1 = (Spinner) findViewById(R.id.spinner1);
        spinner2 = (Spinner) findViewById(R.id.spinner2);
        spinner3 = (Spinner) findViewById(R.id.spinner3);

        // Spinner Drop down elements
        List<String> categories = new ArrayList<>();
        categories.add("Indywidualne");
        categories.add("Uczelnia");

        // Spinner Drop down elements
        List<String> categories2 = new ArrayList<>();
        categories2.add("Pytania");
        categories2.add("Pieniadze");

        // Spinner Drop down elements
        List<String> categories3 = new ArrayList<>();
        categories3.add("W tym tygodniu");
        categories3.add("Od poczatku");

        // GONE takes spinner1 out of the layout entirely, leaving no empty space for it.
        spinner1.setVisibility(View.GONE);

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, categories);
        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spinner1.setAdapter(dataAdapter);

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<>(this, R.layout.spinner_item, categories2);
        // Drop down layout style - list view with radio button
        dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spinner2.setAdapter(dataAdapter2);

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter3 = new ArrayAdapter<>(this, R.layout.spinner_item, categories3);
        // Drop down layout style - list view with radio button
        dataAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spinner3.setAdapter(dataAdapter3);

        // Each selection stores the position, then starts a new fetch. Fetches can overlap, and
        // each one shows its own dialog.
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {

                MyLog.i("Trivia","selected: " + position);
                // Each list has two items, so the stored value is "0" or "1".
                saveInfoMainActivity("spin1",position+"");
                new getLeaderboardTask(LeaderboardActivity.this).execute(new Void[0]);

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {

                MyLog.i("Trivia","selected: " + position);
                saveInfoMainActivity("spin2",position+"");
                new getLeaderboardTask(LeaderboardActivity.this).execute(new Void[0]);

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {

                MyLog.i("Trivia","selected: " + position);
                saveInfoMainActivity("spin3",position+"");
                new getLeaderboardTask(LeaderboardActivity.this).execute(new Void[0]);

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        myusername = (TextView)findViewById(R.id.username);
        mymoney = (TextView)findViewById(R.id.money);
        myn = (TextView)findViewById(R.id.n);
        // Taken before any result arrives, so it holds the layout's colours rather than a colour
        // set by a task.
        mynColors = myn.getTextColors();
        myprofilepic = (ImageView) findViewById(R.id.profilepic);

        mytrophy = (ImageView) findViewById(R.id.trophy);
    }

    @Override
    protected void onDestroy() {
        // Closes every dialog this screen showed. A dialog that was already dismissed is
        // unaffected.
        for (ProgressDialog dialog : progressDialogs) dialog.dismiss();
        super.onDestroy();
    }
}
