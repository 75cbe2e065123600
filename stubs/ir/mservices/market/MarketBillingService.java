// Stand-in for the app market ir.mservices.market, whose billing service can't be had here. It keeps
// a catalogue that its caller fills, the purchases owned and an RSA key pair made when it is
// created, and answers the billing protocol (API version 3) and the market's buy screen from that
// state. Only for the example and the tests; the jar leaves it out.
package ir.mservices.market;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingService extends IInAppBillingService.Stub {

    private static final String BUY_ACTION = "ir.mservices.market.BUY";
    private static final String EXTRA_SKU = "sku";
    private static final String EXTRA_PAYLOAD = "developerPayload";
    private static final String EXTRA_PACKAGE = "packageName";

    private final Context mContext;
    private final KeyPair mKeys;
    /** sku to its DETAILS_LIST entry */
    private final Map<String, String> mCatalogue = new HashMap<String, String>();
    /** sku to {purchase data, signature, purchase token} */
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
    private boolean mSignedIn = true;
    private boolean mBuyerPays = false;
    private int mOrders = 0;

    public MarketBillingService(Context context) throws GeneralSecurityException {
        mContext = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        mKeys = generator.generateKeyPair();
    }

    /** The base64 X.509 form of the public key, what a game passes to SetPublicKey. */
    public String getPublicKey() {
        return Base64.encodeToString(mKeys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    public synchronized void addProduct(String sku, String title, String price, String description)
            throws JSONException {
        mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
                .put("title", title).put("description", description).toString());
    }

    /** For a test only: while signed out, getPurchases answers 6. */
    public synchronized void setSignedIn(boolean signedIn) {
        mSignedIn = signedIn;
    }

    /** For a test only: the buyer pays on the buy screen. Otherwise no purchase is ever paid. */
    public synchronized void setBuyerPays(boolean buyerPays) {
        mBuyerPays = buyerPays;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mCatalogue.containsKey(sku)) details.add(mCatalogue.get(sku));
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle result = new Bundle();
        if (!mCatalogue.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", 4);
            return result;
        }
        Intent buyScreen = new Intent(BUY_ACTION).setPackage("ir.mservices.market")
                .putExtra(EXTRA_SKU, sku).putExtra(EXTRA_PAYLOAD, developerPayload).putExtra(EXTRA_PACKAGE, packageName);
        result.putInt("RESPONSE_CODE", 0);
        result.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(mContext, ++mOrders, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        if (!mSignedIn) {
            result.putInt("RESPONSE_CODE", 6);
            return result;
        }
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
            items.add(owned.getKey());
            data.add(owned.getValue()[0]);
            signatures.add(owned.getValue()[1]);
        }
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Iterator<String[]> it = mOwned.values().iterator(); it.hasNext(); ) {
            if (it.next()[2].equals(purchaseToken)) {
                it.remove();
                return 0;
            }
        }
        return 8;
    }

    /**
     * What the buy screen started from a BUY_INTENT returns when it closes: the owned purchase with
     * 7, a new signed purchase with 0 when the buyer pays, else a cancel with 1.
     */
    public synchronized Instrumentation.ActivityResult answerBuyScreen(Intent buyScreen)
            throws JSONException, GeneralSecurityException {
        String sku = buyScreen.getStringExtra(EXTRA_SKU);
        Intent answer = new Intent();
        String[] owned = mOwned.get(sku);
        if (owned != null) {
            answer.putExtra("RESPONSE_CODE", 7).putExtra("INAPP_PURCHASE_DATA", owned[0])
                    .putExtra("INAPP_DATA_SIGNATURE", owned[1]);
            return new Instrumentation.ActivityResult(Activity.RESULT_OK, answer);
        }
        if (!mBuyerPays) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, answer.putExtra("RESPONSE_CODE", 1));
        }
        String token = UUID.randomUUID().toString();
        String data = new JSONObject().put("orderId", "MLD." + (++mOrders))
                .put("packageName", buyScreen.getStringExtra(EXTRA_PACKAGE)).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", buyScreen.getStringExtra(EXTRA_PAYLOAD)).put("purchaseToken", token)
                .toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(mKeys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        mOwned.put(sku, new String[] {data, signature, token});
        answer.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, answer);
    }
}
