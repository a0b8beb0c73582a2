package com.rennelio.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennelio.Objects.Account;
import com.rennelio.Objects.SearchUser;
import com.rennelio.R;
import com.rennelio.services.BackendService;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class QueryResultList extends Fragment {


    public QueryResultList() {
        // Required empty public constructor
    }


    public static QueryResultList newInstance(String param1, String param2) {
        QueryResultList fragment = new QueryResultList();

        return fragment;
    }
    TextView headline;
    RecyclerView queriesRecyclerView;
    ArrayList<Account> accounts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_query_result_list, container, false);

        headline = view.findViewById(R.id.headline);
        queriesRecyclerView = view.findViewById(R.id.queries);

        String title = getArguments().getString("title");
        accounts = getArguments().getParcelableArrayList("accounts");

        headline.setText(title);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        queriesRecyclerView.setLayoutManager(llm);
        userAdapter adapter = new userAdapter(getContext(), accounts, R.id.action_queryResultList_to_userDetails);
        queriesRecyclerView.setAdapter(adapter);


        return view;
    }

    public static class userAdapter extends RecyclerView.Adapter<userAdapter.ItemViewHolder> {
        Context context;
        ArrayList<Account> users;

        int route;

        public userAdapter(Context context, ArrayList<Account> users, int route) {
            this.context = context;
            this.users = users;
            this.route = route;

        }

    // MAIN ADAPTER FUNCTIONS
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = BackendService.currentActivity.getLayoutInflater().inflate(R.layout.account_custom_row, parent, false);
        return  new ItemViewHolder(v);


    }


    @Override
    public int getItemCount() { return users.size(); }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int i) {

        final Account user = users.get(i);
        Picasso.get()
                .load(user.getProfilePicUrl())
                .into(holder.profilePic, new Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(Exception e) {
                if (user.getProfilePicUrlBackup()!=null) {
                    Picasso.get().load(user.getProfilePicUrlBackup()).into(holder.profilePic);
                }
            }
        });
        holder.username.setText("@"+user.getUsername());
        holder.fullName.setText(user.getFullName());
        holder.wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Bundle bundle = new Bundle();
                SearchUser searchUser = new SearchUser();
                searchUser.setPk(user.getId());
                searchUser.setUsername(user.getUsername());
                searchUser.setIs_private(user.getPrivate());
                searchUser.setFull_name(user.getFullName());
                if (user.getProfilePicUrlBackup()!=null) {
                    searchUser.setProfile_pic_url(user.getProfilePicUrlBackup());
                } else {
                    searchUser.setProfile_pic_url(user.getProfilePicUrl());
                }
                bundle.putParcelable("searchUser", searchUser);
                Navigation.findNavController(holder.wrapper).navigate(route, bundle);
                }
            });

            if (user.getPrivate()!=null&&user.getPrivate()){
                holder.privateAccount.setVisibility(View.VISIBLE);
            } else {
                holder.privateAccount.setVisibility(View.GONE);
            }
        }

    public void addItems(ArrayList<Account> items) {
        this.users.addAll(items);
        notifyDataSetChanged();
    }

    public class ItemViewHolder extends  RecyclerView.ViewHolder {

        LinearLayout wrapper;
        ImageView profilePic, privateAccount;
        TextView username, fullName;

        public ItemViewHolder(View itemView) {
            super(itemView);

                wrapper = itemView.findViewById(R.id.wrapper);
                profilePic = itemView.findViewById(R.id.profilePic);
                username = itemView.findViewById(R.id.username);
                fullName = itemView.findViewById(R.id.fullName);
                privateAccount = itemView.findViewById(R.id.privateAccount);
        }


    }


}
}
