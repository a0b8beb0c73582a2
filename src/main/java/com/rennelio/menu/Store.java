/*
 * Shows the store screen, where the user picks a weekly, monthly or yearly period and buys one of
 * four products, each with its own card, price button and description. When the view is built it
 * highlights one card and loads the backend catalogue into three lists. It then renders the
 * monthly list and asks Google Play Billing for subscription details, so Play prices can replace
 * backend prices. setupProducts does all rendering, and the period toggle and the payment-provider
 * switch both call it again with a stored list. A purchase either launches the Play billing flow
 * or opens a backend order page in the browser, depending on the switch and
 * BackendService.version.
 */
package com.rennelio.menu;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.rennelio.Dashboard;
import com.rennelio.Objects.Constants;
import com.rennelio.Objects.Product;
import com.rennelio.R;
import com.rennelio.services.BackendService;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store extends Fragment {
    MaterialButton weeklyButton,monthlyButton, yearlyButton, buyUnlimitedProfile, buyHiddenMode, buyWhoLooked, buyAllInOne;
    MaterialCardView unlimitedProfileCard, hiddenModeCard,whoLookedCard, allInOneCard;
    SwitchMaterial paymentProviderSwitch;
    TextView realAllInOnePrice, discountWarning, buyUnlimitedProfileDesc, buyHiddenModeDesc, buyWhoLookedDesc, buyHideMeDesc;

    MaterialButtonToggleGroup storeToggle;
    /**
     * One list of backend products per period; selectedProducts refers to whichever list was
     * rendered last, so the payment switch can redraw it.
     */
    ArrayList<Product> weeklyProducts = new ArrayList<>(), monthlyProducts = new ArrayList<>(), yearlyProducts = new ArrayList<>(), selectedProducts = new ArrayList<>();

    public Store() {
        // Required empty public constructor
    }

    public static Store newInstance(String param1, String param2) {
        return new Store();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Fades the card's stroke from the tray border color to fully transparent over 1500 ms,
     * repeating; invalidating on each frame makes the card redraw with the new stroke color.
     */
    public void animateCardBackground(MaterialCardView card){
        ObjectAnimator animation = ObjectAnimator.ofArgb(card, "strokeColor", getResources().getColor(R.color.anonyStoryViewerTrayBorder), 0);
        animation.setDuration(1500);
        animation.start();
        animation.setRepeatCount(ValueAnimator.INFINITE);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                card.invalidate();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_store, container, false);
        storeToggle = view.findViewById(R.id.storeToggle);
        discountWarning = view.findViewById(R.id.discountWarning);
        realAllInOnePrice = view.findViewById(R.id.realAllInOnePrice);
        weeklyButton = view.findViewById(R.id.weekly);
        // Clears the shared hasTrayRetrieved flag each time the store view is built.
        BackendService.hasTrayRetrieved = false;
        monthlyButton = view.findViewById(R.id.monthly);
        yearlyButton = view.findViewById(R.id.yearly);
        buyUnlimitedProfile = view.findViewById(R.id.buyUnlimitedProfile);
        buyHiddenMode = view.findViewById(R.id.buyHiddenMode);
        buyWhoLooked = view.findViewById(R.id.buyWhoLooked);
        buyAllInOne = view.findViewById(R.id.buyAllInOne);
        paymentProviderSwitch = view.findViewById(R.id.paymentProviderSwitch);
        unlimitedProfileCard = view.findViewById(R.id.unlimitedProfile);
        hiddenModeCard = view.findViewById(R.id.hiddenMode);
        whoLookedCard = view.findViewById(R.id.whoLooked);
        allInOneCard = view.findViewById(R.id.allinone);
        buyUnlimitedProfileDesc = view.findViewById(R.id.unlimitedProfileDesc);
        buyHiddenModeDesc = view.findViewById(R.id.hiddenModeDesc);
        buyWhoLookedDesc = view.findViewById(R.id.whoLookedDesc);

        // The "selection" argument holds the view id of the card to highlight: 0 or a missing key
        // highlights nothing, while having no arguments at all highlights the all-in-one card.
        if (getArguments() != null) {
            int id = getArguments().getInt("selection", 0);
            if (id != 0){
                MaterialCardView card = view.findViewById(id);
                animateCardBackground(card);
            }
        }
        else {animateCardBackground(allInOneCard);}
        // Starts the asynchronous catalogue request; rendering happens when its reply arrives.
        getProducts();
        paymentProviderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The provider switch changes only which price is shown and which purchase path a
                // click takes, so the last rendered list is drawn again; before any products load,
                // nothing happens.
                if (selectedProducts.size() > 0){setupProducts(selectedProducts);}
            }
        });
        storeToggle.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                // Only uncheck events are acted on, and the list drawn is the one for whichever
                // button the group reports as checked at that moment; a period with no products
                // recolors the buttons but leaves the cards as they were.
                if (storeToggle.getCheckedButtonId() == R.id.weekly && !isChecked){
                    weeklyButton.setTextColor(getResources().getColor(R.color.store_selected_text));
                    monthlyButton.setTextColor(getResources().getColor(R.color.store_unselected_text));
                    yearlyButton.setTextColor(getResources().getColor(R.color.store_unselected_text));
                    if (weeklyProducts.size() > 0){setupProducts(weeklyProducts);}
                }
                else if (storeToggle.getCheckedButtonId() == R.id.monthly && !isChecked){
                    weeklyButton.setTextColor(getResources().getColor(R.color.store_unselected_text));
                    monthlyButton.setTextColor(getResources().getColor(R.color.store_selected_text));
                    yearlyButton.setTextColor(getResources().getColor(R.color.store_unselected_text));
                    if (monthlyProducts.size() > 0){setupProducts(monthlyProducts);}
                }
                else if (storeToggle.getCheckedButtonId() == R.id.yearly && !isChecked){
                    weeklyButton.setTextColor(getResources().getColor(R.color.store_unselected_text));
                    monthlyButton.setTextColor(getResources().getColor(R.color.store_unselected_text));
                    yearlyButton.setTextColor(getResources().getColor(R.color.store_selected_text));
                    if (yearlyProducts.size() > 0){setupProducts(yearlyProducts);}
                }
            }
        });
        return view;
    }

    /**
     * Renders one period onto the four fixed cards, matched by productId; ids outside the four
     * cases are skipped, and a card with no product in the list keeps its previous text and
     * listener.
     */
    public void setupProducts(ArrayList<Product> products){
        selectedProducts = products;
        for (int i = 0; i < products.size(); i++){
            Product p = products.get(i);
            // Each listener captures its own product and reads the switch state at click time, not
            // at render time.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Play billing is used when the switch is off and Play supplied details for
                    // this product, or whenever BackendService.version is 1; every other case goes
                    // through the backend order page.
                    if ((!paymentProviderSwitch.isChecked() && p.getSkuDetails() != null) || BackendService.version == 1){
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(p.getSkuDetails())
                                .build();
                        Dashboard.mBillingClient.launchBillingFlow(BackendService.currentActivity, billingFlowParams);
                    }
                    else {
                        // The order URL carries the user's id, login code and plan id as query
                        // parameters, built as CREATE_ORDER + "?id=" + id + "&code=" + code +
                        // "&planId=" + planId.
                        String url = Constants.CREATE_ORDER + "?id=" + BackendService.user.get_id() + "&code=" + BackendService.user.getLoginCode() + "&planId=" + p.getPlan().getPlanId();
                        // A coupon is appended only when the product is flagged as discounted and
                        // actually has a coupon value.
                        if (p.getDiscount() != null && p.getDiscount() && p.getCoupon() != null){
                            url += "&coupon=" + p.getCoupon();
                        }
                        // The current activity is finished after opening the browser, so the app
                        // leaves this screen.
                        BackendService.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        BackendService.currentActivity.finish();
                    }
                }
            };
            switch (p.getProductId()){
                case "unlimitedProfile":
                    // With the switch on, or when Play has not supplied a price, the button shows
                    // the backend plan's symbol followed by its price; otherwise it shows the Play
                    // formatted price string.
                    if (paymentProviderSwitch.isChecked() || p.getPrice() == null){
                        buyUnlimitedProfile.setText(p.getPlan().getSymbol() + p.getPlan().getPrice());
                    }
                    else{
                        buyUnlimitedProfile.setText(p.getPrice());
                    }
                    buyUnlimitedProfileDesc.setText(p.getDescription());
                    buyUnlimitedProfile.setOnClickListener(onClickListener);
                    break;
                case "hiddenMode":
                    if (paymentProviderSwitch.isChecked() || p.getPrice() == null){
                            buyHiddenMode.setText(p.getPlan().getSymbol() + p.getPlan().getPrice());
                    }
                    else{
                        buyHiddenMode.setText(p.getPrice());
                    }
                    buyHiddenModeDesc.setText(p.getDescription());
                    buyHiddenMode.setOnClickListener(onClickListener);
                    break;
                case "whoLooked":
                    if (paymentProviderSwitch.isChecked() || p.getPrice() == null){
                        buyWhoLooked.setText(p.getPlan().getSymbol() + p.getPlan().getPrice());
                    }
                    else{
                        buyWhoLooked.setText(p.getPrice());
                    }
                    buyWhoLooked.setOnClickListener(onClickListener);
                    buyWhoLookedDesc.setText(p.getDescription());
                    break;
                case "allInOne":
                    if (paymentProviderSwitch.isChecked() || p.getPrice() == null){
                        // A discounted all-in-one plan on backend pricing shows the plan price on
                        // the button, plus the discount warning and the real price struck through;
                        // with symbol "$", price 5 and real price 10 this shows "$5" and a
                        // crossed-out "$10".
                        if (p.getDiscount()){
                            buyAllInOne.setText(p.getPlan().getSymbol() + p.getPlan().getPrice());
                            discountWarning.setVisibility(View.VISIBLE);
                            realAllInOnePrice.setVisibility(View.VISIBLE);
                            realAllInOnePrice.setText(p.getPlan().getSymbol() + p.getPlan().getRealPrice());
                            realAllInOnePrice.setPaintFlags(realAllInOnePrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        }
                        else {
                            discountWarning.setVisibility(View.GONE);
                            realAllInOnePrice.setVisibility(View.GONE);
                            // Without a discount the real price is the one charged, so it goes on
                            // the button and the extra views are hidden.
                            buyAllInOne.setText(p.getPlan().getSymbol() + p.getPlan().getRealPrice());
                        }
                    }
                    else{
                        // Play prices carry no discount data here, so the discount views are
                        // hidden and the Play price is shown alone.
                        discountWarning.setVisibility(View.GONE);
                        realAllInOnePrice.setVisibility(View.GONE);
                        buyAllInOne.setText(p.getPrice());
                    }
                    buyAllInOne.setOnClickListener(onClickListener);
                    break;
            }
        }
    }

    /**
     * Loads the catalogue behind the loading indicator, which is dismissed on both error and
     * reply.
     */
    public void getProducts(){
        BackendService.showLoading();
        BackendService.getProducts(new BackendService.VolleyResponseListener() {
            @Override
            public void onError(String response) {
                BackendService.dismissLoading();
            }

            @Override
            public void onResponse(JSONObject response) {
                BackendService.dismissLoading();
                try {
                    // A missing "products" or period key throws before any list is filled, and the
                    // exception is only logged.
                    JSONArray weeklyArray = response.getJSONObject("products").getJSONArray("weekly");
                    JSONArray monthlyArray = response.getJSONObject("products").getJSONArray("monthly");
                    JSONArray yearlyArray = response.getJSONObject("products").getJSONArray("yearly");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    // Collects the in-app id of every product in all three periods, so that one
                    // Play query covers them all.
                    List<String> skuList = new ArrayList<> ();
                    for (int i = 0; i < weeklyArray.length(); i++){
                        Product product = BackendService.gson.fromJson(weeklyArray.getJSONObject(i).toString(),Product.class);
                        weeklyProducts.add(product);
                        skuList.add(product.getInAppId());
                    }
                    for (int i = 0; i < monthlyArray.length(); i++){
                        Product product = BackendService.gson.fromJson(monthlyArray.getJSONObject(i).toString(),Product.class);
                        monthlyProducts.add(product);
                        skuList.add(product.getInAppId());
                    }
                    for (int i = 0; i < yearlyArray.length(); i++){
                        Product product = BackendService.gson.fromJson(yearlyArray.getJSONObject(i).toString(),Product.class);
                        yearlyProducts.add(product);
                        skuList.add(product.getInAppId());
                    }
                    params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                    // Monthly is drawn first as the default period, with backend prices, before
                    // the Play reply arrives.
                    setupProducts(monthlyProducts);
                    // Turning the switch on selects backend pricing; if it was off, this also
                    // fires its listener, which redraws selectedProducts.
                    paymentProviderSwitch.setChecked(true);
                    Dashboard.mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                             List<SkuDetails> skuDetailsList) {
                                // Process the result.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size() > 0) {
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        String skuId = skuDetails.getSku();
                                        String price = skuDetails.getPrice();
                                        // A matching inAppId is looked for in all three lists, so
                                        // one id listed in several periods updates each of them.
                                        for (Product p : weeklyProducts){
                                            if (p.getInAppId().equals(skuId)){
                                                p.setSkuDetails(skuDetails);
                                                p.setPrice(price);
                                            }
                                        }
                                        for (Product p : monthlyProducts){
                                            if (p.getInAppId().equals(skuId)){
                                                p.setSkuDetails(skuDetails);
                                                p.setPrice(price);
                                            }
                                        }
                                        for (Product p : yearlyProducts){
                                            if (p.getInAppId().equals(skuId)){
                                                p.setSkuDetails(skuDetails);
                                                p.setPrice(price);
                                            }
                                        }
                                    }
                                    // Redraws the monthly list with Play details attached; while
                                    // the switch stays on, the buttons still show backend prices.
                                    setupProducts(monthlyProducts);
                                }
                            }
                        });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
