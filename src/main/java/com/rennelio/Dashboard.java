package com.rennelio;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.NavigationUI;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.volley.toolbox.Volley;
import com.rennelio.menu.StoryHidersBottomSheet;
import com.rennelio.services.BackendService;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.squareup.picasso.Picasso;

import java.util.List;

import jp.wasabeef.blurry.Blurry;

/**
 * The signed-in screen: the navigation host with its bottom bar, and the popups that send the user
 * to the store.
 */
public class Dashboard extends AppCompatActivity {
    public static SharedPreferences appSharedPrefs;
    public static BottomNavigationView bottomNavigationView;
    public static BillingClient mBillingClient;
    public static Dialog showingPopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BackendService.currentActivity = this;
        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (appSharedPrefs.getString("token", null) == null) {
            startActivity(new Intent(this, Login.class));
            finish();
            return;
        }
        if (BackendService.queue == null) {
            BackendService.queue = Volley.newRequestQueue(getApplicationContext());
        }
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(getApplicationContext()).build());
        } catch (IllegalStateException e) {
            // Picasso already has its context.
        }
        setContentView(R.layout.activity_dashboard);
        bottomNavigationView = findViewById(R.id.bottomNavigationView);
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_host_fragment);
        NavigationUI.setupWithNavController(bottomNavigationView, navHostFragment.getNavController());

        BackendService.connectSocket();

        mBillingClient = BillingClient.newBuilder(this).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            }
        }).enablePendingPurchases().build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private static Dialog popup(String message, boolean cancelable) {
        Dialog dialog = new Dialog(BackendService.currentActivity);
        dialog.setContentView(R.layout.error_popup);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(cancelable);
        ((TextView) dialog.findViewById(R.id.errorText)).setText(message);
        showingPopup = dialog;
        return dialog;
    }

    /**
     * Blurs the screen and shows the message with a button that opens the store tab with the card
     * storeCardId highlighted.
     */
    public static void showErrorPopup(String message, int storeCardId, boolean cancelable) {
        ViewGroup content = BackendService.currentActivity.findViewById(android.R.id.content);
        Blurry.with(BackendService.currentActivity).radius(25).sampling(2).onto(content);
        Dialog dialog = popup(message, cancelable);
        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public void onDismiss(android.content.DialogInterface dialogInterface) {
                Blurry.delete(content);
            }
        });
        dialog.findViewById(R.id.buyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Bundle bundle = new Bundle();
                bundle.putInt("selection", storeCardId);
                Navigation.findNavController(BackendService.currentActivity, R.id.navigation_host_fragment).navigate(R.id.store, bundle);
            }
        });
        dialog.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The same popup over an unblurred screen; its button shows the story hiders plans, and its close
     * leaves the screen through close, which the screen disabled behind the popup.
     */
    public static void showErrorPopupNoBlur(String message, int storeCardId, View close) {
        Dialog dialog = popup(message, false);
        dialog.findViewById(R.id.buyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new StoryHidersBottomSheet().show(((AppCompatActivity) BackendService.currentActivity).getSupportFragmentManager(), "storyHidersBottomSheet");
            }
        });
        dialog.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                close.setEnabled(true);
                close.performClick();
            }
        });
        dialog.show();
    }
}
