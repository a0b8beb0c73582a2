package com.rennelio.menu;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rennelio.Dashboard;
import com.rennelio.Login;
import com.rennelio.Objects.Account;
import com.rennelio.Objects.Block;
import com.rennelio.Objects.ProfileObject;
import com.rennelio.R;
import com.rennelio.services.BackendService;
import com.google.android.material.button.MaterialButton;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile extends Fragment {
    ImageView profilePic;
    TextView username, fullName, followers, following;
    CardView goToAnonym;
    public static TextView storyHiders;
    TextView newStoryHiders;
    TextView rennelioFriends, whoLooked, whoILooked, activeStories;
    public static ProgressBar hidersProgress;
    CardView goToWhoLooked, goToStoryHiders, goToWhoILooked, goToRennelioFriends;
    Boolean hasRetrievedTray = false;
    public Profile() {
        // Required empty public constructor
    }


    public static Profile newInstance(String param1, String param2) {
        Profile fragment = new Profile();

        return fragment;
    }

        @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    private void getUser() {
        BackendService.showLoading();
        BackendService.getDashboard(new BackendService.VolleyResponseListener() {
            @Override
            public void onError(String message) {
                BackendService.dismissLoading();
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    BackendService.dismissLoading();
                    ProfileObject user = BackendService.gson.fromJson(response.getJSONObject("profile").toString(), ProfileObject.class);

                    Picasso.get()
                            .load(user.getProfilePicUrl())
                            .into(profilePic, new Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError(Exception e) {
                                    getUpdatedUserData(user.getUsername());
                                }
                            });
                    if (user.getFullName() != null) {
                        fullName.setText(user.getFullName());

                    }
                    followers.setText(String.valueOf(user.getFollowerCount()));
                    following.setText(String.valueOf(user.getFollowCount()));
                    rennelioFriends.setText(String.valueOf(user.getRennelioFriends()));
                    whoLooked.setText(String.valueOf(user.getQueriesToMe()));
                    whoILooked.setText(String.valueOf(user.getQueries()));

                    hidersProgress.setVisibility(View.INVISIBLE);


                    if (!user.getStoryHiders().isCompleted()) {
                        storyHiders.setText("?");
                    } else {
                        storyHiders.setText(user.getStoryHiders().getActive());
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
    private void getUpdatedUserData(String username) {

        String url = BackendService.home+username+"?__a=1";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject userNode = response.getJSONObject("graphql").getJSONObject("user");
                    String hdProfilePic = userNode.getString("profile_pic_url_hd");
                    Picasso.get().load(hdProfilePic).into(profilePic);
                    int followCount = userNode.getJSONObject("edge_follow").getInt("count");
                    following.setText(String.valueOf(followCount));

                    int followersCount = userNode.getJSONObject("edge_followed_by").getInt("count");
                    followers.setText(String.valueOf(followersCount));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            /** Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Cookie", BackendService.user.getValKey());
                headers.put("user-agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/86.0.4240.193 Safari/537.36");
                headers.put("x-requested-with", "XMLHttpRequest");
                return headers;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        BackendService.queue.add(jsonObjectRequest);


    }

    Dialog showStoryHidersDialog = null;




    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_profile, container, false);

        profilePic = view.findViewById(R.id.profilePic);
        followers = view.findViewById(R.id.followers);
        following = view.findViewById(R.id.follows);
        fullName = view.findViewById(R.id.fullname);
        goToAnonym = view.findViewById(R.id.goToAnonym);

        newStoryHiders = view.findViewById(R.id.newStoryHiders);
        Animation animation = AnimationUtils.loadAnimation(getContext(),R.anim.blink);
        newStoryHiders.setAnimation(animation);
        storyHiders = view.findViewById(R.id.storyHiders);
        hidersProgress = view.findViewById(R.id.hidersProgress);
        BackendService.hasTrayRetrieved = false;

        goToRennelioFriends = view.findViewById(R.id.goToRennelioFriends);
        goToWhoLooked = view.findViewById(R.id.goToWhoLooked);
        goToWhoILooked= view.findViewById(R.id.goToWhoIlooked);
        activeStories = view.findViewById(R.id.activeStories);
        rennelioFriends = view.findViewById(R.id.rennelioFriends);

        goToStoryHiders = view.findViewById(R.id.goToStoryHiders);
        whoLooked = view.findViewById(R.id.whoLooked);
        whoILooked = view.findViewById(R.id.whoILooked);

        goToAnonym.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigation.findNavController(view).navigate(R.id.action_profile_to_anonymStoryViewer);
            }
        });

        goToRennelioFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackendService.getFriends(new BackendService.VolleyResponseListener() {
                    @Override
                    public void onError(String message) {

                    }

                    @Override
                    public void onResponse(JSONObject response) {

                        ArrayList<Account> friends = new ArrayList<>();
                        try {

                            JSONArray friendsArray = response.getJSONArray("friends");
                            for (int i = 0; i < friendsArray.length(); i++) {
                                JSONObject friend = friendsArray.getJSONObject(i);
                                Account account = BackendService.gson.fromJson(friend.toString(), Account.class);
                                friends.add(account);
                            }

                            if (friends.size()>0){
                                Bundle bundle = new Bundle();
                                bundle.putParcelableArrayList("accounts", friends);
                                bundle.putString("title", BackendService.currentActivity.getString(R.string.rennelioFriends));
                                if (isResumed()) {
                                    Navigation.findNavController(view).navigate(R.id.action_profile_to_queryResultList, bundle);
                                }
                            } else {
                                Toast.makeText(BackendService.currentActivity,BackendService.currentActivity.getString(R.string.noRennelioFriends), Toast.LENGTH_SHORT).show();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                });


            }
        });
        goToWhoLooked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackendService.getQueriesToMe(new BackendService.VolleyResponseListener() {
                    @Override
                    public void onError(String message) {
                        if (message.equals("405")){
                            Dashboard.showErrorPopup(BackendService.currentActivity.getString(R.string.buyWhoLooked, whoLooked.getText().toString()), R.id.whoLooked, false);
                        }

                    }

                    @Override
                    public void onResponse(JSONObject response) {

                        ArrayList<Account> queryResults = new ArrayList<>();
                        try {

                            JSONArray queriesArray = response.getJSONArray("queries");
                            for (int i = 0; i < queriesArray.length(); i++) {
                                JSONObject thisQuery = queriesArray.getJSONObject(i);
                                Account account = BackendService.gson.fromJson(thisQuery.toString(), Account.class);
                                queryResults.add(account);
                            }

                            if (queryResults.size()>0){
                                Bundle bundle = new Bundle();
                                bundle.putParcelableArrayList("accounts", queryResults);
                                bundle.putString("title", BackendService.currentActivity.getString(R.string.whoLookedAtMe));
                                if (isResumed()) {
                                    Navigation.findNavController(view).navigate(R.id.action_profile_to_queryResultList, bundle);
                                }
                            } else {
                                Toast.makeText(BackendService.currentActivity,BackendService.currentActivity.getString(R.string.noSearchyet), Toast.LENGTH_SHORT).show();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }



                    }
                });
            }
        });

        goToWhoILooked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackendService.checkHiddenMode(new BackendService.VolleyResponseListener() {
                    @Override
                    public void onError(String message) {
                        Dashboard.showErrorPopup(BackendService.currentActivity.getString(R.string.buyHiddenMode), R.id.hiddenMode, false);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("hidden-mode", "onResponse: "+response);
                        try {
                            boolean isHiddenModeOn = response.getBoolean("hiddenMode");
                            if (isHiddenModeOn){
                                BackendService.getQueries(new BackendService.VolleyResponseListener() {
                                    @Override
                                    public void onError(String message) {

                                    }

                                    @Override
                                    public void onResponse(JSONObject response) {

                                        ArrayList<Account> queryResults = new ArrayList<>();
                                        try {

                                            JSONArray queriesArray = response.getJSONArray("queries");
                                            for (int i = 0; i < queriesArray.length(); i++) {
                                                JSONObject thisQuery = queriesArray.getJSONObject(i);
                                                Account account = BackendService.gson.fromJson(thisQuery.toString(), Account.class);
                                                queryResults.add(account);
                                            }

                                            if (queryResults.size()>0){
                                                Bundle bundle = new Bundle();
                                                bundle.putParcelableArrayList("accounts", queryResults);
                                                bundle.putString("title", BackendService.currentActivity.getString(R.string.whoILooked));
                                                if (isResumed()) {
                                                    Navigation.findNavController(view).navigate(R.id.action_profile_to_queryResultList, bundle);
                                                }
                                            } else {
                                                Toast.makeText(BackendService.currentActivity,BackendService.currentActivity.getString(R.string.noSearchyet), Toast.LENGTH_SHORT).show();

                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }



                                    }
                                });
                            } else {
                                Dashboard.showErrorPopup(BackendService.currentActivity.getString(R.string.buyHiddenMode), R.id.hiddenMode, false);
                            }



                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                });




            }
        });

        goToStoryHiders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (BackendService.user == null) {
                    return;
                }
                if (!BackendService.user.isStoryHidersCheckCompleted()) {

                    showStoryHidersWarningPopup();



                } else {


                    BackendService.getStoryHiders(new BackendService.VolleyResponseListener() {
                        @Override
                        public void onError(String message) {

                        }

                        @Override
                        public void onResponse(JSONObject response) {

                            try {

                                ArrayList<Block> hiders = new ArrayList<>();
                                JSONArray hidersArray = response.getJSONArray("storyHiders");
                                int stalkerCount = response.getInt("stalkerCount");
                                Boolean isStoryHidersCheckCompleted = response.getBoolean("isStoryHidersCheckCompleted");
                                Boolean hide = response.getBoolean("hide");

                                for (int i = 0; i < hidersArray.length(); i++) {
                                    JSONObject hider = hidersArray.getJSONObject(i);
                                    Block block = BackendService.gson.fromJson(hider.toString(), Block.class);
                                    hiders.add(block);

                                }

                                if (stalkerCount>0&&hidersArray.length()>0){
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelableArrayList("storyHiders", hiders);
                                    bundle.putString("title", "Story Hiders");
                                    bundle.putBoolean("hide", hide);
                                    bundle.putInt("stalkerCount", stalkerCount);
                                    try {
                                        Navigation.findNavController(BackendService.currentActivity, R.id.navigation_host_fragment).navigate(R.id.action_profile_to_storyHiders2, bundle);
                                    } catch (Exception e){

                                    }

                                } else {
                                    if (!isStoryHidersCheckCompleted) {
                                        Toast.makeText(getActivity(), "We are still fetching your story hiders, please wait.", Toast.LENGTH_SHORT).show();
                                    } else {

                                        Bundle bundle = new Bundle();
                                        bundle.putParcelableArrayList("storyHiders", hiders);
                                        bundle.putString("title", "Story Hiders");
                                        bundle.putBoolean("hide", hide);
                                        bundle.putInt("stalkerCount", stalkerCount);
                                        try {
                                            Navigation.findNavController(BackendService.currentActivity, R.id.navigation_host_fragment).navigate(R.id.action_profile_to_storyHiders2, bundle);
                                        } catch (Exception e){

                                        }

                                    }
                                }



                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }
                    });



                }
            }
        });
        getUser();


        if (BackendService.user==null){
            BackendService.getUser(new BackendService.VolleyResponseListener() {
                @Override
                public void onError(String message) {

                }

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        JSONObject user = response.getJSONObject("user");
                        Account account = BackendService.gson.fromJson(user.toString(), Account.class);
                        if (BackendService.user==null){
                            BackendService.user = account;
                        }

                        getTrayOnClient();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            getTrayOnClient();
        }

        return view;
    }



    Dialog followListForStoryHidersDialog = null;
    public void showStoryHidersWarningPopup(){
        if (showStoryHidersDialog==null){
            showStoryHidersDialog = new Dialog(BackendService.currentActivity);
            showStoryHidersDialog.setContentView(R.layout.story_hiders_warning_popup);
            showStoryHidersDialog.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            showStoryHidersDialog.setCancelable(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                showStoryHidersDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
            showStoryHidersDialog.setCanceledOnTouchOutside(false);
            TextView warningText = showStoryHidersDialog.findViewById(R.id.warningText);
            MaterialButton closeButton = showStoryHidersDialog.findViewById(R.id.closeButton);
            MaterialButton chooseAccounts = showStoryHidersDialog.findViewById(R.id.goToStore);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showStoryHidersDialog.dismiss();
                    showStoryHidersDialog = null;

                }
            });

            chooseAccounts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BackendService.getFollowList(new BackendService.VolleyResponseListener() {
                        @Override
                        public void onError(String message) {

                        }

                        @Override
                        public void onResponse(JSONObject response) {

                            try {
                                JSONArray followListArray = response.getJSONArray("followList");
                                ArrayList<Account> followList = new ArrayList<>();
                                for (int i = 0; i < followListArray.length(); i++) {
                                    JSONObject followObject = followListArray.getJSONObject(i);
                                    Account account = BackendService.gson.fromJson(followObject.toString(), Account.class);
                                    followList.add(account);
                                }

                                if (followList.size()>0){
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelableArrayList("followList", followList);
                                    Navigation.findNavController(BackendService.currentActivity, R.id.navigation_host_fragment).navigate(R.id.action_profile_to_selectFollowListStoryHidersFragment, bundle);
                                } else {
                                    Toast.makeText(BackendService.currentActivity, "You need to follow people to see your story hiders.", Toast.LENGTH_SHORT).show();
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (showStoryHidersDialog != null) {
                                showStoryHidersDialog.dismiss();
                                showStoryHidersDialog = null;
                            }

                        }
                    });

                }
            });
            showStoryHidersDialog.show();

        }

    }

    private void getTrayOnClient() {

        String url = BackendService.tray;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hasRetrievedTray = true;

                try {
                    JSONArray tray = response.getJSONArray("tray");
                    activeStories.setText(String.valueOf(tray.length()));


                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hasRetrievedTray = true;
                Log.d("Error", "onErrorResponse: " + error.getMessage());
                if (error != null && error.networkResponse != null) {
                    switch (error.networkResponse.statusCode) {
                        case 403:

                            Dashboard.appSharedPrefs.edit().clear().apply();
                            Intent mainActivity = new Intent(BackendService.currentActivity, Login.class);
                            startActivity(mainActivity);
                            BackendService.currentActivity.finish();
                            break;

                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Cookie", BackendService.user.getValKey());
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("user-agent", BackendService.userAgent);
                params.put("X-IG-Capabilities", "3R4=");
                params.put("X-IG-Connection-Type", "WIFI");

                return params;
            }


        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        BackendService.queue.add(jsonObjectRequest);
    }
}
