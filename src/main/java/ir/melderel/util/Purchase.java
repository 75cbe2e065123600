package ir.melderel.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase: the market's purchase data, its signature and the item type. */
public class Purchase {

    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mToken;

    public Purchase(String itemType, String originalJson, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = originalJson;
        mSignature = signature;
        JSONObject o = new JSONObject(originalJson);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    /**
     * The three values that a game hands back to ConsumePurchase(itemType, originalJson,
     * signature), as a JSON object.
     */
    public String getString() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("itemType", mItemType);
        o.put("originalJson", mOriginalJson);
        o.put("signature", mSignature);
        return o.toString();
    }
}
