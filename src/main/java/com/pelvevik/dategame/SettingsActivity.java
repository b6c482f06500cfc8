/*
 * A settings screen that loads the user's saved profile fields and a university list from the
 * backend, lets the user submit upline and age or choose a university, and handles logout and
 * outside links. The phone number, country code and JWT used by every request come from the shared
 * preferences file named by Constants.SAVED_SHARED_DATA, read through getInfo and written through
 * saveInfoMainActivity. onCreate starts two fetch tasks. Each one blocks touch and shows a dialog
 * before its request, then fills the views, dismisses the dialog and restores touch on the main
 * thread. Submits run in separate one-shot tasks that post the form and toast the server's reason.
 */
package com.pelvevik.dategame;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the views and tasks for the screen. intUniv and the university adapter are rebuilt
 * together each time the list loads.
 */
public class SettingsActivity extends AppCompatActivity {
    private ImageView imgDropdown;
    private Button btHelp;
    private ImageView btAbout;
    private ImageView btFB;
    private ImageView btRate;
    private ImageView btINSTA;
    private ImageView btFAQ;
    private ImageView btTWTTR;
    private TextView btTerms;
    private TextView btPrivacy;
    private TextView btRules;
    private Button SetUpline;
    private WebView webview;
    private Intent rateApp;
    private TextView tx_under_socialmedia;
    private AutoCompleteTextView actv_university;
    private String [] univitems;
    private ArrayAdapter<String> adapter;
    /**
     * University ids in the same order as the names given to the adapter, so index i here matches
     * adapter position i.
     */
    private ArrayList<Integer> intUniv;
    private EditText upline,age,city;
    private getUplineTask uplineTask;
    private getUniversitiesTask universitiesTask;

