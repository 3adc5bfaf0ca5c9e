/*
 * Shows the setup list of remote connectors and limits how many can be added, with in-app
 * purchases raising the limit. onResume rebuilds the list from HomeGenieManager's connectors,
 * leaving out the local one, and wires the adapter's delete, enable, disable and edit callbacks.
 * It then connects the billing client and recomputes the limit from the products the user owns.
 * setActive, called by the hosting activity, binds the shared floating button menu: add and
 * discovery compare the list count with the limit and open either the activity's dialogs or a
 * billing sheet, while backup and restore save the configuration or read one back through the
 * document picker and onActivityResult. The limit and the list of products still on offer are
 * written by the asynchronous billing callback and read later by the menu handler.
 */
package com.lorbefen.homegenieplus.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.connectors.LocalServiceConnector;
import com.lorbefen.homegenie.core.connectors.api.ServiceConnector;
import com.lorbefen.homegenie.core.data.SerializableSettings;
import com.lorbefen.homegenie.core.utility.StorageHelper;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.SetupConnectionsActivity;
import com.lorbefen.homegenieplus.adapters.SetupConnectorsAdapter;
import com.lorbefen.homegenieplus.utility.SharedActionButtonHelper;
import com.lorbefen.homegenieplus.utility.Util;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;

public class SetupConnectorsFragment extends Fragment {

