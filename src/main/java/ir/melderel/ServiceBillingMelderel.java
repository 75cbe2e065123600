/*
 * Routes billing requests from Unity scripts through one shared IabHelper and reports every
 * outcome back by UnitySendMessage. Unity must first call SetPublicKey and, optionally,
 * SetCallbackGameObject. It must then call StartIabService, which checks the key and the store
 * package, builds mHelper and reports setup through JNI_InitializeResult. Purchase,
 * ConsumePurchase, CheckInventory and GetProductsDetails each pack their arguments into intent
 * extras and launch IabActivity. That activity reads the operation in onCreate, calls the
 * singleton's mHelper and sends the listener's outcome to the game object. The static
 * GameObjectName, PUBLIC_KEY and the singleton's mHelper are the state shared between Unity calls
 * and activity instances.
 */
package ir.melderel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import ir.melderel.util.IabHelper;
import ir.melderel.util.IabResult;
import ir.melderel.util.Inventory;
import ir.melderel.util.Purchase;
import ir.melderel.util.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton bridge between Unity and Melderel billing. Each public request starts an IabActivity that
 * runs one operation from its intent extras. Results come back through UnitySendMessage to
 * GameObjectName as JSON from returnResult, where errorCode 0 means success.
 */
public class ServiceBillingMelderel {

    /**
     * Package name probed by IsPackageInstalled; when it is absent, StartIabService reports
     * ERROR_MELDEREL_NOT_INSTALLED and no helper is created.
     */
    private static final String MARKET_APP_PACKAGE = "ir.mservices.market";

    /**
     * Operation codes stored under _OPERATION_TYPE; 0 is deliberately unused, because a missing
     * extra reads back as 0 and falls to the default branch, which just closes the activity.
     */
    private static final int PURCHASE = 1;
    private static final int CHECK_INVENTORY = 2;
    private static final int CONSUME_PURCHASE = 3;
    private static final int PRODUCT_DETAILS = 4;

    /**
     * Extra keys written by the public request methods and read back in IabActivity.onCreate, so
     * both sides must use the same constant; _SKU carries a single string for purchase and
     * inventory but a string array for product details.
     */
    private static final String _ITEM_TYPE = "ID#itemType";
    private static final String _ORIGINAL_JSON = "ID#originalJson";
    private static final String _SIGNATURE = "ID#signature";
    private static final String _OPERATION_TYPE = "ID#operationType";
    private static final String _SKU = "ID#sku";
    private static final String _PAYLOAD = "ID#payload";
    private static final String _CONSUMABLE = "ID#consumable";



    private static final String TAG = "MelderelIabService";

    /**
     * Method names looked up on the GameObjectName object by UnitySendMessage; renaming one here
     * means the receiving script never gets that result.
     */
    private static final String INITIALIZE_RESULT_FUNCTION = "JNI_InitializeResult";
    private static final String PURCHASE_RESULT_FUNCTION = "JNI_PurchaseResult";
    private static final String INVENTORY_RESULT_FUNCTION = "JNI_InventoryResult";
    private static final String CONSUME_RESULT_FUNCTION = "JNI_ConsumeResult";
    private static final String DETAILS_RESULT_FUNCTION = "JNI_ProductsDetailsResult";

    // Error codes reported to the Unity side
    private static final int ERROR_WRONG_SETTINGS = 1;
    /**
     * Sent as errorCode inside the returnResult JSON; ERROR_WRONG_PRODUCT_ID is only produced by
     * the details listener when a requested SKU has no details.
     */
    private static final int ERROR_MELDEREL_NOT_INSTALLED = 2;
    private static final int ERROR_SERVICE_NOT_INITIALIZED = 3;
    private static final int ERROR_INTERNAL = 4;
    private static final int ERROR_OPERATION_CANCELLED = 5;
    private static final int ERROR_CONSUME_PURCHASE = 6;
    private static final int ERROR_NOT_LOGGED_IN = 7;
    private static final int ERROR_HAS_NOT_PRODUCT_IN_INVENTORY = 8;
    private static final int ERROR_WRONG_PRODUCT_ID = 13;

