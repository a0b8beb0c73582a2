/*
 * Shows a full-screen, horizontally paging list of the stories passed in the "stories" argument,
 * with a warning label when that list is empty. onCreateView inflates the popup, makes the
 * RecyclerView snap one page at a time and ties a scrolling page indicator to it. onViewCreated
 * sets the fullscreen window flag and hides the dashboard's static bottom navigation, and onDetach
 * undoes both, so the two calls work as a pair. The nested adapter binds each story as either a
 * video or an image, fills in the owner and time labels, and queues a DownloadManager request for
 * the shown media when its download button is pressed.
 */
package com.rennelio.menu;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.rennelio.Dashboard;
import com.rennelio.Objects.Story;
import com.rennelio.R;
import com.rennelio.services.BackendService;
import com.rennelio.tools.MarqueeLayout;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator;

public class SeeStories extends Fragment {


    /**
     * Filled in onCreateView from the arguments and handed to the adapter as the same list object,
     * so the adapter reads whatever this list holds.
     */
    ArrayList<Story> storyList;

    /**
     * Both parameters are ignored and no arguments are set, so callers must attach a Bundle
     * holding a "stories" parcelable list before the view is created, because onCreateView reads
     * it.
     */
    public static SeeStories newInstance(String param1, String param2) {
        SeeStories fragment = new SeeStories();
        return fragment;
    }

    ImageButton closeButton;
    ImageButton backArrow;
    RecyclerView storiesRecyclerView;
    TextView storiesWarning;
    ScrollingPagerIndicator recyclerIndicator;
    public SeeStories() {
        // Required empty public constructor
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.stories_popup, container, false);

        closeButton = view.findViewById(R.id.closeButton);
        backArrow = view.findViewById(R.id.backArrow);

        storiesWarning = view.findViewById(R.id.storiesWarning);
        // Hidden by default and shown again only when the story list turns out to be empty.
        storiesWarning.setVisibility(View.GONE);


        // Precondition: the arguments must be present and hold "stories", since size() is called
        // on the result below without a null check.
        storyList = getArguments().getParcelableArrayList("stories");

        // With an empty list the warning shows and the adapter is still attached with zero items,
        // so the pager is simply blank.
        if (storyList.size() == 0) {
            storiesWarning.setVisibility(View.VISIBLE);
        }

        storiesRecyclerView = view.findViewById(R.id.storiesRecyclerView);

        // Horizontal and not reversed, so story 0 is the leftmost page.
        storiesRecyclerView.setLayoutManager(new LinearLayoutManager(BackendService.currentActivity.getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));

        // PagerSnapHelper makes a fling settle on a single centred item, which turns the list into
        // page-by-page paging.
        PagerSnapHelper snapHelper=new PagerSnapHelper();

        snapHelper.attachToRecyclerView(storiesRecyclerView);

        // self is false, so every row shows the story owner's info block.
        storiesAdapter adapter = new  storiesAdapter(storyList, (AppCompatActivity) BackendService.currentActivity, false);

        storiesRecyclerView.setAdapter(adapter);


        // Attached after setAdapter so the indicator can read the item count and follow scrolling.
        recyclerIndicator = view.findViewById(R.id.indicator);
        recyclerIndicator.attachToRecyclerView(storiesRecyclerView);


        closeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closing goes through the activity's back handling rather than removing
                        // the fragment directly.
                        BackendService.currentActivity.onBackPressed();
                    }
                }
        );
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fullscreen is set here and cleared in onDetach; the bottom navigation is hidden over the
        // same span.
        requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Dashboard.bottomNavigationView.setVisibility(View.GONE);
        // Asks the view to receive window insets again now that the fullscreen flag has changed
        // how the system bars are laid out.
        ViewCompat.requestApplyInsets(view);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reverses both changes made in onViewCreated so the dashboard looks normal after the
        // stories close.
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Dashboard.bottomNavigationView.setVisibility(View.VISIBLE);
    }

    static class storiesAdapter extends RecyclerView.Adapter<storiesAdapter.ItemViewHolder> {
        ArrayList<Story> stories;
        String nextCursor = null;
        Boolean self;
        AppCompatActivity context;


        /**
         * Keeps the caller's list by reference; self decides whether owner details are shown in
         * each row.
         */
        public storiesAdapter(ArrayList<Story> list, AppCompatActivity context, Boolean self) {
            stories = list;
            this.context = context;
            this.self = self;
        }

        @NonNull
        @Override
        public storiesAdapter.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);


            View view = inflater.inflate(R.layout.story_custom_row, parent, false);

            return new ItemViewHolder(view);
        }

        /**
         * Runs whenever a row enters the window, so a recycled row restarts its marquee and a
         * visible video resumes playing. Otherwise the image is stretched to fill the parent on
         * all four sides with FIT_XY, which ignores its aspect ratio.
         */
        @Override
        public void onViewAttachedToWindow(@NonNull ItemViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            holder.marqueeLayout.setDuration(10000);
            holder.marqueeLayout.startAnimation();
            if (holder.videoSrc != null && holder.videoSrc.getVisibility() == View.VISIBLE) {
                holder.videoSrc.start();
            } else if (holder.imgSrc != null) {
                RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                newParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                newParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                newParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                newParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                holder.imgSrc.setScaleType(ImageView.ScaleType.FIT_XY);
                holder.imgSrc.setLayoutParams(newParams);
            }

        }

        @Override
        public void onBindViewHolder(@NonNull final ItemViewHolder holder, final int position) {
            Story currentStory = stories.get(position);

            String src;
            // Owner info comes from getAccount(): the profile picture is loaded asynchronously by
            // Picasso, and the name labels are set directly.
            if (!self) {
                holder.infoWrapper.setVisibility(View.VISIBLE);
                Picasso.get().load(currentStory.getAccount().getProfile_pic_url()).into(holder.storyOwnerProfilePic);
                holder.storyOwnerUsername.setText(currentStory.getAccount().getUsername());
                holder.storyOwnerFullName.setText(currentStory.getAccount().getFull_name());
            } else {
                holder.infoWrapper.setVisibility(View.GONE);
            }

            holder.storyTakenAt.setText(context.getString(R.string.takenAt) + " " + BackendService.getStartedOn(currentStory.getTakenAt()));
            // setSelected(true) is what lets a TextView set to marquee ellipsizing actually scroll
            // its text.
            holder.storyTakenAt.setSelected(true);

            holder.storyExpireDate.setText(context.getString(R.string.expiredAt) + " " + BackendService.getStartedOn(currentStory.getExpireDate()));

            holder.marqueeLayout.setDuration(10000);
            holder.marqueeLayout.startAnimation();

            // Source order: getVideoUrl when it is non-null, else getVideoSrc when getVideo() is
            // Boolean true, else getDisplaySrc, falling back to getUrl. Example: videoUrl null and
            // video true gives a video row; videoUrl null and video null gives an image row.
            String videoSrc = null;
            String imageSrc = null;

            if (currentStory.getVideoUrl() != null) {
                videoSrc = currentStory.getVideoUrl();
            } else if (currentStory.getVideo() != null && currentStory.getVideo()) {
                videoSrc = currentStory.getVideoSrc();
            } else {
                if (currentStory.getDisplaySrc() != null) {
                    imageSrc = currentStory.getDisplaySrc();
                }
                else {
                    imageSrc = currentStory.getUrl();
                }
            }

            // Both views get their visibility set on every bind because holders are recycled, and
            // a row that last showed a video may now need an image.
            if (videoSrc != null) {
                holder.imgSrc.setVisibility(View.GONE);
                holder.videoSrc.setVisibility(View.VISIBLE);
                holder.videoSrc.setVideoURI(Uri.parse(videoSrc));
                holder.videoSrc.start();

                // src is captured by the click listener below, so a download always fetches the
                // media shown in this row.
                src = videoSrc;
            } else {
                holder.imgSrc.setVisibility(View.VISIBLE);
                holder.videoSrc.setVisibility(View.GONE);
                Picasso.get().load(imageSrc).into(holder.imgSrc);

                src = imageSrc;
            }

            holder.downloadButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Creates the app's parent directory the first time it is missing;
                            // mkdir makes one level only, so its parent must already exist.
                            File parentFile = BackendService.getParentFile(BackendService.currentActivity);
                            if (!parentFile.exists()) {
                                parentFile.mkdir();
                                Log.d("Created dir", "dir created for first time");
                            }

                            DownloadManager downloadManager = (DownloadManager) BackendService.currentActivity.getSystemService(Context.DOWNLOAD_SERVICE);
                            Uri uri = Uri.parse(src);

                            // The name is username, underscore, story id, with no extension;
                            // example: user "abc", id "123" saves to Pictures/rennelio/abc_123. It
                            // reads getUser(), while the label above reads getAccount().
                            String fileName = currentStory.getUser().getUsername() + "_" + currentStory.getId();

                            DownloadManager.Request request = new DownloadManager.Request(uri);
                            // Downloads over Wi-Fi or mobile data but not while roaming. The file
                            // goes to Pictures/rennelio/, and the notification stays after
                            // completion.
                            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                                    .setAllowedOverRoaming(false)
                                    .setTitle(fileName)
                                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, File.separator + "rennelio" + File.separator + fileName);

                            // The id returned by enqueue is not kept; the system runs the download
                            // and shows its notification itself.
                            downloadManager.enqueue(request);
                        }
                    }
            );


        }

        @Override
        public int getItemCount() {
            return stories.size();
        }

        /**
         * Looks up every row view once per holder so binds do not repeat findViewById.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            VideoView videoSrc;
            ImageView imgSrc;
            ImageButton downloadButton;
            TextView storyOwnerFullName;
            TextView storyOwnerUsername;
            ImageView storyOwnerProfilePic;
            TextView storyTakenAt;
            TextView storyExpireDate;
            MarqueeLayout marqueeLayout;
            RelativeLayout infoWrapper;

            public ItemViewHolder(View itemView) {
                super(itemView);
                videoSrc = itemView.findViewById(R.id.videoSrc);
                imgSrc = itemView.findViewById(R.id.imageSrc);
                downloadButton = itemView.findViewById(R.id.downloadButton);
                storyOwnerFullName = itemView.findViewById(R.id.storyOwnerFullName);
                storyOwnerUsername = itemView.findViewById(R.id.storyOwnerUsername);
                storyOwnerProfilePic = itemView.findViewById(R.id.storyOwnerProfilePic);
                storyTakenAt = itemView.findViewById(R.id.storyTakenAt);
                storyExpireDate = itemView.findViewById(R.id.storyExpireDate);
                marqueeLayout = itemView.findViewById(R.id.texts);
                infoWrapper = itemView.findViewById(R.id.infoWrapper);
            }
        }



    }
}
