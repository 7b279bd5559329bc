package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play Store's in-app billing service, which can't be had here. It is not the
 * real service: it answers only the calls that the billing client (4.0.0) makes on the donate
 * path, at billing API version 3. It holds no products of its own; whoever installs it hands it
 * a catalogue of product ids and their prices. It answers unpaid: a buy request never completes a
 * purchase, so the client reports that the user cancelled.
 */
public class InAppBillingServiceStandIn extends Binder {
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    private static final String PACKAGE = "com.android.vending";
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;

    private final Map<String, String> pricesById;
    /** The product ids of the buy requests, in order. */
    public final List<String> buyRequests = new ArrayList<>();
    /** The purchase tokens consumed, in order. */
    public final List<String> consumedTokens = new ArrayList<>();

    public InAppBillingServiceStandIn(Map<String, String> pricesById) {
        this.pricesById = pricesById;
    }

    /** Makes this the billing service that the client finds and binds in this Robolectric run. */
    public void install(Application application) {
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = PACKAGE;
        resolveInfo.serviceInfo.name = PACKAGE + ".billing.InAppBillingService";
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(PACKAGE);
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(bind, resolveInfo);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(PACKAGE, resolveInfo.serviceInfo.name), this);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < 1 || code > 5 || code == 4) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        int apiVersion = data.readInt();
        data.readString(); // the caller's package name
        reply.writeNoException();
        switch (code) {
            case 1: // isBillingSupported(apiVersion, packageName, type)
                // Only version 3 with type "inapp" answers OK here; subscriptions and other
                // versions answer BILLING_UNAVAILABLE, whereas the Play Store's service also
                // supports subscriptions.
                reply.writeInt(apiVersion == 3 && "inapp".equals(data.readString()) ? OK : BILLING_UNAVAILABLE);
                return true;
            case 2: // getSkuDetails(apiVersion, packageName, type, {ITEM_ID_LIST})
                String type = data.readString();
                Bundle request = data.readInt() == 0 ? new Bundle() : Bundle.CREATOR.createFromParcel(data);
                ArrayList<String> details = new ArrayList<>();
                for (String id : request.getStringArrayList("ITEM_ID_LIST")) {
                    if (pricesById.containsKey(id)) {
                        details.add(skuDetails(id, type));
                    }
                }
                Bundle found = response(OK);
                found.putStringArrayList("DETAILS_LIST", details);
                writeBundle(reply, found);
                return true;
            case 3: // getBuyIntent(apiVersion, packageName, sku, type, developerPayload)
                buyRequests.add(data.readString());
                writeBundle(reply, response(USER_CANCELED));
                return true;
            // Any token is recorded and answered OK without a check that it was ever bought,
            // unlike the Play Store's service, which rejects tokens for items not owned.
            default: // 5: consumePurchase(apiVersion, packageName, purchaseToken)
                consumedTokens.add(data.readString());
                reply.writeInt(OK);
                return true;
        }
    }

    private String skuDetails(String id, String type) {
        try {
            return new JSONObject().put("productId", id).put("type", type)
                    .put("price", pricesById.get(id)).put("title", id).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Bundle response(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        return bundle;
    }

    private static void writeBundle(Parcel reply, Bundle bundle) {
        reply.writeInt(1);
        bundle.writeToParcel(reply, 0);
    }
}
