/*
 * Loads story-hider products from the backend into weekly, monthly and yearly lists, shows the
 * monthly set first and lets a toggle group switch between periods. setupProducts points the
 * single buy button at the "storyHiders" product of the chosen list, labeling it with the plan's
 * symbol and price. Pressing buy builds an order link from the user's id, login code, plan id and
 * an optional coupon, opens it with ACTION_VIEW and finishes the current activity. The product
 * lists start empty and are filled only by the asynchronous response, so the toggle has no effect
 * on a period until that response arrives.
 */
package com.rennelio.menu;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennelio.Objects.Constants;
import com.rennelio.Objects.Product;
import com.rennelio.R;
import com.rennelio.services.BackendService;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoryHidersBottomSheet extends BottomSheetDialogFragment {

    MaterialButton weeklyButton;
    MaterialButton monthlyButton;
    MaterialButton yearlyButton;
    MaterialButtonToggleGroup storeToggle;
    MaterialButton buy;
    ArrayList<Product> weeklyProducts = new ArrayList<>();
    ArrayList<Product> monthlyProducts = new ArrayList<>();
    ArrayList<Product> yearlyProducts = new ArrayList<>();
    /**
     * Points at whichever list setupProducts last received; it is reassigned, not copied.
     */
    ArrayList<Product> selectedProducts = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_story_hiders_bottom_sheet, container, false);
        weeklyButton = view.findViewById(R.id.weekly);
        monthlyButton = view.findViewById(R.id.monthly);
        yearlyButton = view.findViewById(R.id.yearly);
        storeToggle = view.findViewById(R.id.storeToggle);
        buy = view.findViewById(R.id.buy);

        // The request starts before the toggle listener is attached; the lists fill later on the
        // response callback.
        getHiderProducts();


        storeToggle.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                // Acts only on callbacks where isChecked is false, using the group's current
                // checked id to pick the period; a callback that reports a button becoming checked
                // does nothing here. An empty list leaves the buy button as it was.
                if(storeToggle.getCheckedButtonId() == R.id.weekly && !isChecked) {
                    weeklyButton.setTextColor(getResources().getColor(R.color.store_selected_text));
                    monthlyButton.setTextColor(getResources().getColor(R.color.store_unselected_text));
                    yearlyButton.setTextColor(getResources().getColor(R.color.store_unselected_text));
                    if(weeklyProducts.size() > 0) {
                        setupProducts(weeklyProducts);
                    }
                }else if(storeToggle.getCheckedButtonId() == R.id.monthly && !isChecked) {
                    weeklyButton.setTextColor(getResources().getColor(R.color.store_unselected_text));
                    monthlyButton.setTextColor(getResources().getColor(R.color.store_selected_text));
                    yearlyButton.setTextColor(getResources().getColor(R.color.store_unselected_text));
                    if(monthlyProducts.size() > 0) {
                        setupProducts(monthlyProducts);
                    }
                }else if(storeToggle.getCheckedButtonId() == R.id.yearly && !isChecked) {
                    weeklyButton.setTextColor(getResources().getColor(R.color.store_unselected_text));
                    monthlyButton.setTextColor(getResources().getColor(R.color.store_unselected_text));
                    yearlyButton.setTextColor(getResources().getColor(R.color.store_selected_text));
                    if(yearlyProducts.size() > 0) {
                        setupProducts(yearlyProducts);
                    }
                }
            }
        });
        return view;
    }

    /**
     * Runs through every product, but only the one whose productId is "storyHiders" changes the
     * buy button; if several match, the last one wins, and other ids are ignored.
     */
    public void setupProducts(ArrayList<Product> products) {
        selectedProducts = products;
        for(int i=0; i<products.size(); i++) {
            Product product = products.get(i);


            // Each listener captures its own product, so the link uses the plan of the product
            // that set it on the button.
            View.OnClickListener productButtonListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For example, with plan id P and a discounted product carrying coupon C, the
                    // link becomes CREATE_ORDER?id=…&code=…&planId=P&coupon=C.
                    String createOrderLink = Constants.CREATE_ORDER+"?id="+BackendService.user.get_id()+"&code="+BackendService.user.getLoginCode()+"&planId="+product.getPlan().getPlanId();
                    // getDiscount() is a Boolean, so the null check comes first; a coupon is
                    // appended only when the discount is true and the coupon is non-null.
                    if(product.getDiscount() != null && product.getDiscount()) {
                        if(product.getCoupon() != null) {
                            createOrderLink = createOrderLink+"&coupon="+product.getCoupon();
                        }
                    }
                    // The order page opens outside the app, and the current activity is closed
                    // right after.
                    BackendService.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(createOrderLink)));
                    BackendService.currentActivity.finish();
                }
            };
            switch (product.getProductId()) {
                case "storyHiders":
                    // The label is the plain concatenation of symbol and price, for example "$"
                    // and 4.99 give "$4.99".
                    buy.setText(product.getPlan().getSymbol()+product.getPlan().getPrice());
                    buy.setOnClickListener(productButtonListener);
                    break;
            }
        }
    }

    private void getHiderProducts() {
        // The loading indicator is dismissed on both the error and the success callback.
        BackendService.showLoading();
        BackendService.getStoryHidersProducts(new BackendService.VolleyResponseListener() {
            @Override
            public void onError(String message) {
                BackendService.dismissLoading();
            }

            @Override
            public void onResponse(JSONObject response) {
                BackendService.dismissLoading();
                try {
                    // All three arrays are read before any loop, so a missing "weekly", "monthly"
                    // or "yearly" key throws before any list is filled and setupProducts is not
                    // reached.
                    JSONArray weeklyProductsArray = response.getJSONObject("products").getJSONArray("weekly");
                    JSONArray monthlyProductsArray = response.getJSONObject("products").getJSONArray("monthly");
                    JSONArray yearlyProductsArray = response.getJSONObject("products").getJSONArray("yearly");
                    for(int i=0;i< weeklyProductsArray.length(); i++) {
                        Product product = BackendService.gson.fromJson(weeklyProductsArray.getJSONObject(i).toString(), Product.class);
                        weeklyProducts.add(product);
                    }
                    for(int i=0;i< monthlyProductsArray.length(); i++) {
                        Product product = BackendService.gson.fromJson(monthlyProductsArray.getJSONObject(i).toString(), Product.class);
                        monthlyProducts.add(product);
                    }
                    for(int i=0;i< yearlyProductsArray.length(); i++) {
                        Product product = BackendService.gson.fromJson(yearlyProductsArray.getJSONObject(i).toString(), Product.class);
                        yearlyProducts.add(product);
                    }
                    // The monthly set is the default shown once products arrive, whatever button
                    // the toggle starts on.
                    setupProducts(monthlyProducts);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
