/*
 * Shows a bottom sheet that lists in-app products and starts a purchase when one is tapped. The
 * caller passes a description, a BillingClient and product IDs through setData, and each onResume
 * calls init, which asks the billing client for product details asynchronously. On success each
 * result becomes a ProductInfo added to the list that ProductsAdapter renders, and the adapter is
 * refreshed on the UI thread. On failure the sheet closes and a snackbar shows the response code.
 * Tapping a row passes that product's details to processPayment, which launches the billing flow
 * before the sheet is dismissed.
 */
package com.lorbefen.homegenieplus.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.utility.Util;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class BillingBottomSheetDialogFragment extends BottomSheetDialogFragment {

    /**
     * One list row, holding the display strings and the ProductDetails that processPayment needs.
     */
    public class ProductInfo
    {
        public String id;
        private String name;
        private String description;
        private String price;
        public ProductDetails productDetails;

        public ProductInfo(String id, String name, String description, String price) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.price = price;
        }

        public String getDescription() {
            return description;
        }

        public String getName() {
            return name;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }
    }

    /**
     * All three are null until setData runs, and init reads purchaseList and billingClient
     * directly.
     */
    private String description;
    private List<String> purchaseList;
    private BillingClient billingClient;

    private ListView productsListView;
    private ProductsAdapter adapter;
    private ArrayList<ProductInfo> productInfoList;


    /**
     * The list is created here and never replaced, so the adapter and the billing callback always
     * work on the same instance.
     */
    public BillingBottomSheetDialogFragment() {
        super();
        productInfoList = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_purchase_billing_dialog, container, false);
        productsListView = (ListView) view.findViewById(R.id.productsList);
        // The adapter is given productInfoList itself, so rows added later by init appear after
        // notifyDataSetChanged.
        adapter = new ProductsAdapter(productInfoList, getContext());
        productsListView.setAdapter(adapter);
        productsListView.setOnItemClickListener(( view1,  view2,  i,  l) -> {
            // The position indexes the same list the adapter shows, so the tapped row's details
            // are used, and the sheet closes after the flow is launched.
            processPayment(productInfoList.get(i).productDetails);
            dismissAllowingStateLoss();
        });
        TextView infoTextView = view.findViewById(R.id.infotext);
        infoTextView.setText(this.description);

        return view;
    }

    @Override
    public int getTheme() {
        return R.style.CustomBottomSheetDialog;
    }

    private void init() {
        // Get all products items
        if (productInfoList.size() == 0 && purchaseList.size() > 0) {
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (String id : purchaseList) {
                productList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(id)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build());
            }
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();
            // The callback may run off the UI thread, which is why the refresh below is posted.
            billingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    (billingResult, productDetailsList) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (ProductDetails pd : productDetailsList) {
                                // Products are queried as INAPP, so the price comes from the
                                // one-time purchase offer.
                                ProductInfo pi = new ProductInfo(pd.getProductId(), pd.getName(), pd.getDescription(), pd.getOneTimePurchaseOfferDetails().getFormattedPrice());
                                pi.productDetails = pd;
                                productInfoList.add(pi);
                            }
                            // the adapter must be notified on the UI thread
                            productsListView.post(() -> {
                                adapter.notifyDataSetChanged();
                            });
                        } else {
                            // The sheet closes first, and the snackbar goes to the activity's FAB
                            // container with the billing response code.
                            dismissAllowingStateLoss();
                            Util.showSnackBar(
                                    getActivity().findViewById(R.id.bottom_fab_container),
                                    String.format(getString(R.string.bottom_billing_sheet_google_error), billingResult.getResponseCode()),
                                    Snackbar.LENGTH_LONG);
                        }
                    }
            );
        }
        else {
            // This is reached when the list is already filled or purchaseList is empty; it closes
            // the sheet and reports code -1.
            dismissAllowingStateLoss();
            View fab = getActivity().findViewById(R.id.bottom_fab_container);
            // The snackbar is shown only if the activity has the FAB container.
            if (fab != null) {
                Util.showSnackBar(
                        fab,
                        String.format(getString(R.string.bottom_billing_sheet_google_error), -1),
                        Snackbar.LENGTH_LONG
                );
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // init runs on every resume, so setData must have been called before the sheet is shown.
        init();
    }

    /**
     * A null product does nothing; otherwise it builds a one-product flow and launches it on the
     * hosting activity.
     */
    public void processPayment(ProductDetails productToPurchase) {
        if (productToPurchase != null) {
            ImmutableList productDetailsParamsList =
                    ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productToPurchase)
                                    .build()
                    );

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            // Launch the billing flow
            FragmentActivity activity = getActivity();
            billingClient.launchBillingFlow(activity, billingFlowParams);

        }
    }

    /**
     * Must be called before the fragment resumes, since init dereferences billingClient and
     * purchaseList.
     */
    public void setData(String description, BillingClient billingClient, List<String> purchaseList) {
        this.description = description;
        this.billingClient = billingClient;
        this.purchaseList = purchaseList;
    }

    /**
     * Renders each ProductInfo with name, description and price.
     */
    public class ProductsAdapter extends ArrayAdapter<ProductInfo> implements View.OnClickListener
    {
        private ArrayList<ProductInfo> dataSet;

        public class ViewHolder {
            TextView nameView;
            TextView descriptionView;
            TextView priceView;
        }

        /**
         * The base ArrayAdapter is given the fragment's list, so both see the same items.
         */
        public ProductsAdapter(ArrayList<ProductInfo> data, Context context) {
            super(context, R.layout.row_product_details_item, data);
            this.dataSet = data;
        }

        @Override
        public void onClick(View v) {
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            ProductInfo p = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            ViewHolder viewHolder; // view lookup cache stored in tag
            final View result;
            // A new row is inflated only when no recycled view is offered; its TextViews are
            // stored in a ViewHolder tag so reused rows skip the lookups.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.row_product_details_item, parent, false);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
                viewHolder.descriptionView = (TextView) convertView.findViewById(R.id.description);
                viewHolder.priceView = (TextView) convertView.findViewById(R.id.price);
                result=convertView;
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                result=convertView;
            }

            // Text is set on both new and recycled rows, so a reused row never shows the previous
            // product's text.
            viewHolder.nameView.setText(p.getName());
            viewHolder.descriptionView.setText(p.getDescription());
            viewHolder.priceView.setText(p.getPrice());

            // Return the completed view to render on screen
            return result;
        }
    }

}
