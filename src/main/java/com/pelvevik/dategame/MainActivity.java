package com.pelvevik.dategame;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher and login screen. A stored login ("loggedin" "1" and a jwt) goes straight on to the
 * dashboard. Anyone else types a country code and number; the button saves both and asks the
 * server for an SMS code, then PopRegisterActivity takes the code. Email registration and the
 * terms page are reached from here too.
 */
public class MainActivity extends AppCompatActivity {

    private EditText et_countrycode;
    private EditText et_phonenumber;
    private Button btnregister;

    public String getInfo(String key) {
        SharedPreferences shared = getSharedPreferences(Constants.SAVED_SHARED_DATA, Context.MODE_PRIVATE);
        return shared.getString(key, "");
    }

    public void saveInfoMainActivity(String key, String data) {
        SharedPreferences sharedPrefs = getSharedPreferences(Constants.SAVED_SHARED_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(key, data);
        editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getInfo("loggedin").equals("1") && !getInfo("jwt").equals("")) {
            Intent intent = new Intent(MainActivity.this, DashboardActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        et_countrycode = (EditText) findViewById(R.id.et_countrycode);
        et_phonenumber = (EditText) findViewById(R.id.et_phonenumber);
        btnregister = (Button) findViewById(R.id.btnregister);
        et_countrycode.setText(getInfo("countrycode"));
        et_phonenumber.setText(getInfo("phonenumber"));

        btnregister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // registerPhone reads both back from preferences, as PopRegisterActivity does.
                saveInfoMainActivity("countrycode", et_countrycode.getText().toString().trim());
                saveInfoMainActivity("phonenumber", et_phonenumber.getText().toString().trim());
                btnregister.setEnabled(false);
                new registerPhoneTask().execute();
            }
        });

        TextView tv_email = (TextView) findViewById(R.id.tv_email);
        tv_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, RegisterEmailActivity.class);
                startActivity(intent);
            }
        });

        TextView tv_terms = (TextView) findViewById(R.id.tv_terms);
        tv_terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveInfoMainActivity("pageDetailID", "4");
                Intent intent = new Intent(MainActivity.this, TosPrivacyActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * The same request as PopRegisterActivity.registerPhone: fullphone joins the country code and
     * number with no separator.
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

        String jwt = getInfo("jwt");
        String result = new WebRequest().makeWebServiceCall(url, WebRequest.POST, params, jwt);
        MyLog.i("Trivia", "WebRequest: " + result);
        return result;
    }

    public class registerPhoneTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return registerPhone();
        }

        @Override
        protected void onPostExecute(String result) {

            MyLog.i("Trivia", result);
            btnregister.setEnabled(true);
            try {
                JSONObject jObject = new JSONObject(result);
                Boolean success = Boolean.valueOf(jObject.getString("success"));
                String reason = jObject.getString("reason");

                if (success) {
                    Intent intent = new Intent(MainActivity.this, PopRegisterActivity.class);
                    startActivity(intent);
                } else {
                    CustomToast.MakeToastLong(getApplicationContext(), reason);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.i("Trivia", e.toString());
            }
        }
    }
}
