package com.rennelio.menu;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rennelio.Objects.Account;
import com.rennelio.Objects.SearchUser;
import com.rennelio.R;
import com.rennelio.services.BackendService;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.squareup.picasso.Picasso;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.subjects.PublishSubject;

public class Search extends Fragment {
    TextInputEditText searchText;
    RecyclerView userList;
    userAdapter adapter;
    View view;
    String url;
    CardView searchWrapper;
    Snackbar blockedSnackbar;
    private PublishSubject<String> subject;
    private Handler handler;
    private static final int TRIGGER_AUTO_COMPLETE = 100;
    private static final long AUTO_COMPLETE_DELAY = 300;
    String link = "eyJhbGciOiJIUzI1NiJ9.aHR0cHM6Ly93d3cuaW5zdGFncmFtLmNvbS93ZWIvc2VhcmNoL3RvcHNlYXJjaD9jb250ZXh0PWJsZW5kZWQmcXVlcnk9.OYtPQmnaU4MQZCtUJ_YIqT0xroLmIVrkKl5TstbYTu0";
    SecretKey key;
    ArrayList<SearchUser> defaultList;
    public Search() {
        key = Keys.hmacShaKeyFor("YOUR_JWT_SIGNING_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8));
        defaultList = new ArrayList<SearchUser>();

    }


    public static Search newInstance() {
        Search fragment = new Search();


        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public static void setTimeout(Runnable runnable, int delay){
        new Thread(() -> {
            try {
                Thread.sleep(delay);
                runnable.run();
            }
            catch (Exception e){
                System.err.println(e);
            }
        }).start();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
         view = inflater.inflate(R.layout.fragment_search, container, false);
        searchWrapper = view.findViewById(R.id.searchTextWrapper);
        searchText = view.findViewById(R.id.searchText);
        userList = view.findViewById(R.id.userList);
        BackendService.hasTrayRetrieved = false;

        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        userList.setLayoutManager(manager);
        adapter = new userAdapter(getContext(), new ArrayList<SearchUser>(), R.id.action_search_to_userDetails);
        userList.setAdapter(adapter);
        url = Jwts.parserBuilder().setSigningKey(key).build().parse(link).getBody().toString();
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                if (msg.what == TRIGGER_AUTO_COMPLETE) {
                    if (!TextUtils.isEmpty(searchText.getText())) {
                        String query = searchText.getText().toString().replace("@", "");
                        if(query.length() > 0){

                           String searchUrl = url+"@"+Uri.encode(query);
                            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, searchUrl, null, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {

                                    if (!query.equals(searchText.getText().toString().replace("@", ""))) {
                                        return;
                                    }
                                    try {
                                        ArrayList<SearchUser> items = new ArrayList<>();
                                        JSONArray users = response.getJSONArray("users");
                                        Boolean isInsideResult = false;
                                        for(int i = 0; i < users.length(); i++){
                                            String user = users.getJSONObject(i).getJSONObject("user").toString();
                                            SearchUser searchUser = BackendService.gson.fromJson(user, SearchUser.class);
                                            items.add(searchUser);
                                            if(searchUser.getUsername().equalsIgnoreCase(query)){
                                                isInsideResult = true;
                                            }
                                        }
                                        adapter.setUsers(items);
                                        adapter.setQueryAnonymously(false);
                                        if(!isInsideResult){
                                            blockedSnackbar = Snackbar.make(view, BackendService.currentActivity.getString(R.string.searchAnonymlously), Snackbar.LENGTH_LONG)
                                                    .setAction(BackendService.currentActivity.getString(R.string.search), new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            queryAnonymously(query);
                                                        }
                                                    });
                                            blockedSnackbar.show();
                                        }



                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.d("Error", "onErrorResponse: " + error.getMessage());

                                }
                            }
                            ){
                                @Override
                                public Map<String, String> getHeaders() throws AuthFailureError {
                                    Map<String,String> params = new HashMap<String,String>();
                                    params.put("Cookie", BackendService.user.getValKey());
                                    params.put("user-agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/86.0.4240.193 Safari/537.36");
                                    params.put("x-requested-with", "XMLHttpRequest");
                                    params.put("sec-fetch-site", "same-origin");
                                    params.put("sec-fetch-mode", "cors");
                                    params.put("sec-fetch-dest", "empty");
                                    return params;
                                }
                            };
                            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                            BackendService.queue.add(jsonObjectRequest);
                        }
                        else{
                            if (defaultList.size() > 0) {
                                try {
                                    adapter.setUsers(defaultList);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }

                }
                return false;
            }
        });


        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.toString().replace("@","").length() > 0) {
                    handler.removeMessages(TRIGGER_AUTO_COMPLETE);
                    handler.sendEmptyMessageDelayed(TRIGGER_AUTO_COMPLETE,
                            AUTO_COMPLETE_DELAY);
                }else{
                    if(defaultList.size() > 0){
                        try{
                            adapter.setUsers(defaultList);
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }

                    }
                }


            }

            @Override
            public void afterTextChanged(Editable s) {



            }
        });
        getDefaultSearchList();
        return view;
    }
    public void queryAnonymously(String username){
        String searchUrl = url+"@"+Uri.encode(username);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, searchUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    ArrayList<SearchUser> items = new ArrayList<>();
                    JSONArray users = response.getJSONArray("users");

                    for(int i = 0; i < users.length(); i++){
                        String user = users.getJSONObject(i).getJSONObject("user").toString();
                        SearchUser searchUser = BackendService.gson.fromJson(user, SearchUser.class);
                        items.add(searchUser);

                    }
                    adapter.setUsers(items);
                    adapter.setQueryAnonymously(true);




                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error", "onErrorResponse: " + error.getMessage());

            }
        }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                params.put("user-agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/86.0.4240.193 Safari/537.36");
                params.put("x-requested-with", "XMLHttpRequest");
                params.put("sec-fetch-site", "same-origin");
                params.put("sec-fetch-mode", "cors");
                params.put("sec-fetch-dest", "empty");
                return params;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        BackendService.queue.add(jsonObjectRequest);
    }


    public static class userAdapter extends RecyclerView.Adapter<userAdapter.ItemViewHolder> {
        Context context;
        ArrayList<SearchUser> users;
        int route;
        Boolean queryAnonymously;

        public Boolean getQueryAnonymously() {
            return queryAnonymously;
        }

        public void setQueryAnonymously(Boolean queryAnonymously) {
            this.queryAnonymously = queryAnonymously;
        }

        public void setUsers(ArrayList<SearchUser> users) {
            this.users.clear();
            this.users.addAll(users);
            notifyDataSetChanged();
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {


            LinearLayout wrapper;
            ImageView profilePic;
            TextView username;
            TextView fullName;
            ImageView privateAccount;
            public ItemViewHolder(View itemView) {
                super(itemView);


                wrapper = itemView.findViewById(R.id.wrapper);
                profilePic = itemView.findViewById(R.id.profilePic);
                username = itemView.findViewById(R.id.username);
                fullName = itemView.findViewById(R.id.fullName);
                privateAccount = itemView.findViewById(R.id.privateAccount);


            }
        }

        public userAdapter(Context context, ArrayList<SearchUser> users,int route) {
            this.context = context;
            this.users = users;
            this.route = route;
            queryAnonymously = false;

        }

        public void addItems (ArrayList<SearchUser> items){
            users.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = BackendService.currentActivity.getLayoutInflater();
            View view = inflater.inflate(R.layout.account_custom_row, parent, false);
            return new ItemViewHolder(view);

        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            SearchUser user = users.get(position);
            Picasso.get().load(user.getProfile_pic_url()).into(holder.profilePic);
            holder.username.setText("@"+user.getUsername());
            if(user.getFull_name() != null){
                holder.fullName.setText(user.getFull_name());
            } else {
                holder.fullName.setText("");
            }


            holder.wrapper.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("searchUser", user);
                    if(queryAnonymously){
                        bundle.putBoolean("queryAnonymously", true);
                    }


                    Navigation.findNavController(holder.wrapper).navigate(route, bundle);
                }
            });
            if(user != null && user.getIs_private() != null && user.getIs_private()){
                holder.privateAccount.setVisibility(View.VISIBLE);
            }
            else {
                holder.privateAccount.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return users.size();
        }


    }
    public void getDefaultSearchList(){
        BackendService.getQueries(new BackendService.VolleyResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                ArrayList<SearchUser> searchUsers = new ArrayList<>();
                try {
                    JSONArray users = response.getJSONArray("queries");

                    for(int i = 0; i < users.length(); i++){
                        String user = users.getJSONObject(i).toString();
                        // Stored queries are accounts; convert them to search results
                        Account account = BackendService.gson.fromJson(user, Account.class);
                        SearchUser searchUser = new SearchUser();
                        searchUser.setPk(account.getId());
                        searchUser.setFull_name(account.getFullName());
                        searchUser.setUsername(account.getUsername());
                        searchUser.setProfile_pic_url(account.getProfilePicUrl());
                        searchUser.setIs_private(account.getPrivate());
                        searchUser.setIs_verified(account.getVerified());
                        searchUsers.add(searchUser);

                    }

                    if(searchUsers.size() > 0){
                        defaultList.clear();
                        defaultList.addAll(searchUsers);
                        adapter.setUsers(defaultList);
                    }else{
                        Toast.makeText(BackendService.currentActivity,BackendService.currentActivity.getString(R.string.noSearchyet),Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String message) {

            }
        });
    }


}
