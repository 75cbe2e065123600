package ir.melderel.util;

import org.json.JSONException;
import org.json.JSONObject;

/** One product's details, as one DETAILS_LIST entry of the market's getSkuDetails. */
public class SkuDetails {

    private final String mSku;
    private final String mJson;

    public SkuDetails(String json) throws JSONException {
        mJson = json;
        mSku = new JSONObject(json).getString("productId");
    }

    public String getSku() {
        return mSku;
    }

    /** The text as the market sent it. */
    public String getJson() {
        return mJson;
    }
}
