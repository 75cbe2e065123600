/*
 * Binds to the market app's billing service and runs purchases, inventory queries and consumes
 * through that one connection. startSetup must report success before launchPurchaseFlow,
 * queryInventoryAsync or consumeAsync will run, and checkSetupDone enforces this on the calling
 * thread. A purchase is a two-step exchange: launchPurchaseFlow stores one pending request code
 * and listener, and handleActivityResult matches the activity's answer against them. Queries and
 * consumes run on a new thread and hand their result to mHandler, which calls the listener on the
 * main looper. Purchase data is accepted only after verifyPurchase checks its RSA signature
 * against the key given to the constructor.
 */
package ir.melderel.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Runs in-app billing (API version 3) against the market's billing service. Call startSetup first;
 * every other operation throws IllegalStateException before setup has finished or after dispose.
 * The asynchronous operations work on a background thread and call their listeners on the main
 * thread. Purchases count only when their signature verifies against the public key.
 */
public class IabHelper {

    /**
     * Passed to every service call; setup fails unless isBillingSupported answers 0 for this
     * version.
     */
    private static final int API_VERSION = 3;
    /**
     * The only item type this class requests, so subscriptions are never queried, bought or built
     * into a Purchase here.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String MARKET_PACKAGE = "ir.mservices.market";
    /**
     * Together with MARKET_PACKAGE this forms the bind intent, so bindService can reach only a
     * service in that package that answers this action.
     */
    private static final String BIND_ACTION = "ir.mservices.market.InAppBillingService.BIND";

    // Keys of the market's Bundles and Intents
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * A non-empty value under this key means more owned purchases remain; queryPurchases passes it
     * back to fetch the next page.
     */
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    // Market response codes used here
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * handleActivityResult treats 7 like 0: an already-owned item still goes through verification
     * and is returned as a Purchase.
     */
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    // The helper's own failures, negative so that none reads as a market code
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    /**
     * The negative codes never overlap the market's codes, so a listener can tell a local failure
     * from a market answer by the sign.
     */
    private static final int IABHELPER_MISSING_DATA = -1005;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /**
     * The arguments are purchase first and then result, the reverse of
     * OnIabPurchaseFinishedListener.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The application context, so bindService and unbindService go through the same context no
     * matter which activity was passed in.
     */
    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Background threads post their listener calls here, so queries and consumes report on the
     * main thread whichever thread started them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Set on connect and cleared on disconnect or dispose; the async methods copy it into a final
     * local before their thread starts.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Becomes true only after isBillingSupported returned 0, and dispose resets it.
     */
    private boolean mSetupDone = false;
    private boolean mDisposed = false;

