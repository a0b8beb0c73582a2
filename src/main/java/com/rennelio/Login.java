package com.rennelio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.toolbox.Volley;
import com.rennelio.Objects.Account;
import com.rennelio.services.BackendService;
import com.google.android.material.button.MaterialButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: opens the Dashboard with a saved token, else signs the user in with the social
 * network's username and password through the backend.
 */
public class Login extends AppCompatActivity {
    EditText username, password;
    MaterialButton loginButton;
    SharedPreferences appSharedPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BackendService.currentActivity = this;
        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (appSharedPrefs.getString("token", null) != null) {
            startActivity(new Intent(this, Dashboard.class));
            finish();
            return;
        }
        if (BackendService.queue == null) {
            BackendService.queue = Volley.newRequestQueue(getApplicationContext());
        }
        setContentView(R.layout.activity_login);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        loginButton = findViewById(R.id.loginButton);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String user = username.getText().toString().trim();
                String pass = password.getText().toString();
                if (user.isEmpty() || pass.isEmpty()) {
                    Toast.makeText(Login.this, "Please enter your username and password.", Toast.LENGTH_SHORT).show();
                    return;
                }
                BackendService.showLoading();
                BackendService.connectAccount(user, pass, new BackendService.VolleyResponseListener() {
                    @Override
                    public void onError(String message) {
                        BackendService.dismissLoading();
                        Toast.makeText(Login.this, "Wrong username or password.", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        BackendService.dismissLoading();
                        try {
                            JSONObject account = response.getJSONObject("user");
                            appSharedPrefs.edit().putString("token", response.getString("token")).putString("user", account.toString()).commit();
                            BackendService.user = BackendService.gson.fromJson(account.toString(), Account.class);
                            startActivity(new Intent(Login.this, Dashboard.class));
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }
}
