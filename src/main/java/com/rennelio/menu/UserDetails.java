package com.rennelio.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.rennelio.Objects.SearchUser;
import com.rennelio.Objects.Story;
import com.rennelio.R;
import com.rennelio.services.BackendService;
import com.google.android.material.button.MaterialButton;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One account from a search or a result list: its picture opens full screen, its stories are
 * fetched anonymously through the backend.
 */
public class UserDetails extends Fragment {
    ImageView profilePic, privateAccount;
    TextView username, fullName;
    MaterialButton seeStories;
    SearchUser searchUser;
    boolean queryAnonymously;

    public UserDetails() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_details, container, false);
        profilePic = view.findViewById(R.id.profilePic);
        privateAccount = view.findViewById(R.id.privateAccount);
        username = view.findViewById(R.id.username);
        fullName = view.findViewById(R.id.fullName);
        seeStories = view.findViewById(R.id.seeStories);

        searchUser = getArguments().getParcelable("searchUser");
        queryAnonymously = getArguments().getBoolean("queryAnonymously", false);

        Picasso.get().load(searchUser.getProfile_pic_url()).into(profilePic);
        username.setText("@" + searchUser.getUsername());
        fullName.setText(searchUser.getFull_name());
        if (searchUser.getIs_private() != null && searchUser.getIs_private()) {
            privateAccount.setVisibility(View.VISIBLE);
        } else {
            privateAccount.setVisibility(View.GONE);
        }

        profilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("src", searchUser.getProfile_pic_url());
                bundle.putString("username", searchUser.getUsername());
                bundle.putString("pk", searchUser.getPk());
                Navigation.findNavController(view).navigate(R.id.action_userDetails_to_seeFullscreen, bundle);
            }
        });

        seeStories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackendService.getAnonymStories(searchUser.getPk(), new BackendService.VolleyResponseListener() {
                    @Override
                    public void onError(String message) {
                        Toast.makeText(BackendService.currentActivity, message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            ArrayList<Story> stories = new ArrayList<>();
                            JSONArray storiesArray = response.getJSONArray("stories");
                            for (int i = 0; i < storiesArray.length(); i++) {
                                stories.add(BackendService.gson.fromJson(storiesArray.getJSONObject(i).toString(), Story.class));
                            }
                            Bundle bundle = new Bundle();
                            bundle.putParcelableArrayList("stories", stories);
                            Navigation.findNavController(view).navigate(R.id.action_userDetails_to_seeStories, bundle);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        return view;
    }
}
