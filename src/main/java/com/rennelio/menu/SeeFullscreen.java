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
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.rennelio.R;
import com.rennelio.services.BackendService;
import com.squareup.picasso.Picasso;

import java.io.File;

public class SeeFullscreen extends Fragment {
    ImageView imageView;
    ImageButton closeButton;
    ImageButton downloadButton;
    private static int REQUEST_CODE = 1;

    String imageUrl;
    String username;
    String pk;
    public SeeFullscreen() {
        // Required empty public constructor
    }

    public static SeeFullscreen newInstance(String src, String username) {
        SeeFullscreen fragment = new SeeFullscreen();
        Bundle args = new Bundle();
        args.putString("src", src);
        args.putString("username", username);
        fragment.setArguments(args);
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
        View view = inflater.inflate(R.layout.fragment_see_fullscreen, container, false);
        imageView = view.findViewById(R.id.imageSrc);
        closeButton = view.findViewById(R.id.closeButton);
        downloadButton = view.findViewById(R.id.downloadButton);


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BackendService.currentActivity.onBackPressed();
            }
        });
        imageUrl = getArguments().getString("src");
        username = getArguments().getString("username");
        pk = getArguments().getString("pk");


        ActivityCompat.requestPermissions(BackendService.currentActivity,new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_CODE);

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.d("Directory", BackendService.getParentFile(BackendService.currentActivity).getAbsolutePath());
                File dir = BackendService.getParentFile(BackendService.currentActivity);
                if(!dir.exists()){
                    dir.mkdir();
                    Log.d("Created dir", "dir created for first time");
                }


                DownloadManager dm = (DownloadManager) BackendService.currentActivity.getSystemService(Context.DOWNLOAD_SERVICE);
                Uri uri = Uri.parse(imageUrl);
                String fileName = username + "_" + pk;
                DownloadManager.Request r = new DownloadManager.Request(uri);
                r.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                        .setAllowedOverRoaming(false).setTitle(fileName)

                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, File.separator+"rennelio"+ File.separator + fileName);

                // Start download
                dm.enqueue(r);

            }
        });



        Picasso.get().load(imageUrl).into(imageView);

        return view;

    }



}
