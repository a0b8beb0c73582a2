/*
 * Shows a list of story hiders passed in through the fragment arguments, each row decoded, filled
 * and optionally blurred by the inner adapter. onCreateView reads the arguments, mirrors the
 * user's auto-renew setting into a switch and wires three actions: toggling auto-renew, closing,
 * and fetching a follow list before navigating to a selection screen. When the "hide" argument is
 * true, a purchase popup anchored to the close button is shown and the close button is disabled.
 * The popup is kept in the static Dashboard.showingPopup, which onDestroy and the navigation path
 * both dismiss.
 */
package com.rennelio.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennelio.Dashboard;
import com.rennelio.Objects.Account;
import com.rennelio.Objects.Block;
import com.rennelio.R;
import com.rennelio.services.BackendService;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.crypto.SecretKey;

import jp.wasabeef.blurry.Blurry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoryHiders extends Fragment {

    TextView headline;
    ImageButton close;
    RecyclerView queriesRecyclerView;
    SwitchMaterial autoRenew;
    MaterialButton updateHidersCheckList;
    /**
     * Filled from the "storyHiders" argument and handed to the adapter as the same list object.
     */
    ArrayList<Block> hidersArrayList;
    int stalkerCount;
    /**
     * When true, rows are blurred and the purchase popup blocks the close button; the same flag is
     * passed to the adapter.
     */
    boolean hide;
    public StoryHiders() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_story_hiders, container, false);
        headline = view.findViewById(R.id.headline);
        queriesRecyclerView = view.findViewById(R.id.queries);
        close = view.findViewById(R.id.closeButton);
        autoRenew = view.findViewById(R.id.autoRenew);
        // getArguments() must be non-null here, so the fragment has to be created with a Bundle
        // that holds "title", "storyHiders", "stalkerCount" and "hide".
        String title = getArguments().getString("title");
        updateHidersCheckList = view.findViewById(R.id.updateHidersCheckList);

        hidersArrayList = getArguments().getParcelableArrayList("storyHiders");
        stalkerCount = getArguments().getInt("stalkerCount");
        hide = getArguments().getBoolean("hide");
        headline.setText(title);
        // The switch is set before its listener is attached, so this initial state does not send a
        // request to the backend.
        if(BackendService.user.isAutoRenewStoryHiders()) {
            autoRenew.setChecked(true);
        }else {
            autoRenew.setChecked(false);
        }

        autoRenew.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Every user toggle sends the new value at once; both callbacks are empty, so the
                // switch keeps its new position whatever the server answers.
                BackendService.changeAutoRenewalForStoryHiders(isChecked, new BackendService.VolleyResponseListener() {
                    @Override
                    public void onError(String message) {

                    }

                    @Override
                    public void onResponse(JSONObject response) {

                    }
                });
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        queriesRecyclerView.setLayoutManager(linearLayoutManager);
        hiderAdapter hiderAdapter = new hiderAdapter(getContext(), hidersArrayList, hide);
        queriesRecyclerView.setAdapter(hiderAdapter);


        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackendService.currentActivity.onBackPressed();
            }
        });
        updateHidersCheckList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press asks the backend for the list of accounts that can be checked for
                // hiding; the reply must hold a "storyHidersCheckList" array of Account objects.
                BackendService.getStoryHidersCheckListDetails(new BackendService.VolleyResponseListener() {
                    @Override
                    public void onError(String message) {

                    }


                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            ArrayList<Account> followList = new ArrayList<Account>();
                            JSONArray followArray = response.getJSONArray("storyHidersCheckList");
                            for(int i=0; i<followArray.length(); i++){
                                followList.add(BackendService.gson.fromJson(followArray.getJSONObject(i).toString(), Account.class));
                            }
                            // An empty array shows a toast instead of navigating. A response
                            // without the array throws JSONException, which is only printed.
                            if(followList.size() > 0) {
                                Bundle bundle = new Bundle();
                                bundle.putParcelableArrayList("followList", followList);
                                // The accounts travel to the next screen under the "followList"
                                // key; the popup is dismissed afterwards so it does not stay over
                                // the new destination.
                                Navigation.findNavController(BackendService.currentActivity, R.id.navigation_host_fragment).navigate(R.id.action_storyHiders2_to_selectFollowListStoryHidersFragment, bundle);
                                if(Dashboard.showingPopup != null) {
                                    Dashboard.showingPopup.dismiss();
                                }
                            }else {
                                Toast.makeText(BackendService.currentActivity, "You need to follow people to see your story hiders.", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(queriesRecyclerView.getContext(),
                linearLayoutManager.getOrientation());
        queriesRecyclerView.addItemDecoration(dividerItemDecoration);

        if(hide) {
            // stalkerCount is formatted into the purchase message, for example 3 gives "3" in the
            // buyStoryHiders string. Disabling close leaves the popup as the way out of this
            // screen.
            Dashboard.showErrorPopupNoBlur(getString(R.string.buyStoryHiders, String.valueOf(stalkerCount)), R.id.whoLooked, close);
            close.setEnabled(false);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // The popup is static in Dashboard, so it would outlive this fragment if not dismissed
        // here.
        if(Dashboard.showingPopup != null) {
            Dashboard.showingPopup.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Binds each Block to a storyhider_row; when hide is true, each row's picture area is swapped
     * for a blurred copy once its image load ends.
     */
    class hiderAdapter extends RecyclerView.Adapter<hiderAdapter.ItemViewHolder> {
        Context context;
        ArrayList<Block> hiders;
        /**
         * HMAC key built from the UTF-8 bytes of the string; it verifies the signed profile
         * picture values in onBindViewHolder. Keys.hmacShaKeyFor needs at least 32 bytes.
         */
        SecretKey key =
                Keys.hmacShaKeyFor("REPLACE_WITH_32_BYTE_SIGNING_KEY".getBytes(StandardCharsets.UTF_8));
        boolean hide;

        public hiderAdapter(Context context, ArrayList<Block> hiders, boolean hide) {
            this.context = context;
            this.hiders = hiders;
            this.hide = hide;
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = BackendService.currentActivity.getLayoutInflater().inflate(R.layout.storyhider_row, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull StoryHiders.hiderAdapter.ItemViewHolder holder, int position) {
            Block hider = hiders.get(position);
            // getProfilePicUrl() holds a signed JWS whose plaintext body is the real image URL.
            // Parsing throws if the signature does not match the key or the value is not a
            // plaintext JWS, which would stop this bind.
            String profilePicUrl = Jwts.parserBuilder()
                    .setSigningKey(key)
                    .build()
                    .parsePlaintextJws(hider.getProfilePicUrl())
                    .getBody();

            // Both the success and the error callback blur when hide is set, so a row is hidden
            // even when its picture fails to load.
            Picasso.get().load(profilePicUrl).into(holder.profilePic, new Callback() {
                @Override
                public void onSuccess() {
                    if(hide) {
                        // Posting to the view queues the capture until after the pending layout,
                        // so the wrapper has a size when Blurry draws it.
                        holder.profilePic.post(new Runnable() {
                            @Override
                            public void run() {
                                holder.blurImage.setVisibility(View.VISIBLE);
                                // Clearing the drawable drops any blurred bitmap left from an
                                // earlier row bound to this recycled holder before the new
                                // capture.
                                holder.blurImage.setImageDrawable(null);
                                // Captures the whole wrapper at half resolution (sampling 2) with
                                // radius 25 into blurImage, then hides the wrapper so only the
                                // blurred copy shows.
                                Blurry.with(context).radius(25).sampling(2).capture(holder.wrapper).into(holder.blurImage);
                                holder.wrapper.setVisibility(View.GONE);
                            }
                        });
                    }
                }

                @Override
                public void onError(Exception e) {
                    if(hide) {
                        holder.profilePic.post(new Runnable() {
                            @Override
                            public void run() {
                                holder.blurImage.setVisibility(View.VISIBLE);
                                holder.blurImage.setImageDrawable(null);
                                Blurry.with(context).radius(25).sampling(2).capture(holder.wrapper).into(holder.blurImage);
                                holder.wrapper.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            });
            holder.username.setText("@"+hider.getUsername());
            // A null full name is replaced by an empty string so a recycled row does not keep the
            // previous user's name.
            if(hider.getFullName() != null) {
                holder.fullName.setText(hider.getFullName());
            } else {
                holder.fullName.setText("");
            }
            holder.hidingDate.setText(BackendService.getStartedOn(hider.getStartDate()));
            // Status and color are reset on every bind because holders are reused; they become
            // PASSIVE only below.
            holder.hideStatus.setText("ACTIVE");
            holder.hideStatus.setTextColor(context.getResources().getColor(R.color.anonyStoryViewerTrayBorder));

            // An end date above zero marks a finished hide: endDate 0 gives "-" and ACTIVE, while
            // any positive endDate gives a formatted date and PASSIVE.
            if(hider.getEndDate() > 0) {
                holder.unhidingDate.setText(BackendService.getStartedOn(hider.getEndDate()));
                holder.hideStatus.setText("PASSIVE");
                holder.hideStatus.setTextColor(context.getResources().getColor(R.color.store_unselected_text));
            } else {
                holder.unhidingDate.setText("-");
            }
        }

        @Override
        public int getItemCount() {
            return hiders.size();
        }

        /**
         * Caches the row's views once per holder so binds avoid repeated lookups; blockStatus,
         * startDate and endDate back the status and date fields.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            ImageView profilePic;
            TextView username, fullName, hideStatus, hidingDate, unhidingDate;
            LinearLayout wrapper;
            ImageView blurImage;
            public ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                this.profilePic = itemView.findViewById(R.id.profilePic);
                this.username = itemView.findViewById(R.id.username);
                this.fullName = itemView.findViewById(R.id.fullName);
                this.wrapper = itemView.findViewById(R.id.wrapper);
                this.blurImage = itemView.findViewById(R.id.blurImage);
                this.hideStatus = itemView.findViewById(R.id.blockStatus);
                this.hidingDate = itemView.findViewById(R.id.startDate);
                this.unhidingDate = itemView.findViewById(R.id.endDate);
            }
        }
    }
}
