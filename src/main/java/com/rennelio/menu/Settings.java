/*
 * Shows the account settings screen, with a hide-me switch, a logout button and a list of the
 * user's subscriptions. When the view is built, the switch is set from the cached user in
 * BackendService. Listeners are then wired and the subscriptions are requested from the backend.
 * The reply is mapped with BackendService.gson into Subscriptions objects, which the nested
 * subsAdapter shows in the RecyclerView. Switch changes go straight to BackendService.checkHideMe,
 * and logout clears Dashboard.appSharedPrefs before moving the current activity to Login.
 */
package com.rennelio.menu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennelio.Dashboard;
import com.rennelio.Login;
import com.rennelio.Objects.Subscriptions;
import com.rennelio.R;
import com.rennelio.services.BackendService;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings extends Fragment {

    MaterialButton logout;
    SwitchMaterial hideMeSwitch;
    RecyclerView subscriptionsRecyclerView;

    public Settings() {

    }


    public static Settings newInstance(String param1, String param2) {
        Settings fragment = new Settings();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        logout = view.findViewById(R.id.logOut);
        hideMeSwitch = view.findViewById(R.id.hideSwitch);
        subscriptionsRecyclerView = view.findViewById(R.id.subscriptions);
        // Clears the shared hasTrayRetrieved flag each time this view is built, as Store does too.
        BackendService.hasTrayRetrieved = false;
        // The switch is set before its listener is attached below, so this initial state sends no
        // request; with no cached user the switch keeps its layout default.
        if (BackendService.user != null){
            hideMeSwitch.setChecked(BackendService.user.getHideMe());
        }
        hideMeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every toggle, on or off, is sent with its new value; a success reply needs no
                // action because the switch already shows that value.
                BackendService.checkHideMe(isChecked, new BackendService.VolleyResponseListener() {
                    @Override
                    public void onError(String response) {
                        // Any failure is shown as the buyHideMe message in an error popup, with
                        // R.id.allinone passed along, and the switch is turned back off.
                        Dashboard.showErrorPopup(BackendService.currentActivity.getString(R.string.buyHideMe),R.id.allinone, false);
                        hideMeSwitch.setChecked(false);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                    }
                });
            }
        });
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // clear all the shared preferences
                Dashboard.appSharedPrefs.edit().clear().apply();
                // The current activity is finished after starting Login, so going back does not
                // return to the signed-in screens.
                Intent intent = new Intent(BackendService.currentActivity, Login.class);
                BackendService.currentActivity.startActivity(intent);
                BackendService.currentActivity.finish();
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        subscriptionsRecyclerView.setLayoutManager(linearLayoutManager);
        // The adapter is attached only when the reply arrives, so the list is empty until then and
        // stays empty on error.
        getSubscriptions();
        return view;
    }

    public void getSubscriptions(){
        BackendService.getSubscriptions(new BackendService.VolleyResponseListener() {
            @Override
            public void onError(String response) {}

            @Override
            public void onResponse(JSONObject response) {
                ArrayList<Subscriptions> subscriptionsArrayList = new ArrayList<>();
                try {
                    JSONArray subscriptions = response.getJSONArray("subs");
                    for (int i = 0; i < subscriptions.length(); i ++){
                        // Each element is turned back into a JSON string so Gson can map it onto
                        // Subscriptions.
                        Subscriptions subscription = BackendService.gson.fromJson(subscriptions.getJSONObject(i).toString(),Subscriptions.class);
                        subscriptionsArrayList.add(subscription);
                    }
                    subsAdapter subs = new subsAdapter(getContext(), subscriptionsArrayList);
                    subscriptionsRecyclerView.setAdapter(subs);
                } catch (JSONException e) {
                    // A reply without a "subs" array lands here and is only logged, so no adapter
                    // is set.
                    e.printStackTrace();
                }
            }
        });
    }
    public class subsAdapter extends RecyclerView.Adapter<subsAdapter.ItemViewHolder> {

        Context context;
        ArrayList<Subscriptions> subscriptions;

        public subsAdapter() {}

        public subsAdapter(Context context, ArrayList<Subscriptions> subscriptions) {
            this.context = context;
            this.subscriptions = subscriptions;
        }
        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows are inflated through the inflater of BackendService.currentActivity rather than
            // the parent's context.
            View view = BackendService.currentActivity.getLayoutInflater().inflate(R.layout.subs_row, parent, false);
            return new subsAdapter.ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            Subscriptions sub = subscriptions.get(position);
            // For example a subscription titled "Gold" shows as "Gold, renews on " followed by
            // whatever getExpiresAt returns, unformatted.
            holder.subDetail.setText(sub.getTitle() + ", renews on " + sub.getExpiresAt());

        }

        @Override
        public int getItemCount() {
            return subscriptions.size();
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {

            TextView subDetail;
            public ItemViewHolder(View itemView) {
                super(itemView);
                subDetail = itemView.findViewById(R.id.subDetail);
            }
        }

    }
}
