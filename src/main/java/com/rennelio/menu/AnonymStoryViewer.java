package com.rennelio.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.rennelio.Objects.SearchUser;
import com.rennelio.Objects.Tray;
import com.rennelio.R;
import com.rennelio.services.BackendService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The accounts in the user's story tray; each opens its details, where its stories are seen
 * anonymously.
 */
public class AnonymStoryViewer extends Fragment {
    RecyclerView trayList;
    Search.userAdapter adapter;

    public AnonymStoryViewer() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_anonym_story_viewer, container, false);
        trayList = view.findViewById(R.id.trayList);
        trayList.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new Search.userAdapter(getContext(), new ArrayList<SearchUser>(), R.id.action_anonymStoryViewer_to_userDetails);
        trayList.setAdapter(adapter);

        BackendService.getTray(new BackendService.VolleyResponseDetailedListener() {
            @Override
            public void onError(VolleyError error) {
                Toast.makeText(BackendService.currentActivity, error.toString(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    ArrayList<SearchUser> users = new ArrayList<>();
                    JSONArray trayArray = response.getJSONArray("tray");
                    for (int i = 0; i < trayArray.length(); i++) {
                        users.add(BackendService.gson.fromJson(trayArray.getJSONObject(i).toString(), Tray.class).getUser());
                    }
                    adapter.setUsers(users);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        return view;
    }
}