    // request code for the purchase flow
    private static final int RC_REQUEST = 10001;

    // The helper object
    private IabHelper mHelper;

    /**
     * Static and null until SetPublicKey runs; while null, StartIabService stops with
     * ERROR_WRONG_SETTINGS before touching the package manager.
     */
    private static String PUBLIC_KEY = null;

    /**
     * Short-lived activity started once per request; the listeners below are its instance fields,
     * so they read the SKU and flags of the request that launched this activity.
     */
    public static class IabActivity extends Activity {

        /**
         * Filled from extras in onCreate; only the fields of the current operation are set, the
         * rest stay at their defaults.
         */
        private String mSku;
        private String mPayload;
        private List<String> mProducts = new ArrayList<String>();
        private String mItemType;
        private String mOriginalJson;
        private String mSignature;
        /**
         * When true, a successful purchase is chained into consumeAsync and its result goes to
         * CONSUME_RESULT_FUNCTION instead of PURCHASE_RESULT_FUNCTION.
         */
        private boolean consume = false;


        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Intent intent = getIntent();
            // Defaults to 0 when the extra is missing, which matches no case.
            int operationType = intent.getIntExtra(_OPERATION_TYPE, 0);

            switch (operationType) {
                case PURCHASE:
                    mSku = intent.getStringExtra(_SKU);
                    mPayload = intent.getStringExtra(_PAYLOAD);
                    consume = intent.getBooleanExtra(_CONSUMABLE, false);
                    Purchase();
                    break;

                case CHECK_INVENTORY:
                    mSku = intent.getStringExtra(_SKU);
                    CheckInventory();
                    break;

                case CONSUME_PURCHASE:
                    mItemType = intent.getStringExtra(_ITEM_TYPE);
                    mOriginalJson = intent.getStringExtra(_ORIGINAL_JSON);
                    mSignature = intent.getStringExtra(_SIGNATURE);
                    ConsumePurchase();
                    break;

                case PRODUCT_DETAILS:
                    // The array built by split in the public GetProductsDetails; Arrays.asList
                    // wraps it as a fixed-size list in the same order.
                    String[] skus = intent.getStringArrayExtra(_SKU);
                    mProducts = Arrays.asList(skus);
                    GetProductsDetails();
                    break;

                default:
                    finish();
                    break;              
            }      
        }

