/*
 * Lets the user pick accounts from a follow list, passed in as the "followList" argument, and
 * start a background service for the ones chosen. A checkbox list and a "selected / total" summary
 * are kept in step by three paths: each row's checkbox, the select-all box, and the renew button,
 * which refetches the follow list, resets every entry to unchecked, stores it in default
 * SharedPreferences and passes the response to BackendService.updateFollowList. The start button
 * collects the checked accounts, runs getTrayOnClient to set each account's skip flag against a
 * tray fetched over HTTP, emits the result on the shared socket, starts
 * StoryHidersServiceWithSocket and goes back. The dashboard's bottom navigation is hidden while
 * the view exists and shown again on detach.
 */
package com.rennelio.menu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rennelio.Dashboard;
import com.rennelio.Objects.Account;
import com.rennelio.Objects.Tray;
import com.rennelio.R;
import com.rennelio.services.BackendService;
import com.rennelio.services.StoryHidersServiceWithSocket;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectFollowListStoryHidersFragment extends Fragment {

    /**
     * Shared by the rows, the select-all box and the renew path, each of which rewrites it as
     * "checked / total".
     */
    TextView summarySelect;

    /**
     * The renew path overwrites its "followList" key with the freshly fetched list.
     */
    public SharedPreferences appSharedPrefs;


    public SelectFollowListStoryHidersFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with onDetach, which makes the navigation visible again.
        Dashboard.bottomNavigationView.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Dashboard.bottomNavigationView.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_select_follow_list_story_hiders, container, false);

        MaterialCheckBox selectAll = view.findViewById(R.id.selectAll);
        RecyclerView followListRecycler = view.findViewById(R.id.followListRecyclerView);
        MaterialButton cancelButton = view.findViewById(R.id.cancelButton);
        MaterialButton renewButton = view.findViewById(R.id.renewFollowList);
        MaterialButton startButton = view.findViewById(R.id.startHiders);

        summarySelect = view.findViewById(R.id.summarySelect);
        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(BackendService.currentActivity);

        followListRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

        // Precondition: the arguments must hold "followList", since the loop below walks it
        // without a null check; entries may already carry checked flags.
        ArrayList<Account> followList = getArguments().getParcelableArrayList("followList");



        // A null checked flag counts as unchecked. Example: three accounts flagged true, null and
        // false show "1 / 3".
        int selectedNum = 0;
        for (Account account : followList) {
            if (account.getChecked() != null && account.getChecked()) {
                selectedNum += 1;
            }
        }

        summarySelect.setText(String.valueOf(selectedNum) + " / " + String.valueOf(followList.size()));


        // The adapter holds this same list, and rows and select-all change its Account objects in
        // place.
        FollowListAdapterStoryHiders adapter = new FollowListAdapterStoryHiders(BackendService.currentActivity, followList);
        followListRecycler.setAdapter(adapter);

        renewButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The overlay is dismissed in the fetch error callback or in either
                        // updateFollowList callback, so every path that reaches a callback closes
                        // it.
                        BackendService.showLoading();
                        BackendService.getFollowingsWithUserId(BackendService.user.getId(), BackendService.user.getValKey(), new BackendService.VolleyResponseDetailedListener() {
                            @Override
                            public void onError(VolleyError error) {
                                Toast.makeText(BackendService.currentActivity, error.toString(), Toast.LENGTH_SHORT).show();
                                BackendService.dismissLoading();
                            }

                            @Override
                            public void onResponse(JSONObject response) {

                                try {
                                    SharedPreferences.Editor editor = appSharedPrefs.edit();

                                    // checked=false is written into the response JSON itself;
                                    // getJSONArray returns the stored array each time, so the put
                                    // sticks and both the saved and displayed lists start
                                    // unselected.
                                    for (int i = 0; i < response.getJSONArray("followList").length(); i++) {
                                        response.getJSONArray("followList").getJSONObject(i).put("checked", false);
                                    }

                                    editor.putString("followList", response.getJSONArray("followList").toString());
                                    editor.commit();
                                    // The adapter gets a new list object via setFollowList, so the
                                    // list from the arguments is no longer shown or read by the
                                    // start button.
                                    ArrayList<Account> list = new ArrayList<>();
                                    for (int i = 0; i < response.getJSONArray("followList").length(); i++) {
                                        list.add(BackendService.gson.fromJson(response.getJSONArray("followList").getJSONObject(i).toString(), Account.class));
                                    }
                                    adapter.setFollowList(list);
                                    adapter.notifyDataSetChanged();
                                    // Every entry was just reset, so the count is always zero
                                    // here.
                                    summarySelect.setText("0 / " + String.valueOf(list.size()));
                                    // setChecked fires the select-all listener only if the box was
                                    // checked; that listener sets every entry false again and
                                    // writes the same "0 / n".
                                    selectAll.setChecked(false);
                                } catch (JSONException e) {
                                    // If reading the response fails, the code still goes on to
                                    // pass that response to updateFollowList.
                                    e.printStackTrace();
                                }

                                BackendService.updateFollowList(response, new BackendService.VolleyResponseListener() {
                                    @Override
                                    public void onError(String message) {
                                        BackendService.dismissLoading();
                                    }

                                    @Override
                                    public void onResponse(JSONObject response) {
                                        BackendService.dismissLoading();

                                    }
                                });
                            }
                        });
                    }
                }
        );


        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BackendService.currentActivity.onBackPressed();
                    }
                }
        );

        startButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Reads the adapter's current list, so accounts picked after a renew are
                        // the ones sent.
                        ArrayList<Account> checkList = new ArrayList<>();

                        for (Account account : adapter.getFollowList()) {
                            if (account.getChecked() != null && account.getChecked()) {
                                checkList.add(account);
                            }
                        }

                        // With nothing selected only a toast is shown and no request is made.
                        if (checkList.size() > 0) {
                            BackendService.showLoading();
                            // The callback receives the checked accounts with skip set; when the
                            // tray request or its parsing fails, it gets the same accounts without
                            // the tray check.
                            getTrayOnClient(checkList, new BackendService.TrayResponseListener() {
                                @Override
                                public void onCallback(ArrayList<Account> skippedList) {
                                    // Tasks are sent and the service started only when a socket
                                    // exists; else only the loading overlay is dismissed.
                                    if (BackendService.socket != null) {
                                        try {
                                            JSONArray accountsJsonArray = new JSONArray();

                                            for(Account account : skippedList) {
                                                try {
                                                    // Each account is serialised with Gson, so the
                                                    // emitted objects carry every field Gson writes,
                                                    // including checked and skip; an account that fails
                                                    // to convert is left out and the rest still go.
                                                    accountsJsonArray.put(new JSONObject(BackendService.gson.toJson(account)));

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            JSONObject object = new JSONObject();
                                            object.put("accounts", accountsJsonArray);

                                            // Payload shape is {"accounts": [ ... ]}, sent on the
                                            // socket shared through BackendService.
                                            BackendService.socket.emit("save-story-hider-tasks", object);

                                            BackendService.dismissLoading();



                                            Intent intent = new Intent(getContext(), StoryHidersServiceWithSocket.class);

                                            // From API 26 the foreground variant is used, since
                                            // the platform restricts starting plain background
                                            // services there; older versions call startService.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                BackendService.currentActivity.startForegroundService(intent);
                                            } else {
                                                BackendService.currentActivity.startService(intent);
                                            }

                                            // Leaves this screen once the tasks are sent and the
                                            // service is started.
                                            BackendService.currentActivity.onBackPressed();

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    } else {
                                        BackendService.dismissLoading();
                                    }
                                }

                                @Override
                                public void onError(String message) {

                                }
                            });

                        } else {
                            Toast.makeText(BackendService.currentActivity, "No one added to list.", Toast.LENGTH_SHORT).show();
                        }


                    }
                }
        );

        // Sets every entry to the new state and notifies each row so the rebind redraws its
        // checkbox, then counts again. Example: five accounts, box ticked, gives "5 / 5".
        selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                int selectedNum = 0;

                for (int i = 0; i < adapter.getFollowList().size(); i++) {
                    adapter.getFollowList().get(i).setChecked(isChecked);
                    // The rebind removes the row's listener before calling setChecked, so this
                    // refresh does not run each row's own recount.
                    adapter.notifyItemChanged(i);
                }

                for (Account account : adapter.getFollowList()) {
                    if (account.getChecked() != null && account.getChecked()) {
                        selectedNum += 1;
                    }
                }

                summarySelect.setText(String.valueOf(selectedNum) + " / " + String.valueOf(adapter.getFollowList().size()));

            }
        });

        return view;
    }

    /**
     * Sends one GET to BackendService.tray with the user's cookie and keeps tray entries whose
     * "id" is a whole number. Each follow-list account is marked skip unless some kept entry's
     * user pk equals its id; all accounts come back in their original order.
     */
    public static void getTrayOnClient(ArrayList<Account> followList, BackendService.TrayResponseListener listener) {

        String url = BackendService.tray;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            JSONArray trayArray = response.getJSONArray("tray");

                            ArrayList<Tray> tray = new ArrayList<>();

                            for (int i = 0; i < trayArray.length(); i++) {
                                if (trayArray.getJSONObject(i).has("id")) {
                                    // org.json yields Integer or Long for whole-number literals,
                                    // so an entry with "id": 17 is kept while "id": "17" or a
                                    // missing id is dropped.
                                    if (trayArray.getJSONObject(i).get("id") instanceof Integer || trayArray.getJSONObject(i).get("id") instanceof Long) {
                                        tray.add(BackendService.gson.fromJson(trayArray.getJSONObject(i).toString(), Tray.class));
                                    }
                                }
                            }
                            ArrayList<Account> skippedList = new ArrayList<>();

                            for (Account account : followList) {
                                // Each account is marked skip up front and cleared only when a
                                // tray entry matches it.
                                boolean skip = true;
                                account.setSkip(true);

                                for (Tray trayAccount : tray) {
                                    if (trayAccount.getUser().getPk().equals(account.getId())) {
                                        skip = false;
                                        break;
                                    }
                                }

                                if (!skip) {
                                    account.setSkip(false);
                                }

                                // Every account is added whichever way skip was set; the flag
                                // carries the result, not membership in the list.
                                skippedList.add(account);
                            }



                            listener.onCallback(skippedList);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A JSONException can only come from reading the tray, before any skip
                            // flag is touched, so the accounts keep whatever skip values they had.
                            listener.onCallback(followList);
                        }



                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("Error", "onErrorResponse: " + volleyError.getMessage());

                // A network error or timeout falls back the same way, returning the accounts
                // unchecked against the tray.
                listener.onCallback(followList);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The cookie is the user's stored value key; the other headers are fixed values
                // sent with every request.
                params.put("Cookie", BackendService.user.getValKey());
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("user-agent", BackendService.userAgent);
                params.put("X-IG-Capabilities", "3R4=");
                params.put("X-IG-Connection-Type", "WIFI");

                return params;
            }
        };

        int socketTimeout = 30000; //30 seconds
        // A 30-second timeout with zero retries means one attempt; once it expires the error
        // listener runs with the fallback above.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(policy);
        BackendService.queue.add(jsonObjectRequest);
    }


    /**
     * Non-static so rows can update the fragment's summarySelect and use the fragment's
     * getLayoutInflater.
     */
    private class FollowListAdapterStoryHiders extends RecyclerView.Adapter<FollowListAdapterStoryHiders.ItemViewHolder> {
        ArrayList<Account> followList;
        Context context;
        public ArrayList<Account> getFollowList() {
            return followList;
        }

        /**
         * Replaces only the reference; the caller must call notifyDataSetChanged afterwards, as
         * the renew path does.
         */
        public void setFollowList(ArrayList<Account> followList) {
            this.followList = followList;
        }

        public FollowListAdapterStoryHiders(Context context, ArrayList<Account> followList) {
            this.context = context;
            this.followList = followList;

        }

        @NonNull
        @Override
        public FollowListAdapterStoryHiders.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.select_story_hiders_row, parent, false);
            return new FollowListAdapterStoryHiders.ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull FollowListAdapterStoryHiders.ItemViewHolder holder, int position) {

            Account account = followList.get(position);

            holder.username.setText(account.getUsername());

            // Clearing the listener first stops setChecked on a recycled checkbox from firing the
            // previous row's listener and flipping that row's account.
            holder.select.setOnCheckedChangeListener(null);

            holder.select.setChecked(account.getChecked() != null && account.getChecked());


            holder.select.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            // Writes to the shared Account object, which the start button and
                            // select-all read, then counts the whole list again for the summary.
                            account.setChecked(isChecked);

                            int selectedNum = 0;

                            for (Account followedAccount : followList) {
                                if (followedAccount.getChecked() != null && followedAccount.getChecked()) {
                                    selectedNum += 1;
                                }
                            }

                            summarySelect.setText(String.valueOf(selectedNum) + " / " + String.valueOf(followList.size()));
                        }
                    }
            );

            // Prefers profile_pic_url and falls back to profilePicUrl when it is null.
            String profilePic;
            if (account.getProfile_pic_url() != null) {
                profilePic = account.getProfile_pic_url();
            } else {
                profilePic = account.getProfilePicUrl();
            }

            // Made visible on every bind because a recycled holder may still be hidden by an
            // earlier failed load.
            holder.profilePic.setVisibility(View.VISIBLE);
            Picasso.get().load(profilePic).into(holder.profilePic, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception e) {
                    // A failed load hides the image instead of leaving a blank or stale picture.
                    holder.profilePic.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public int getItemCount() {
            return followList.size();
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {

            MaterialCheckBox select;
            TextView username;
            RoundedImageView profilePic;


            public ItemViewHolder(View itemView) {
                super(itemView);

                select = itemView.findViewById(R.id.select);
                username = itemView.findViewById(R.id.username);
                profilePic = itemView.findViewById(R.id.profilePic);
            }
        }
    }





}