    // The purchase flow waiting for its activity result
    private int mRequestCode;
    /**
     * Only one purchase flow is pending at a time: a second launchPurchaseFlow replaces both
     * fields, so the first answer is then either refused for its request code or delivered to the
     * second listener.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Binds to the market's billing service and asks whether it supports this API version. The
     * listener gets 0, the market's code when it says no, or 3 when the service can't be bound.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Only disposal is checked here, so a failed setup can be retried with a new call.
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of.");
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // If dispose ran before the connection arrived, the listener is never called.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                try {
                    // For example, an answer of 0 marks setup done and reports success; an answer
                    // of 3 is passed to the listener as the result's response, and mSetupDone
                    // stays false.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response,
                                "Error checking for billing v3 support (response " + response + ")"));
                        return;
                    }
                    // Set before the listener runs, so the listener can start other operations at
                    // once.
                    mSetupDone = true;
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                }
            }
        };
        Intent intent = new Intent(BIND_ACTION).setPackage(MARKET_PACKAGE);
        // When no service matches the intent, bindService returns false and the listener runs
        // before startSetup returns; otherwise it runs later from onServiceConnected. The
        // connection is kept only when binding succeeded, so dispose unbinds only a bound
        // connection.
        if (mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = conn;
        } else {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Unbinds from the billing service. The helper can't be used afterwards. */
    public void dispose() {
        mSetupDone = false;
        // The service is unbound before the references are dropped; mDisposed then makes any later
        // onServiceConnected and every checked operation stop.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mDisposed = true;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    private void checkSetupDone(String operation) {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of.");
        // Disposal is checked first, so a disposed helper reports that state even though
        // mSetupDone is also false.
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    /**
     * Starts the market's buy screen for sku. Its answer must be passed to handleActivityResult
     * from the activity's onActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            // Bundle.getInt gives 0 for a missing key, so a reply without RESPONSE_CODE counts as
            // success here.
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item (response " + response + ")"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
            // Stored before the buy screen starts so that handleActivityResult can recognise its
            // answer.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The market's answer arrives in act's onActivityResult under requestCode; the empty
            // Intent and zero flags add nothing to the pending intent.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // The listener is cleared because the buy screen never started, so no answer will come
            // to match it.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Hands the buy screen's answer to the purchase flow's listener. Returns false when the answer
     * is for another request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The listener is cleared before any callback, so each purchase flow reports at most once,
        // and a repeated answer for the same code returns false.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        // A cancel is checked before the data, so a canceled answer reports 1 even when it carries
        // data.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE extra defaults to 0, so an answer with data but no code goes on
        // to verification.
        int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (response != BILLING_RESPONSE_RESULT_OK && response != BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item (response " + response + ")"), null);
            return true;
        }
        String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(INAPP_DATA_SIGNATURE);
        // An already-owned answer without purchase data reports 7 with no Purchase; with data it
        // falls through to the same checks as a new purchase.
        if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED && purchaseData == null) {
            listener.onIabPurchaseFinished(new IabResult(response, "Item already owned."), null);
            return true;
        }
        if (purchaseData == null || dataSignature == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_MISSING_DATA,
                    "IAB returned null purchaseData or dataSignature"), null);
            return true;
        }
        // The signature is checked on the raw string before any JSON parsing, so unverified data
        // is never parsed into a Purchase.
        if (!verifyPurchase(purchaseData, dataSignature)) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                    "Signature verification failed."), null);
            return true;
        }
        Purchase purchase;
        try {
            purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
        }
        // The response is 0 or 7 here; IabResult.isSuccess is true only for 0, so an already-owned
        // item arrives as a failure result with the purchase attached.
        listener.onIabPurchaseFinished(new IabResult(response,
                response == BILLING_RESPONSE_RESULT_OK ? "Success" : "Item already owned."), purchase);
        return true;
    }

    public void queryInventoryAsync(boolean querySkuDetails, boolean queryPurchases,
            QueryInventoryFinishedListener listener) {
        // With skus null the details query is skipped even when querySkuDetails is true.
        queryInventoryAsync(querySkuDetails, queryPurchases, null, listener);
    }

    /**
     * Asks for the owned purchases (queryPurchases) and for the details of skus (querySkuDetails).
     * A market code other than 0 becomes the result's response.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final boolean queryPurchases,
            final List<String> skus, final QueryInventoryFinishedListener listener) {
        // Runs on the caller's thread, so an unready helper throws to the caller rather than
        // reaching the listener.
        checkSetupDone("queryInventory");
        // Copied so that the thread keeps using this service even if the field is cleared while it
        // runs.
        final IInAppBillingService service = mService;
        final String packageName = mContext.getPackageName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    int response = BILLING_RESPONSE_RESULT_OK;
                    // Purchases are queried first, and details only if that returned 0. For
                    // example, if the second page of purchases answers 7, the result is 7, the
                    // details are skipped, and the first page's purchases stay in the inventory.
                    if (queryPurchases) response = queryPurchases(service, packageName, inventory);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails && skus != null)
                        response = querySkuDetails(service, packageName, skus, inventory);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Inventory refresh successful." : "Error refreshing inventory (response " + response + ")");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                // The listener gets the inventory on failure too, possibly partly filled.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    private int queryPurchases(IInAppBillingService service, String packageName, Inventory inventory)
            throws RemoteException, JSONException {
        // A null token asks for the first page.
        String continueToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continueToken);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            ArrayList<String> dataList = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            // Signatures are paired with data entries by index, so both lists must be present.
            if (dataList == null || signatureList == null) return IABHELPER_BAD_RESPONSE;
            for (int i = 0; i < dataList.size(); i++) {
                String purchaseData = dataList.get(i);
                String signature = signatureList.get(i);
                // A purchase that fails verification is left out without changing the response
                // code.
                if (verifyPurchase(purchaseData, signature))
                    inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
            }
            // At the last page the token is absent, getString returns null, and isEmpty stops the
            // loop.
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(IInAppBillingService service, String packageName, List<String> skus,
            Inventory inventory) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        // Copied into an ArrayList because putStringArrayList accepts only that type.
        query.putStringArrayList(ITEM_ID_LIST, new ArrayList<String>(skus));
        Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
        int response = details.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) return response;
        ArrayList<String> detailsList = details.getStringArrayList(DETAILS_LIST);
        if (detailsList == null) return IABHELPER_BAD_RESPONSE;
        // SkuDetails needs a productId; one entry without it throws JSONException and the caller
        // turns the whole query into -1002.
        for (String json : detailsList) inventory.addSkuDetails(new SkuDetails(json));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** Consumes the purchase; the listener gets the market's code. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        final IInAppBillingService service = mService;
        final String packageName = mContext.getPackageName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // The token is the purchase JSON's purchaseToken, or an empty string when that
                    // field is missing.
                    int response = service.consumePurchase(API_VERSION, packageName, purchase.getToken());
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " + purchase.getSku()
                            : "Error consuming sku " + purchase.getSku() + " (response " + response + ")");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /** True when signature is a SHA1withRSA signature of signedData by the public key. */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded and parsed on each call. A key that is not base64 or not an X.509
            // RSA key makes every verification return false, so no purchase is accepted.
            byte[] keyBytes = Base64.decode(mSignatureBase64, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the UTF-8 bytes of the exact JSON string, so the purchase data
            // must be kept unchanged; Purchase keeps it as mOriginalJson.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException e) {
            return false;
        } catch (IllegalArgumentException e) {
            // not base64
            return false;
        }
    }
}