    /**
     * Product ids of the in-app items; the purchase query matches each purchase's first product
     * against these to raise the limit and to drop owned items from the offer list.
     */
    public static final String CONNECTIONS_LIMIT_5 = "connections_limit_5";
    public static final String CONNECTIONS_LIMIT_10 = "connections_limit_10";
    public static final String CONNECTIONS_LIMIT_NONE = "connections_limit_none";
    /**
     * Connections allowed with no purchase, and the value the limit is reset to before every
     * purchase query.
     */
    public static int MAX_FREE_CONNECTIONS = 3;
    /**
     * Current limit, static so it outlives this instance and is shared by all of them. Owning
     * connections_limit_5 and connections_limit_10 gives max(3, 5, 10) = 10, and
     * connections_limit_none gives Integer.MAX_VALUE. The add and discovery actions allow a new
     * connection only while the list count is below it.
     */
    public static int CONNECTIONS_MAX_LIMIT = MAX_FREE_CONNECTIONS;
    private View rootView;
    private ListView serviceList;
    private BillingClient billingClient;
    /**
     * Product ids still offered in the billing sheet: all three are added back before each query,
     * and each product found in a purchase with a known state is then removed. The list is passed
     * to BillingBottomSheetDialogFragment.setData when the limit is reached.
     */
    List<String> availablePurchases = new ArrayList<>();
    private PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, list) -> {
        System.out.println("debug");
    };

    /**
     * Puts the add icon in the accent colour on the shared button.
     */
    private void animateFab()
    {
        SharedActionButtonHelper fab = getSetupActivity().getSharedActionButton();
        fab.changeSkin(R.drawable.ic_add_white_36dp, R.attr.colorAccent);
    }

    /**
     * Builds a new billing client on every call, which means every onResume, and starts its
     * connection. Purchases are queried only after setup reports OK; any other response code is
     * shown in a snackbar.
     */
    private void queryBillingProducts() {
        billingClient = BillingClient.newBuilder(getSetupActivity())
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();
                    // The limit and the offer list are reset before the query so that products no
                    // longer owned stop counting. Until the asynchronous result arrives, the limit
                    // reads as the free value.
                    CONNECTIONS_MAX_LIMIT = MAX_FREE_CONNECTIONS;
                    availablePurchases.clear();
                    availablePurchases.add(CONNECTIONS_LIMIT_5);
                    availablePurchases.add(CONNECTIONS_LIMIT_10);
                    availablePurchases.add(CONNECTIONS_LIMIT_NONE);
                    // Goes through the static accessor, which returns the same client built above.
                    getBillingClient(SetupConnectorsFragment.this).queryPurchasesAsync(queryPurchasesParams,
                    (billingResult1, list) -> {
                        for (Purchase purchase : list) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                // Only the first product of each purchase is checked. Math.max
                                // keeps the highest tier seen, whatever order the purchases arrive
                                // in.
                                if (purchase.getProducts().get(0).equals(CONNECTIONS_LIMIT_5)) {
                                    CONNECTIONS_MAX_LIMIT = Math.max(CONNECTIONS_MAX_LIMIT, 5);
                                } else if (purchase.getProducts().get(0).equals(CONNECTIONS_LIMIT_10)) {
                                    CONNECTIONS_MAX_LIMIT = Math.max(CONNECTIONS_MAX_LIMIT, 10);
                                } else if (purchase.getProducts().get(0).equals(CONNECTIONS_LIMIT_NONE)) {
                                    CONNECTIONS_MAX_LIMIT = Integer.MAX_VALUE;
                                }
                            }
                            // Any product with a known state, pending ones included, leaves the
                            // offer list, while only PURCHASED ones raise the limit.
                            if(purchase.getPurchaseState() != Purchase.PurchaseState.UNSPECIFIED_STATE)
                                availablePurchases.remove(purchase.getProducts().get(0));
                        }
                    });
                } else {
                    Util.showSnackBar(getSetupActivity().getSharedActionButton().getFloatingButton(), String.format(getString(R.string.bottom_billing_sheet_google_error), billingResult.getResponseCode()), Snackbar.LENGTH_SHORT);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Returns the given fragment's billing client, which is null until queryBillingProducts has
     * run.
     */
    public static BillingClient getBillingClient(SetupConnectorsFragment setupConnectorsFragment) {
        return setupConnectorsFragment.billingClient;
    }

    /**
     * Wraps every registered connector except LocalServiceConnector instances as adapter items.
     * The size of this list is what serviceList.getCount compares with the limit.
     */
    public ArrayList<SetupConnectorsAdapter.ConnectionItem> getConnectors()
    {
        ArrayList<SetupConnectorsAdapter.ConnectionItem> listItems = new ArrayList<>();
        for (ServiceConnector connector : HomeGenieManager.getInstance().getConnectors().values()) {
            if (!(connector instanceof LocalServiceConnector)) {
                listItems.add(new SetupConnectorsAdapter.ConnectionItem(connector));
            }
        }
        return listItems;
    }

    public SetupConnectionsActivity getSetupActivity() {
        return (SetupConnectionsActivity) getActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only a RESULT_OK coming back from the restore picker, which was started with
        // request code 100; every other result goes to the superclass.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (data.getData() != null)
                {
                    Uri uri = data.getData();
                    // Both streams close when the block ends. Any exception while opening,
                    // deserialising, casting or loading is caught and shown as the restore error
                    // snackbar.
                    try (InputStream inputStream = getSetupActivity().getContentResolver().openInputStream(uri);
                         ObjectInputStream objStream = new ObjectInputStream(inputStream) {
                             // A backup holds only the app's data classes, strings, numbers, dates, lists and maps
                             @Override
                             protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                                 // Only classes in the core data and scheduler packages and the
                                 // listed java.lang and java.util types are resolved. Any other
                                 // class in the stream throws InvalidClassException, which ends in
                                 // the error snackbar.
                                 if (!desc.getName().matches("com\\.lorbefen\\.homegenie\\.core\\.(data|scheduler)\\.[\\w$]+|java\\.lang\\.(String|Boolean|Number|Integer|Long|Float|Double|Enum)|java\\.util\\.(ArrayList|HashMap|Date)"))
                                     throw new InvalidClassException(desc.getName(), "not part of a backup");
                                 return super.resolveClass(desc);
                             }
                         }) {
                        // The root object must be a SerializableSettings; anything else makes the
                        // cast throw, and the restore is reported as failed.
                        SerializableSettings settings = (SerializableSettings) objStream.readObject();
                        HomeGenieManager.getInstance().loadConfiguration(getSetupActivity().getApplicationContext(), settings);
                    } catch (Exception e) {
                        Snackbar.make(rootView, R.string.setup_configuration_backup_restore_error_message, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is inflated only once and returned again on later calls, so serviceList keeps
        // referring to the same ListView.
        if(rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_setup_connectors, container, false);

            serviceList = rootView.findViewById(R.id.connectors_list);

        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        HomeGenieManager.discovery(false);

        // connectors list
        ArrayList<SetupConnectorsAdapter.ConnectionItem> listItems = this.getConnectors();
        // A new adapter is built on every resume, so the list picks up connectors that were added
        // or changed while the fragment was away.
        final SetupConnectorsAdapter servicesAdapter = new SetupConnectorsAdapter(rootView.getContext(), R.layout.row_connectors_connection_item, listItems);

        serviceList.setAdapter(servicesAdapter);

        servicesAdapter.setConnectionSelectCallback(new SetupConnectorsAdapter.ConnectionItemActionCallback() {
            @Override
            public void onConnectionDelete(final SetupConnectorsAdapter.ConnectionItem item) {

                // Removal happens only after the user confirms. The adapter's items are then
                // rebuilt from getConnectors rather than edited in place, so the list always
                // matches the manager.
                Util.showConfirmRequester(getSetupActivity(), getString(R.string.connectors_popup_delete_connection), getString(R.string.connectors_popup_delete_will_remove_modules_too), new Util.ConfirmRequesterListener() {
                    @Override
                    public void onRequesterConfirm() {
                        HomeGenieManager.getInstance().removeConnector(item.getConnector());
                        servicesAdapter.setItems(getConnectors());
                        getSetupActivity().checkConnectors();
                    }

                    @Override
                    public void onRequesterCancel() {

                    }
                });
            }

            @Override
            public void onConnectionDisable(final SetupConnectorsAdapter.ConnectionItem item) {
                // Enabling and disabling change the connector object in place and invalidate the
                // adapter so the rows redraw. Only enabling also calls checkConnectors.
                item.getConnector().setEnabled(false);
                servicesAdapter.notifyDataSetInvalidated();
            }

            @Override
            public void onConnectionEdit(final SetupConnectorsAdapter.ConnectionItem item) {
                getSetupActivity().editConnection(item.getConnector());
            }

            @Override
            public void onConnectionEnable(final SetupConnectorsAdapter.ConnectionItem item) {
                item.getConnector().setEnabled(true);
                servicesAdapter.notifyDataSetInvalidated();
                getSetupActivity().checkConnectors();
            }
        });


        // Runs on each resume once the list is in place. The billing query that follows recomputes
        // the limit every time the fragment is shown.
        getSetupActivity().checkConnectors();

        queryBillingProducts();
    }

    /**
     * Does nothing while the fragment is detached, because getActivity, and so getSetupActivity,
     * then returns null.
     */
    public void setActive() {

        SetupConnectionsActivity setupActivity = getSetupActivity();

        if(setupActivity != null) {

            final SharedActionButtonHelper fab = getSetupActivity().getSharedActionButton();
            fab.showFloatingButton();
            fab.setUpWithMenu(setupActivity.findViewById(R.id.fab_menu_connectors_overlay));
            fab.setOnMenuItemSelected((view, integer) ->
            {
                // Both messages are formatted with the limit as it stands when the menu item is
                // picked, so they show the latest billing result.
                String reachMaxLabel = String.format(getString(R.string.bottom_billing_sheet_connections_max_reached), CONNECTIONS_MAX_LIMIT);
                String tooltipText = String.format(getString(R.string.bottom_billing_sheet_connections_max_tooltip), CONNECTIONS_MAX_LIMIT);
                switch (view.getId()) {
                    case R.id.action_add:
                        // Add and discovery use the same check. With the free limit of 3 and three
                        // connectors listed, 3 < 3 fails, and the billing sheet opens with the
                        // current client and the unowned products.
                        if (serviceList.getCount() < CONNECTIONS_MAX_LIMIT) {
                            setupActivity.showConnectorsPopup();
                        } else {
                            Util.showSnackBar(fab.getFloatingButton(), tooltipText, Snackbar.LENGTH_SHORT);
                            BillingBottomSheetDialogFragment bottomSheetDialogFragment = new BillingBottomSheetDialogFragment();
                            bottomSheetDialogFragment.setData(reachMaxLabel, billingClient, availablePurchases);
                            bottomSheetDialogFragment.show(setupActivity.getSupportFragmentManager(), "billing_dialog");
                        }
                        break;
                    case R.id.action_discovery:
                        if (serviceList.getCount() < CONNECTIONS_MAX_LIMIT) {
                            setupActivity.showDiscovery();
                        } else {
                            Util.showSnackBar(fab.getFloatingButton(), tooltipText, Snackbar.LENGTH_SHORT);
                            BillingBottomSheetDialogFragment bottomSheetDialogFragment = new BillingBottomSheetDialogFragment();
                            bottomSheetDialogFragment.setData(reachMaxLabel, billingClient, availablePurchases);
                            bottomSheetDialogFragment.show(setupActivity.getSupportFragmentManager(), "billing_dialog");
                        }
                        break;
                    // A successful backup shows a snackbar; a false result shows nothing.
                    case R.id.action_backup:
                        if (StorageHelper.backupConfiguration(setupActivity.getApplicationContext()))
                            Snackbar.make(rootView, R.string.setup_configuration_backup_create_succeed_message, Snackbar.LENGTH_LONG).show();
                        break;
                    case R.id.action_restore:
                        // Opens the system document picker. The chosen file comes back to
                        // onActivityResult under request code 100.
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("application/homegenie|application/*");
                        startActivityForResult(intent, 100);
                        break;
                }
            });
            // The main button toggles the action menu open or closed.
            fab.setOnClickListener(view -> {
                if(!fab.isPopupMenuOpen())
                    fab.openFabMenu();
                else
                    fab.closeFabMenu();
            });

            // animate fab on
            animateFab();

        }
    }
}