    /**
     * Makes the whole window ignore touches until EnableUserInteraction clears the flag. Every
     * task below calls this in onPreExecute and the matching enable in its result handler.
     */
    private void DisableUserInteraction() {
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void EnableUserInteraction() {
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Posts whatever text is in the university box, not a list id, so a selection from the
     * dropdown works by first filling the box. The phone value joins the two saved parts: country
     * code "47" and number "12345678" send "4712345678". It blocks on the request and returns the
     * raw response text, and it is called from RegUniversityTask.doInBackground.
     */
    public String RegUniversity() {
        String countrycode = getInfo("countrycode");
        String phonenumber = getInfo("phonenumber");
        String _university = actv_university.getText().toString();
        HashMap<String, String> postDataParams = new HashMap<String, String>();
        postDataParams.put("phonenumber", countrycode+phonenumber);
        postDataParams.put("university", _university);
        String jwt = getInfo("jwt");
        WebRequest webreq = new WebRequest();
        String response = webreq.makeWebServiceCall("https://app-backend.example/api/v5/updateUniversity", WebRequest.POST, postDataParams, jwt);
        MyLog.i("Trivia","RegUpline: "+postDataParams.toString());
        MyLog.i("Trivia",response);
        return response;
    }

    /**
     * Sends the current upline and age text together with the joined phone number, using the saved
     * JWT. The raw response goes back to RegUplineTask, which parses it.
     */
    public String RegUpline() {
        String countrycode = getInfo("countrycode");
        String phonenumber = getInfo("phonenumber");
        String _upline = upline.getText().toString();
        String _age = age.getText().toString();
        HashMap<String, String> postDataParams = new HashMap<String, String>();
        postDataParams.put("phonenumber", countrycode+phonenumber);
        postDataParams.put("upline", _upline);
        postDataParams.put("age", _age);
        String jwt = getInfo("jwt");
        WebRequest webreq = new WebRequest();
        String response = webreq.makeWebServiceCall("https://app-backend.example/api/v5/updateUpline", WebRequest.POST, postDataParams, jwt);
        MyLog.i("Trivia","updateUpline: "+postDataParams.toString());
        MyLog.i("Trivia",response);
        return response;
    }

    /**
     * Returns at once when no Facebook token is held. Otherwise it sends a DELETE of the app's
     * permissions and finishes the logout in the callback.
     */
    public void disconnectFromFacebook() {

        if (AccessToken.getCurrentAccessToken() == null) {
            return; // already logged out
        }

        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/permissions/",
                null,
                HttpMethod.DELETE,
                new GraphRequest
                        .Callback() {
                    @Override
                    public void onCompleted(GraphResponse graphResponse) {

                        // getPreferences(0) is this activity's own preference file, separate from
                        // the SAVED_SHARED_DATA file that the logout button already cleared.
                        SharedPreferences.Editor dataSaved = getPreferences(0).edit();
                        dataSaved.clear();
                        dataSaved.commit();
                        LoginManager.getInstance().logOut();

                        Intent myintent = new Intent(SettingsActivity.this, MainActivity.class);
                        // CLEAR_TOP removes activities above an existing MainActivity so the user
                        // lands back on it.
                        myintent.addFlags(myintent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(myintent);
                        finish();
                    }
                }).executeAsync();
    }

    /**
     * Loads the university list once. onPostExecute runs on the main thread and fills the
     * dropdown.
     */
    public class getUniversitiesTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog = null;
        private Context mcontext = null;
        getUniversitiesTask(Context context){
            this.mcontext = context;
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchUniversities(params);
        }

        protected String fetchUniversities(Void... params) {
            String Info = getUniversities();
            return Info;
        }

        protected void reportProgress(Void... progs){

        }

        protected void showUniversities(String resultStr) {
            MyLog.i("Trivia","progress 4 " + resultStr);
            boolean Success = false;
            try {
                JSONObject jsonObj = new JSONObject(resultStr);
                String result = jsonObj.getString("success");
                // "success" is read as a string and parsed with Boolean.valueOf, so only "true" in
                // any letter case counts. A JSON true becomes "true" through getString.
                if(Boolean.valueOf(result))
                {
                    //school list
                    JSONArray jsonArr = jsonObj.getJSONArray("data");
                    ArrayList<String> listUni = new ArrayList<String>();
                    // Replaced rather than appended, so a reload never leaves ids from an earlier
                    // list out of step with the new names.
                    intUniv = new ArrayList<Integer>();
                    for(int i=0;i<jsonArr.length();i++)
                    {
                        JSONObject jsonUni = jsonArr.getJSONObject(i);

                        String strUni = jsonUni.getString("name");
                        MyLog.i("Trivia","uni: "+strUni);
                        listUni.add(strUni);
                        // The id is read as text and parsed. A non-numeric id throws
                        // NumberFormatException, which the JSONException handler below does not
                        // catch.
                        intUniv.add(Integer.parseInt(jsonUni.getString("id")));
                    }
                    String [] univitems = listUni.toArray(new String[listUni.size()]);
                    adapter = new ArrayAdapter<String>(SettingsActivity.this,R.layout.mydropdown,univitems);
                    actv_university.setAdapter(adapter);
                    // A threshold of 1 makes suggestions appear after the first typed character.
                    actv_university.setThreshold(1);
                    actv_university.setTextColor(Color.BLACK);
                    adapter.notifyDataSetChanged();
                }
                else
                {
                    String reason = jsonObj.getString("reason");
                    CustomToast.MakeToastLong(getApplicationContext(),reason);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.i("Trivia",e.toString());
            }
            // Reached after success, a server failure and a JSON parse error alike, so the dialog
            // always closes in those cases.
            progressDialog.dismiss();
            EnableUserInteraction();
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
        protected void onProgressUpdate(Void... item) {
            reportProgress(item);
        }
        @Override
        protected void onPostExecute(String resultStr) {
            showUniversities(resultStr);
        }
    }

    /**
     * Fetches the user's saved details. Its result handler pre-fills the form and locks fields
     * that already have values.
     */
    public class getUplineTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog = null;
        private Context mcontext = null;
        getUplineTask(Context context){
            this.mcontext = context;
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchUpline(params);
        }

        protected String fetchUpline(Void... params) {
            String Info = getUpline();

            return Info;
        }

        protected void reportProgress(Void... progs){

        }

        protected void showUpline(String resultStr) {
            MyLog.i("Trivia","progress 4 " + resultStr);
            boolean Success = false;
            try {
                JSONObject jsonObj = new JSONObject(resultStr);
                String result = jsonObj.getString("success");
                if(Boolean.valueOf(result))
                {
                    // "data" is fetched as a string and parsed again, which works when the server
                    // sends either a nested object or a JSON string. All four keys must be
                    // present. A missing one throws before any view is changed.
                    JSONObject jsonUser = new JSONObject(jsonObj.getString("data"));
                    String strupline = jsonUser.getString("upline");
                    String strUniv = jsonUser.getString("university");
                    String strage = jsonUser.getString("age");
                    String strcity = jsonUser.getString("city");
                    // Counts how many of upline and age are already set on the server. An empty
                    // string means unset, and that field stays editable.
                    int locked = 0;
                    if(!strupline.equals(""))
                    {
                        // Looks up the same view that onCreate stores in the upline field.
                        TextView upl = findViewById(R.id.et_upline);
                        upl.setText(strupline);
                        upl.setEnabled(false);
                        locked++;
                    }
                    if(!strage.equals(""))
                    {
                        age.setText(strage);
                        age.setEnabled(false);
                        locked++;
                    }
                    // The submit button is disabled only when both fields came back filled. With
                    // one filled, the user can still send the other.
                    if(locked == 2)
                    {
                        SetUpline.setEnabled(false);
                    }
                    // The university is shown but not locked, so it can still be changed through
                    // the dropdown.
                    if(!strUniv.equals(""))
                    {
                        actv_university.setText(strUniv);
                    }
                }
                else
                {
                    String reason = jsonObj.getString("reason");
                    CustomToast.MakeToastLong(getApplicationContext(),reason);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.i("Trivia",e.toString());
            }
            progressDialog.dismiss();
            EnableUserInteraction();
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
        protected void onProgressUpdate(Void... item) {
            reportProgress(item);
        }
        @Override
        protected void onPostExecute(String resultStr) {
            showUpline(resultStr);
        }
    }

    /**
     * A GET that authorizes with the saved JWT. It blocks, so it runs from
     * getUniversitiesTask.doInBackground.
     */
    public String getUniversities() {
        String jwt = getInfo("jwt");
        WebRequest webreq = new WebRequest();
        String response = webreq.GetServiceCallSecure("https://app-backend.example/api/v5/universities", jwt);
        MyLog.i("Trivia","WebRequest univ: " + response);
        return response;
    }

    /**
     * The combined country code and number, encoded, is appended as the last path segment.
     */
    public String getUpline() {
        String countrycode = getInfo("countrycode");
        String phonenumber = getInfo("phonenumber");
        String jwt = getInfo("jwt");
        WebRequest webreq = new WebRequest();
        // Uri.encode escapes characters such as a leading '+', which becomes %2B, so the phone
        // value stays a single path segment.
        String url = "https://app-backend.example/api/v5/userDetails/"+Uri.encode(countrycode+phonenumber);
        String response = webreq.GetServiceCallSecure(url, jwt);
        MyLog.i("Trivia","WebRequest: " + countrycode+phonenumber+response);
        return response;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // permitAll drops every StrictMode thread check for this thread, including disk and
        // network access on the main thread.
        if (Build.VERSION.SDK_INT > 8)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        ImageView imgBack = (ImageView)findViewById(R.id.imgback);
        imgBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        Button btnLogout = (Button)findViewById(R.id.btnlogout);
        btnLogout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //clear saved phone number, country code, loggedin, JWT and take user back to login screen
                saveInfoMainActivity("phonenumber","");
                saveInfoMainActivity("countrycode","");
                saveInfoMainActivity("loggedin","0");
                saveInfoMainActivity("jwt","");

                // apply() updates the in-memory preferences at once, so this reads the "" just
                // written and the branch runs after the clears above.
                String phnum = getInfo("phonenumber");
                if(phnum.equals(""))
                {
                    Intent myintent = new Intent(SettingsActivity.this,MainActivity.class);
                    myintent.addFlags(myintent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myintent);
                    finish();
                }
                // Runs even after finish() was requested above. Without a Facebook token it
                // returns immediately.
                disconnectFromFacebook();
                // Sent through LocalBroadcastManager, so only receivers in this process registered
                // for the "closeSocket" action get it.
                Intent intent = new Intent("closeSocket");
                LocalBroadcastManager.getInstance(SettingsActivity.this).sendBroadcast(intent);

            }
        });

        // Started before the form fields are looked up. This is fine because onPostExecute is
        // posted to the main thread and cannot run until onCreate returns.
        uplineTask = new getUplineTask(SettingsActivity.this);
        uplineTask.execute();
        upline = (EditText) findViewById(R.id.et_upline);
        age = (EditText) findViewById(R.id.et_age);
        SetUpline = (Button) findViewById(R.id.btnSetUpline);
        SetUpline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task for each click, because an AsyncTask instance can be executed only
                // once.
                new RegUplineTask().execute();
            }
        });

        // actv_university is assigned below, before this task's result can reach the main thread,
        // for the same reason as the upline task.
        universitiesTask = new getUniversitiesTask(SettingsActivity.this);
        universitiesTask.execute();

        actv_university = (AutoCompleteTextView) findViewById(R.id.acUniversity);
        imgDropdown = (ImageView) findViewById(R.id.dropdown);
        imgDropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actv_university.showDropDown();
            }
        });

        actv_university.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                MyLog.i("Trivia","pos "+pos+adapterView.getItemAtPosition(pos).toString());
                MyLog.i("Trivia","pos check "+intUniv.get(pos));
                MyLog.i("Trivia","id check "+id);
                new RegUniversityTask().execute();
            }
        });

        btHelp = (Button) findViewById(R.id.imgbtnHelp);
        btHelp.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The page choice is passed through shared preferences rather than the intent.
                // TosPrivacyActivity reads the same "pageDetailID" key.
                saveInfoMainActivity("pageDetailID","2");
                Intent intent = new Intent(SettingsActivity.this, PageDetailActivity.class);
                startActivity(intent);
            }
        });

        btFB = (ImageView) findViewById(R.id.btnFacebook);
        btFB.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The link is whatever was last saved under this key. A missing key yields "",
                // parsed as an empty Uri.
                String fbLINK =  getInfo("facebooklink");
                Intent fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fbLINK));
                startActivity(fbIntent);
            }
        });

        btTWTTR = (ImageView) findViewById(R.id.btnTwiter);
        btTWTTR.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                String twtLINK =  getInfo("twitterlink");
                Intent twtIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(twtLINK));
                startActivity(twtIntent);
            }
        });

        btINSTA = (ImageView) findViewById(R.id.btnInstagram);
        btINSTA.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                String instaLINK =  getInfo("instagramlink");
                Intent instaIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(instaLINK));
                startActivity(instaIntent);
            }
        });

        btTerms = (TextView) findViewById(R.id.tv_term);
        btTerms.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                    saveInfoMainActivity("pageDetailID","4");
                    Intent intent = new Intent(SettingsActivity.this,PageDetailActivity.class);
                    startActivity(intent);
            }
        });

        btPrivacy = (TextView) findViewById(R.id.tv_privacy);
        btPrivacy.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                    saveInfoMainActivity("pageDetailID","5");
                    Intent intent = new Intent(SettingsActivity.this,PageDetailActivity.class);
                    startActivity(intent);
            }
        });

        tx_under_socialmedia = (TextView) findViewById(R.id.tx_under_socialmedia);
        // FROM_HTML_MODE_COMPACT exists from API 24. Older versions use the one-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            tx_under_socialmedia.setText(Html.fromHtml("<p>Date Game App is a live streaming dating game show where you try to match up with a date by correctly answering a series of questions. &nbsp;<br />\n" +
                    "Tap the correct answer in 10 seconds to stay in the game.<br />One wrong answer and you are out. &nbsp;<br />However, you can still keep playing if you use an Extra Heart.<br />If you correctly answer the last question, then you win. &nbsp;<br />The winner will get connected with the date. The rest is fate.</p>",Html. FROM_HTML_MODE_COMPACT));
        } else {
            tx_under_socialmedia.setText(Html.fromHtml("<p>Date Game App is a live streaming dating game show where you try to match up with a date by correctly answering a series of questions. &nbsp;<br />\n" +
                    "Tap the correct answer in 10 seconds to stay in the game.<br />One wrong answer and you are out. &nbsp;<br />However, you can still keep playing if you use an Extra Heart.<br />If you correctly answer the last question, then you win. &nbsp;<br />The winner will get connected with the date. The rest is fate.</p>"));
        }
    }

    @Override
    protected void onDestroy() {
        // Fetches still running (the screen turned or closed) take their dialogs with it; the
        // later dismiss in showUpline or showUniversities then does nothing.
        uplineTask.progressDialog.dismiss();
        universitiesTask.progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Writes one string into the shared data file. apply() saves to disk in the background, but
     * the value can be read back at once.
     */
    public void saveInfoMainActivity(String Key, String Value) {
        SharedPreferences dataSaved = getSharedPreferences(Constants.SAVED_SHARED_DATA, MODE_PRIVATE);
        SharedPreferences.Editor editor = dataSaved.edit();
        editor.putString(Key, Value);
        editor.apply();
    }

    /**
     * Returns "" for a key never saved or cleared. Callers treat "" as unset.
     */
    public String getInfo(String Key) {
        SharedPreferences dataSaved = getSharedPreferences(Constants.SAVED_SHARED_DATA, MODE_PRIVATE);
        return dataSaved.getString(Key, "");
    }
    /**
     * Submits upline and age. Touch is blocked while it runs, with no progress dialog.
     */
    private class RegUplineTask extends AsyncTask<Void, Void, String> {

        protected String doInBackground(Void... voi){
            String resultStr = sendUpline(voi);
            return resultStr;
        }

        protected String sendUpline(Void... voi) {
            String Info = RegUpline();
            return Info;
        }

        protected void onPreExecute() {
            DisableUserInteraction();
            super.onPreExecute();
        }

        protected void onProgressUpdate(Void... item) {
            super.onProgressUpdate(item);
            handleProgress(item);
        }

        protected void onPostExecute(String resultStr) {
            showUplineResult(resultStr);
        }

        protected void showUplineResult(String resultStr) {
            MyLog.i("Trivia",resultStr);
            boolean Success = false;
            try {
                JSONObject jsonObj = new JSONObject(resultStr);
                String result = jsonObj.getString("success");
                Success = Boolean.valueOf(result);
                // The reason is read and toasted before success is checked, so a response without
                // "reason" throws and skips finish().
                String reason = jsonObj.getString("reason");
                CustomToast.MakeToastLong(getApplicationContext(),reason);
                // A successful save closes the settings screen. On failure the user stays to
                // correct the form.
                if(Success)
                {
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.i("Trivia",e.toString());
            }
            EnableUserInteraction();
        }

        private void handleProgress(Void... item) {

        }

    }

    /**
     * Submits the university text. Unlike the upline submit, it never closes the screen.
     */
    private class RegUniversityTask extends AsyncTask<Void, Void, String> {

        protected String doInBackground(Void... voi){
            String resultStr = sendUniversity(voi);

            return resultStr;
        }

        protected String sendUniversity(Void... voi) {
            String Info = RegUniversity();
            return Info;
        }

        protected void onPreExecute() {
            DisableUserInteraction();
            super.onPreExecute();
        }

        protected void onProgressUpdate(Void... item) {
            super.onProgressUpdate(item);
            handleProgress(item);
        }

        protected void onPostExecute(String resultStr) {
            showUniversityResult(resultStr);
        }

        protected void showUniversityResult(String resultStr) {
            MyLog.i("Trivia",resultStr);
            boolean Success = false;
            try {
                JSONObject jsonObj = new JSONObject(resultStr);
                String result = jsonObj.getString("success");
                Success = Boolean.valueOf(result);
                String reason = jsonObj.getString("reason");
                // The toast shows the server's reason for both success and failure. Success itself
                // is not acted on.
                CustomToast.MakeToastLong(getApplicationContext(),reason);
            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.i("Trivia",e.toString());
            }
            EnableUserInteraction();
        }

        private void handleProgress(Void... item) {

        }

    }
}