        /**
         * Responses 0 and 7 go through the same SKU check and deliver-or-consume steps, 7 adding a
         * null check first; 1 and every other response are both reported as
         * ERROR_OPERATION_CANCELLED, differing only in the message.
         */
        private IabHelper.OnIabPurchaseFinishedListener iabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result,
                    Purchase purchase)
            {
                log("IabPurchase finished: " + result + ", purchase: " + purchase);
                if (result.getResponse() == 0) {
                    log("purchase ok");

                    // make sure the purchased product is valid
                    if (!purchase.getSku().equals(mSku)) {
                        String msg = "purchase wrong product!!! purchased product: " + purchase.getSku();
                        log(msg);
                        UnityPlayer.UnitySendMessage(GameObjectName, PURCHASE_RESULT_FUNCTION, returnResult(ERROR_INTERNAL, msg));
                        return;
                    }

                    // In the consume path no purchase message is sent: for Purchase("x", true, p)
                    // Unity hears only JNI_ConsumeResult, with errorCode 0 and the purchase string
                    // when consumption succeeds.
                    if(consume)
                        GetInstance().mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    else {
                        try{
                            // getString may throw JSONException, which is turned into
                            // ERROR_INTERNAL rather than escaping the listener.
                            String data = purchase.getString();
                            log(data);
                            UnityPlayer.UnitySendMessage(GameObjectName, PURCHASE_RESULT_FUNCTION, returnResult(0, data));
                        }catch(JSONException e){
                            log("internal error parsing JSON");
                            UnityPlayer.UnitySendMessage(GameObjectName, PURCHASE_RESULT_FUNCTION, returnResult(ERROR_INTERNAL, "internal error parsing JSON"));                                
                        }
                    }
                }
                else if(result.getResponse() == 1) {      
                    log("user canceled the purchase");
                    UnityPlayer.UnitySendMessage(GameObjectName, PURCHASE_RESULT_FUNCTION, returnResult(ERROR_OPERATION_CANCELLED, "user canceled the purchase"));
                }
                else if(result.getResponse() == 7) {
                    // already owned: deliver or consume it like a fresh purchase
                    if (purchase == null) {
                        String msg = "already owned product but no purchase data was returned";
                        log(msg);
                        UnityPlayer.UnitySendMessage(GameObjectName, PURCHASE_RESULT_FUNCTION, returnResult(ERROR_INTERNAL, msg));
                        return;
                    }

                    // make sure the owned product is the requested one
                    if (!purchase.getSku().equals(mSku)) {
                        String msg = "purchase wrong product!!! purchased product: " + purchase.getSku();
                        log(msg);
                        UnityPlayer.UnitySendMessage(GameObjectName, PURCHASE_RESULT_FUNCTION, returnResult(ERROR_INTERNAL, msg));
                        return;
                    }

                    if(consume)
                        GetInstance().mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    else {
                        try{
                            String data = purchase.getString();
                            log(data);
                            UnityPlayer.UnitySendMessage(GameObjectName, PURCHASE_RESULT_FUNCTION, returnResult(0, data));
                        }catch(JSONException e){
                            log("internal error parsing JSON");
                            UnityPlayer.UnitySendMessage(GameObjectName, PURCHASE_RESULT_FUNCTION, returnResult(ERROR_INTERNAL, "internal error parsing JSON"));                                
                        }
                    }
                }
                else {
                    log("failed to purchase");
                    UnityPlayer.UnitySendMessage(GameObjectName, PURCHASE_RESULT_FUNCTION, returnResult(ERROR_OPERATION_CANCELLED, "failed to purchase"));                         
                }
            }
        };

        /**
         * Shared by the purchase-then-consume chain and by a direct ConsumePurchase request; every
         * outcome maps to code 0 or ERROR_CONSUME_PURCHASE under JNI_ConsumeResult.
         */
        IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
            public void onConsumeFinished(Purchase purchase, IabResult result) {
              log("OnConsumeFinishedListener, result: " + result.getMessage());

              if (result.isSuccess()) {
                  try{
                      String data = purchase.getString();
                      log(data);
            UnityPlayer.UnitySendMessage(GameObjectName, CONSUME_RESULT_FUNCTION, returnResult(0, data));
                  }catch(JSONException e){
                      log("internal error parsing JSON");
                UnityPlayer.UnitySendMessage(GameObjectName, CONSUME_RESULT_FUNCTION, returnResult(ERROR_CONSUME_PURCHASE, "internal error parsing JSON"));
                  }
              } else {
                  String msg = "failed to consume product. but the purchase was successful. result: " + result.getMessage();
                  log(msg);
            UnityPlayer.UnitySendMessage(GameObjectName, CONSUME_RESULT_FUNCTION, returnResult(ERROR_CONSUME_PURCHASE, msg));
              }
              // Runs after both success and failure, so the activity always closes once a consume
              // completes.
              finish();
            }
        };           

        // Listener that's called when we finish querying the items we own
        IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

            public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
            {
              // Checked before isFailure so this response gets its own ERROR_NOT_LOGGED_IN code
              // instead of the generic ERROR_INTERNAL below.
              if(result.getResponse() == 6){
                String msg = "user should login to melderel.";
                log(msg);
                UnityPlayer.UnitySendMessage(GameObjectName, INVENTORY_RESULT_FUNCTION, returnResult(ERROR_NOT_LOGGED_IN, msg));
                finish();
                return;
              } else if (result.isFailure()) {
                String msg = "Error checking inventory. " + result.getMessage();
                log(msg);
                UnityPlayer.UnitySendMessage(GameObjectName, INVENTORY_RESULT_FUNCTION, returnResult(ERROR_INTERNAL, msg));
                finish();
                return;
              }
              
              // Looks up only the one SKU from the intent; if present its purchase string is the
              // data, otherwise code 8 with the SKU in the message.
              if(inventory.hasPurchase(mSku))
              {
                try{
                    String data = inventory.getPurchase(mSku).getString();
                    log(data);
                    UnityPlayer.UnitySendMessage(GameObjectName, INVENTORY_RESULT_FUNCTION, returnResult(0, data));
                }catch(JSONException e){
                  log("internal error parsing JSON");
                  UnityPlayer.UnitySendMessage(GameObjectName, INVENTORY_RESULT_FUNCTION, returnResult(ERROR_INTERNAL, "internal error parsing JSON"));
                }
              }else{
                String msg = "user has not product: " + mSku;
                log(msg);
                UnityPlayer.UnitySendMessage(GameObjectName, INVENTORY_RESULT_FUNCTION, returnResult(ERROR_HAS_NOT_PRODUCT_IN_INVENTORY, msg));
              }
              // Closes the activity after either inventory outcome; the error branches above
              // finish before returning.
              finish();
            }
        };         

        // Listener that's called when we finish querying the products details
        IabHelper.QueryInventoryFinishedListener mGotProductsDetailsListener = new IabHelper.QueryInventoryFinishedListener() {

            public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
            {
              if (result.isFailure()) {
                String msg = "Error getting products details. " + result.getMessage();
                log(msg);
                UnityPlayer.UnitySendMessage(GameObjectName, DETAILS_RESULT_FUNCTION, returnResult(ERROR_INTERNAL, msg));
                finish();
                return;
              }

              // Built in the order of mProducts; one unknown SKU aborts the whole request with no
              // partial array, e.g. "a,b" with b unknown gives errorCode 13 and "Wrong Sku 'b' or
              // Internal Error", and a's details are dropped.
              JSONArray jsonItems = new JSONArray();

              for(int i = 0; i < mProducts.size(); i++){
                if(!inventory.hasDetails(mProducts.get(i))){
                  String msg = "Wrong Sku '" + mProducts.get(i) + "' or Internal Error";
                  log(msg);
                  UnityPlayer.UnitySendMessage(GameObjectName, DETAILS_RESULT_FUNCTION, returnResult(ERROR_WRONG_PRODUCT_ID, msg));
                  finish();
                  return;
                }

                SkuDetails details = inventory.getSkuDetails(mProducts.get(i)); 
                try{
                  // Re-parsed into a JSONObject so the array holds objects rather than quoted
                  // strings; the data field is still the array's string form, so the receiver must
                  // parse data a second time.
                  JSONObject jo = new JSONObject(details.getJson());
                  jsonItems.put(jo);
                }catch(JSONException e){
                  log("internal error parsing JSON");
                  UnityPlayer.UnitySendMessage(GameObjectName, DETAILS_RESULT_FUNCTION, returnResult(ERROR_INTERNAL, "internal error parsing JSON"));
                  finish();
                  return;
                }
              }
              String msg = jsonItems.toString();
              log(msg);
              UnityPlayer.UnitySendMessage(GameObjectName, DETAILS_RESULT_FUNCTION, returnResult(0, msg));
              finish();
            }
        };         

        /**
         * Passes this activity to launchPurchaseFlow, so the flow's result returns through
         * onActivityResult below; any exception while starting is reported as ERROR_INTERNAL and
         * closes the activity.
         */
        private void Purchase()
        {
          try{
            GetInstance().mHelper.launchPurchaseFlow(this, mSku, RC_REQUEST, iabPurchaseFinishedListener, mPayload);
          }catch(IllegalStateException e){
            String msg = "Error purchasing item. " + e.getMessage();
                log(msg);
                UnityPlayer.UnitySendMessage(GameObjectName, PURCHASE_RESULT_FUNCTION, returnResult(ERROR_INTERNAL, msg));
                finish();
          } catch (Exception e) {
            String msg = "Error purchasing item. " + e.getMessage();
            log(msg);
                UnityPlayer.UnitySendMessage(GameObjectName, PURCHASE_RESULT_FUNCTION, returnResult(ERROR_INTERNAL, msg));
                finish();
          }
        }

        /**
         * The listener it passes reads mSku, which onCreate set before calling; an exception here,
         * including a null mHelper, is reported under JNI_InventoryResult and closes the activity.
         */
        private void CheckInventory()
        {
          try{
            GetInstance().mHelper.queryInventoryAsync(false, true, mGotInventoryListener);
          }catch (IllegalStateException e) {
            String msg = "Error checking inventory. " + e.getMessage();
            log(msg);
                UnityPlayer.UnitySendMessage(GameObjectName, INVENTORY_RESULT_FUNCTION, returnResult(ERROR_INTERNAL, msg));
                finish();
          } catch (Exception e) {
            String msg = "Error checking inventory. " + e.getMessage();
            log(msg);
                UnityPlayer.UnitySendMessage(GameObjectName, INVENTORY_RESULT_FUNCTION, returnResult(ERROR_INTERNAL, msg));
                finish();
          }
        }

        /**
         * Passes the requested SKU list so the listener can check each one with hasDetails;
         * start-up exceptions are reported as ERROR_INTERNAL.
         */
        private void GetProductsDetails()
        {
          try{
            GetInstance().mHelper.queryInventoryAsync(true, false, mProducts, mGotProductsDetailsListener);
          }catch (IllegalStateException e) {
            String msg = "Error getting products details. " + e.getMessage();
            log(msg);
                UnityPlayer.UnitySendMessage(GameObjectName, DETAILS_RESULT_FUNCTION, returnResult(ERROR_INTERNAL, msg));
                finish();
          } catch (Exception e) {
            String msg = "Error getting products details. " + e.getMessage();
            log(msg);
                UnityPlayer.UnitySendMessage(GameObjectName, DETAILS_RESULT_FUNCTION, returnResult(ERROR_INTERNAL, msg));
                finish();
          }
        }

        /**
         * Rebuilds a Purchase from the item type, original JSON and signature supplied by Unity;
         * any exception from building it or starting consumption is reported as
         * ERROR_CONSUME_PURCHASE.
         */
        private void ConsumePurchase()
        {
          try{
            Purchase purchase = new Purchase(mItemType, mOriginalJson, mSignature);
            GetInstance().mHelper.consumeAsync(purchase, mConsumeFinishedListener);
          }catch (IllegalStateException e) {
            String msg = "Error consuming purchase. " + e.getMessage();
            log(msg);
                UnityPlayer.UnitySendMessage(GameObjectName, CONSUME_RESULT_FUNCTION, returnResult(ERROR_CONSUME_PURCHASE, msg));
                finish();
          } catch (Exception e) {
            String msg = "Error consuming purchase. " + e.getMessage();
            log(msg);
                UnityPlayer.UnitySendMessage(GameObjectName, CONSUME_RESULT_FUNCTION, returnResult(ERROR_CONSUME_PURCHASE, msg));
                finish();
          }           
        }

        /**
         * Calls super only when the helper reports the result as unhandled; with mHelper null
         * neither runs, and finish() closes the activity in every case.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) 
        {
            // Pass on the activity result to the helper for handling
            if ( GetInstance().mHelper != null && !GetInstance().mHelper.handleActivityResult(requestCode, resultCode, data)) { 
                // not handled by the helper
                super.onActivityResult(requestCode, resultCode, data);
            }
            finish();
        }
    }

    /**
     * One object shared by all Unity calls and activity instances; the constructor assigns it, and
     * GetInstance creates it lazily on first use.
     */
    private static ServiceBillingMelderel instance = null;

    private ServiceBillingMelderel()
    {
        instance = this;
    }

    public static ServiceBillingMelderel GetInstance()
    {
        if(instance == null)
            instance = new ServiceBillingMelderel();

        return instance;
    }

    /**
     * The activity Unity currently shows; it launches IabActivity, and its base context is used
     * for intents, the package manager and the helper.
     */
    private static Activity GetCurrentActivity() {
        return UnityPlayer.currentActivity;
    }

    private static Context GetCurrentContext() {
        return UnityPlayer.currentActivity.getBaseContext();
    }

    /**
     * Only stores the key; it takes effect at the next StartIabService.
     */
    public void SetPublicKey(String key)
    {
        PUBLIC_KEY = key;
    }

    /**
     * Static and read at send time, so changing it redirects every later result and debug message;
     * set it before StartIabService to receive the initialize result.
     */
    private static String GameObjectName = "melderel.ir IAB";

    public void SetCallbackGameObject(String name)
    {
        GameObjectName = name;
    }

    /**
     * Checks run in order (key, then package, then helper setup), and each failure sends one
     * JNI_InitializeResult with its own code.
     */
    public void StartIabService()
    {
        if(PUBLIC_KEY == null){
            String msg = "error!!! PublicKey base64Encoded is NULL";
            log(msg);
            UnityPlayer.UnitySendMessage(GameObjectName, INITIALIZE_RESULT_FUNCTION, returnResult(ERROR_WRONG_SETTINGS, msg));
            return;
        }

        if(IsPackageInstalled()) {
            StartIabHelper();
        }else{
            String msg = "melderel is not installed on the device.";
            log(msg);
            UnityPlayer.UnitySendMessage(GameObjectName, INITIALIZE_RESULT_FUNCTION, returnResult(ERROR_MELDEREL_NOT_INSTALLED, msg));
        }
    }

    /**
     * Synchronized on the singleton while the helper is built; setup reports code 0 on success and
     * ERROR_SERVICE_NOT_INITIALIZED on a failed result, a helper cleared before setup finishes, or
     * any exception.
     */
    private synchronized void StartIabHelper()
    {
        String base64EncodedPublicKey = PUBLIC_KEY;

        // Create the helper, passing it our context and the public key to verify signatures with
        try{
            mHelper = new IabHelper(GetCurrentContext(), base64EncodedPublicKey);

            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        String msg = "(StartIabHelper) error setup melderel billing. " + result.getMessage();
                        log(msg);
                        UnityPlayer.UnitySendMessage(GameObjectName, INITIALIZE_RESULT_FUNCTION, returnResult(ERROR_SERVICE_NOT_INITIALIZED,   msg));
                        return;
                    }

                    // Have we been disposed of in the meantime?
                    if (mHelper == null){    
                        String msg = "(StartIabHelper) error setup melderel billing. iabHelper is null.";
                        log(msg);                
                        UnityPlayer.UnitySendMessage(GameObjectName, INITIALIZE_RESULT_FUNCTION, returnResult(ERROR_SERVICE_NOT_INITIALIZED, msg));
                        return;   
                    }

                    String msg = "(StartIabHelper) setup finished.";
                    log(msg);    
                    UnityPlayer.UnitySendMessage(GameObjectName, INITIALIZE_RESULT_FUNCTION, returnResult(0, msg));
                }
            });  
        } catch (Exception e) {
            String msg = "(StartIabHelper) error setup melderel billing. " + e.getMessage();
            log(msg);
            UnityPlayer.UnitySendMessage(GameObjectName, INITIALIZE_RESULT_FUNCTION, returnResult(ERROR_SERVICE_NOT_INITIALIZED, msg));
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which becomes false;
     * flags 0 request no extra information.
     */
    private boolean IsPackageInstalled() {
        PackageManager pm = GetCurrentContext().getPackageManager(); 
        try { 
            pm.getPackageInfo(MARKET_APP_PACKAGE, 0); 
            return true;
        } catch (PackageManager.NameNotFoundException e) { 
            return false;
        } 
    }     

    /**
     * mHelper is cleared only after dispose returns; if dispose throws, the field stays set and
     * the error is only printed, with no message to Unity.
     */
    public void StopIabHelper()
    {
        if (mHelper != null) {
            try {
                mHelper.dispose();
                mHelper = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any failure while building or starting the intent, such as no current activity, is reported
     * as ERROR_INTERNAL; the payload is passed through unchanged to launchPurchaseFlow.
     */
    public void Purchase(String sku, boolean consume, String payload) {
        try{
            Intent intent = new Intent(GetCurrentContext(), IabActivity.class);
            intent.putExtra(_OPERATION_TYPE, PURCHASE);
            intent.putExtra(_SKU, sku);
            intent.putExtra(_PAYLOAD, payload);
            intent.putExtra(_CONSUMABLE, consume);
            GetCurrentActivity().startActivity(intent);
        }catch (Exception e) {
          String msg = "(Purchase) Error purchasing item. " + e.getMessage();
          log(msg);
          UnityPlayer.UnitySendMessage(GameObjectName, PURCHASE_RESULT_FUNCTION, returnResult(ERROR_INTERNAL, msg));
        }
    }

    /**
     * Expects the item type, original JSON and signature of an earlier purchase, which IabActivity
     * turns back into a Purchase.
     */
    public void ConsumePurchase(String itemType, String originalJson, String signature){
        try{
            Intent intent = new Intent(GetCurrentContext(), IabActivity.class);
            intent.putExtra(_OPERATION_TYPE, CONSUME_PURCHASE);
            intent.putExtra(_ITEM_TYPE, itemType);
            intent.putExtra(_ORIGINAL_JSON, originalJson);
            intent.putExtra(_SIGNATURE, signature);
            GetCurrentActivity().startActivity(intent);
        }catch (Exception e) {
          String msg = "(ConsumePurchase) Error consuming purchase. " + e.getMessage();
          log(msg);
          UnityPlayer.UnitySendMessage(GameObjectName, CONSUME_RESULT_FUNCTION, returnResult(ERROR_CONSUME_PURCHASE, msg));
        }
    }

    /**
     * Only the one SKU is sent; the result says whether the inventory holds it.
     */
    public void CheckInventory(String sku){
        try{
            Intent intent = new Intent(GetCurrentContext(), IabActivity.class);
            intent.putExtra(_OPERATION_TYPE, CHECK_INVENTORY);
            intent.putExtra(_SKU, sku);
            GetCurrentActivity().startActivity(intent);
        }catch (Exception e) {
          String msg = "(CheckInventory) Error checking inventory. " + e.getMessage();
          log(msg);
          UnityPlayer.UnitySendMessage(GameObjectName, INVENTORY_RESULT_FUNCTION, returnResult(ERROR_INTERNAL, msg));
        }
    }

    public void GetProductsDetails(String productList){
        try{
            // No trimming: "a, b" yields "a" and " b", and the second must match a SKU exactly;
            // trailing empties are dropped ("a,b," gives two SKUs), an empty string gives one
            // empty SKU, and a null list lands in the catch.
            String[] products = productList.split(",");

            Intent intent = new Intent(GetCurrentContext(), IabActivity.class);
            intent.putExtra(_OPERATION_TYPE, PRODUCT_DETAILS);
            intent.putExtra(_SKU, products);
            GetCurrentActivity().startActivity(intent);
        }catch (Exception e) {
          String msg = "(GetProductsDetails) Error getting products details. " + e.getMessage();
          log(msg);
          UnityPlayer.UnitySendMessage(GameObjectName, DETAILS_RESULT_FUNCTION, returnResult(ERROR_INTERNAL, msg));
        }
    }

    // Sends the message to the Unity debug callback and to logcat
    private static void log(String str) {
        // Every logged message also reaches the game object's JNI_DebugLog as well as logcat.
        UnityPlayer.UnitySendMessage(GameObjectName, "JNI_DebugLog", str);
        Log.d(TAG, str);
    }

    /**
     * Builds the envelope every callback receives, e.g. returnResult(5, "user canceled the
     * purchase") gives {"errorCode":5,"data":"user canceled the purchase"}; a null data drops the
     * data key, and a JSONException returns an empty string.
     */
    private static String returnResult(int code, String data)
    {
        JSONObject jo = new JSONObject();
        try{
            jo.put("errorCode", code);
            jo.put("data", data);
        }catch(JSONException e){
            e.printStackTrace();
            return "";
        }
        return jo.toString();
    }
}
