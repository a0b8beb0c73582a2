package com.rennelio.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.rennelio.Objects.Account;
import com.rennelio.Objects.Constants;

import java.io.File;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static hub the screens call: the running activity, the request queue, the signed-in user, the
 * backend's socket and one method a backend address.
 */
public class BackendService {

    public static Activity currentActivity;
    public static RequestQueue queue;
    public static Gson gson = new Gson();
    public static Account user;
    public static Socket socket;
    public static String home = Constants.LOCAL_HOST != null ? "http://" + Constants.LOCAL_HOST + ":3010/" : "https://www.instagram.com/";
    public static String tray = home + "api/v1/feed/reels_tray/";
    public static String userAgent = "Mozilla/5.0 (Linux; Android 11) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/86.0.4240.193 Mobile Safari/537.36";
    public static Boolean hasTrayRetrieved = false;
    public static int version = 0;
    private static ProgressDialog loading;

    public interface VolleyResponseListener {
        void onError(String message);

        void onResponse(JSONObject response);
    }

    public interface VolleyResponseDetailedListener {
        void onError(VolleyError error);

        void onResponse(JSONObject response);
    }

    public interface TrayResponseListener {
        void onCallback(ArrayList<Account> skippedList);

        void onError(String message);
    }

    private static String token() {
        return PreferenceManager.getDefaultSharedPreferences(currentActivity).getString("token", "");
    }

    /**
     * Sends one request to the backend with the saved token; the listener gets the HTTP status as
     * text when the server answered with an error, the error's message otherwise.
     */
    private static void send(int method, String url, JSONObject body, VolleyResponseListener listener) {
        JsonObjectRequest request = new JsonObjectRequest(method, url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    listener.onError(String.valueOf(error.networkResponse.statusCode));
                } else {
                    listener.onError(String.valueOf(error.getMessage()));
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", token());
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    private static JSONObject body(String key, Object value) {
        JSONObject object = new JSONObject();
        try {
            object.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static void connectAccount(String username, String password, VolleyResponseListener listener) {
        JSONObject object = body("username", username);
        try {
            object.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(Request.Method.POST, Constants.CONNECT_ACCOUNT, object, listener);
    }

    public static void getDashboard(VolleyResponseListener listener) {
        send(Request.Method.GET, Constants.DASHBOARD, null, listener);
    }

    public static void getUser(VolleyResponseListener listener) {
        send(Request.Method.GET, Constants.USER, null, listener);
    }

    public static void getFriends(VolleyResponseListener listener) {
        send(Request.Method.GET, Constants.FRIENDS, null, listener);
    }

    public static void getQueriesToMe(VolleyResponseListener listener) {
        send(Request.Method.GET, Constants.QUERIES_TO_ME, null, listener);
    }

    public static void getQueries(VolleyResponseListener listener) {
        send(Request.Method.GET, Constants.QUERIES, null, listener);
    }

    public static void checkHiddenMode(VolleyResponseListener listener) {
        send(Request.Method.GET, Constants.CHECK_HIDDEN_MODE, null, listener);
    }

    public static void getStoryHiders(VolleyResponseListener listener) {
        send(Request.Method.GET, Constants.STORY_HIDERS, null, listener);
    }

    public static void getFollowList(VolleyResponseListener listener) {
        send(Request.Method.GET, Constants.FOLLOW_LIST, null, listener);
    }

    public static void updateFollowList(JSONObject followList, VolleyResponseListener listener) {
        send(Request.Method.POST, Constants.UPDATE_FOLLOW_LIST, followList, listener);
    }

    public static void checkHideMe(boolean hideMe, VolleyResponseListener listener) {
        send(Request.Method.POST, Constants.CHECK_HIDE_ME, body("hideMe", hideMe), listener);
    }

    public static void getSubscriptions(VolleyResponseListener listener) {
        send(Request.Method.GET, Constants.SUBSCRIPTIONS, null, listener);
    }

    public static void getProducts(VolleyResponseListener listener) {
        send(Request.Method.GET, Constants.PRODUCTS, null, listener);
    }

    public static void getStoryHidersProducts(VolleyResponseListener listener) {
        send(Request.Method.GET, Constants.PRODUCTSSTORYHIDERS, null, listener);
    }

    public static void changeAutoRenewalForStoryHiders(boolean autoRenew, VolleyResponseListener listener) {
        send(Request.Method.POST, Constants.STORY_HIDERS_AUTO_RENEW_UPDATE, body("autoRenewStoryHiders", autoRenew), listener);
    }

    public static void getStoryHidersCheckListDetails(VolleyResponseListener listener) {
        send(Request.Method.GET, Constants.STORY_HIDERS_CHECK_LIST_DETAILS, null, listener);
    }

    public static void getAnonymStories(String pk, VolleyResponseListener listener) {
        send(Request.Method.GET, Constants.ANONYM_STORY_VIEWER.replace(":userId", pk), null, listener);
    }

    /**
     * Social network requests: the user's cookie, the user agent and the app headers.
     */
    private static void sendToNetwork(String url, String cookie, Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, onResponse, onError) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Cookie", cookie);
                params.put("user-agent", userAgent);
                params.put("X-IG-Capabilities", "3R4=");
                params.put("X-IG-Connection-Type", "WIFI");
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * The accounts in the signed-in user's story tray, as the social network sends them.
     */
    public static void getTray(VolleyResponseDetailedListener listener) {
        sendToNetwork(tray, user.getValKey(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError(error);
            }
        });
    }

    /**
     * Every page of the accounts that user id follows, answered as {"followList": [...]} with each
     * entry under the Account field names.
     */
    public static void getFollowingsWithUserId(String id, String cookie, VolleyResponseDetailedListener listener) {
        getFollowingsPage(id, cookie, null, new JSONArray(), listener);
    }

    private static void getFollowingsPage(String id, String cookie, String maxId, JSONArray followList, VolleyResponseDetailedListener listener) {
        String url = home + "api/v1/friendships/" + id + "/following/" + (maxId != null ? "?max_id=" + maxId : "");
        sendToNetwork(url, cookie, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray users = response.getJSONArray("users");
                    for (int i = 0; i < users.length(); i++) {
                        JSONObject user = users.getJSONObject(i);
                        JSONObject account = new JSONObject();
                        account.put("id", String.valueOf(user.get("pk")));
                        account.put("username", user.optString("username"));
                        account.put("full_name", user.optString("full_name"));
                        account.put("profile_pic_url", user.optString("profile_pic_url"));
                        account.put("is_private", user.optBoolean("is_private"));
                        followList.put(account);
                    }
                    String next = response.optString("next_max_id", null);
                    if (next != null) {
                        getFollowingsPage(id, cookie, next, followList, listener);
                    } else {
                        listener.onResponse(body("followList", followList));
                    }
                } catch (JSONException e) {
                    listener.onError(new VolleyError(e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError(error);
            }
        });
    }

    /**
     * Connects the backend's socket with the saved token.
     */
    public static void connectSocket() {
        try {
            socket = IO.socket(Constants.SOCKET_HOST, IO.Options.builder().setQuery("token=" + token()).build());
            socket.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    public static void showLoading() {
        dismissLoading();
        loading = ProgressDialog.show(currentActivity, null, "Loading...");
    }

    public static void dismissLoading() {
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }

    public static String getStartedOn(int unixSeconds) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(unixSeconds * 1000L));
    }

    public static File getParentFile(Activity activity) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "rennelio");
    }
}
