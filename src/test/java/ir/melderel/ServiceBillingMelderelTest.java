/*
 * Tests the billing plug-in end to end, making the calls a game makes and checking the answer each
 * call sends back. resetStatics clears the plug-in's static instance, key and callback object name
 * by reflection and empties the message log, so each test starts with a new plug-in.
 * UnityGameExample.answer plays the buy screen and runs the main looper, and result checks each
 * answer's target, method and errorCode in the order the calls were made. The tests that exercise
 * billing first call start, which binds the plug-in to a MarketBillingService and sets that
 * service's key.
 */
package ir.melderel;

import static ir.melderel.UnityGameExample.GAME_OBJECT;
import static ir.melderel.UnityGameExample.answer;
import static ir.melderel.UnityGameExample.startGame;
import static ir.melderel.UnityGameExample.startMarket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.unity3d.player.UnityPlayer;

import ir.mservices.market.MarketBillingService;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs, each through the calls that a game makes, then the rules and error paths under them. */
@RunWith(RobolectricTestRunner.class)
public class ServiceBillingMelderelTest {

    private ServiceBillingMelderel billing;
    private MarketBillingService market;

    @Before
    public void resetStatics() throws Exception {
        // These private statics outlive a single test in the same JVM, so they are reset by
        // reflection before each test.
        String[][] statics = {{"instance", null}, {"PUBLIC_KEY", null}, {"GameObjectName", "melderel.ir IAB"}};
        for (String[] value : statics) {
            Field field = ServiceBillingMelderel.class.getDeclaredField(value[0]);
            field.setAccessible(true);
            field.set(null, value[1]);
        }
        UnityPlayer.messages.clear();
        // Reset together with the cleared list; otherwise answer would skip new messages or read
        // past the end of the list.
        UnityGameExample.read = 0;
        startGame();
        billing = ServiceBillingMelderel.GetInstance();
        billing.SetCallbackGameObject(GAME_OBJECT);
    }

    /** Waits for the next result and checks where it went and its code. */
    private JSONObject result(String method, int errorCode) throws Exception {
        // answer returns null on timeout, and reading message[0] then fails the test.
        String[] message = answer(market);
        assertEquals(GAME_OBJECT, message[0]);
        // The JSON text is used as the assertion message so that a failure shows the whole answer.
        assertEquals(message[2], method, message[1]);
        JSONObject result = new JSONObject(message[2]);
        assertEquals(message[2], errorCode, result.getInt("errorCode"));
        return result;
    }

    private void start(String publicKey) throws Exception {
        billing.SetPublicKey(publicKey);
        billing.StartIabService();
        result("JNI_InitializeResult", 0);
    }

    private JSONObject buy(String sku, String payload) throws Exception {
        market.setBuyerPays(true);
        billing.Purchase(sku, false, payload);
        // The purchase arrives as a JSON string inside data, so it is parsed a second time.
        return new JSONObject(result("JNI_PurchaseResult", 0).getString("data"));
    }

    private void consume(JSONObject purchase) {
        // The three fields of a purchase answer are handed back exactly as received; a missing
        // field becomes an empty string.
        billing.ConsumePurchase(purchase.optString("itemType"), purchase.optString("originalJson"),
                purchase.optString("signature"));
    }

    /** Starts the service with the market stand-in's key, as every other job begins. */
    private void start() throws Exception {
        market = startMarket();
        start(market.getPublicKey());
    }

    @Test
    public void startsTheServiceOnlyWithAKeyAndTheMarket() throws Exception {
        billing.StartIabService();
        // With no key set, the start answers 1.
        result("JNI_InitializeResult", 1);
        billing.SetPublicKey("some key");
        billing.StartIabService();
        // With a key but no market installed yet, the start answers 2.
        result("JNI_InitializeResult", 2);
        start();
    }

    @Test
    public void productDetailsComeInTheAskedOrder() throws Exception {
        start();
        billing.GetProductsDetails("sword,coin100");
        // The details come back in the order the skus were given, not in catalogue order.
        JSONArray details = new JSONArray(result("JNI_ProductsDetailsResult", 0).getString("data"));
        assertEquals(2, details.length());
        assertEquals("sword", details.getJSONObject(0).getString("productId"));
        // 10000 is the price that startMarket gives coin100.
        assertEquals("10000", details.getJSONObject(1).getString("price"));
    }

    @Test
    public void anUnknownSkuFailsTheDetails() throws Exception {
        start();
        billing.GetProductsDetails("coin100,shield");
        // shield is not in the catalogue, so the whole request answers 13 rather than returning
        // just coin100.
        result("JNI_ProductsDetailsResult", 13);
    }

    @Test
    public void buysANonConsumable() throws Exception {
        start();
        JSONObject purchase = buy("sword", "level 3");
        assertEquals("inapp", purchase.getString("itemType"));
        JSONObject data = new JSONObject(purchase.getString("originalJson"));
        assertEquals("sword", data.getString("productId"));
        assertEquals("level 3", data.getString("developerPayload"));
        assertNotEquals("", purchase.getString("signature"));
    }

    @Test
    public void anUnpaidPurchaseIsCancelled() throws Exception {
        start();
        // The buyer was not set to pay, so the buy screen's answer is a cancel, reported as 5.
        billing.Purchase("sword", false, "");
        result("JNI_PurchaseResult", 5);
    }

    @Test
    public void anOwnedProductIsDeliveredAgain() throws Exception {
        start();
        JSONObject first = buy("sword", "");
        // The second buy is unpaid but still answers 0 with the same purchase data, because the
        // item is already owned.
        market.setBuyerPays(false);
        billing.Purchase("sword", false, "");
        JSONObject again = new JSONObject(result("JNI_PurchaseResult", 0).getString("data"));
        assertEquals(first.getString("originalJson"), again.getString("originalJson"));
    }

    @Test
    public void purchasesSignedWithAnotherKeyAreRefused() throws Exception {
        market = startMarket();
        // The key of a second, separate service, so the purchase's signature does not verify: the
        // buy answers 5 and the inventory lacks the item.
        start(new MarketBillingService(RuntimeEnvironment.getApplication()).getPublicKey());
        market.setBuyerPays(true);
        billing.Purchase("sword", false, "");
        result("JNI_PurchaseResult", 5);
        billing.CheckInventory("sword");
        result("JNI_InventoryResult", 8);
    }

    @Test
    public void buysAConsumable() throws Exception {
        start();
        market.setBuyerPays(true);
        billing.Purchase("coin100", true, "");
        // A consumable purchase answers only with a consume result; the loop confirms that no
        // purchase result was sent, and the inventory check then answers 8.
        JSONObject consumed = new JSONObject(result("JNI_ConsumeResult", 0).getString("data"));
        assertEquals("coin100", new JSONObject(consumed.getString("originalJson")).getString("productId"));
        for (String[] message : UnityPlayer.messages) assertNotEquals("JNI_PurchaseResult", message[1]);
        billing.CheckInventory("coin100");
        result("JNI_InventoryResult", 8);
    }

    @Test
    public void checksAnOwnedProduct() throws Exception {
        start();
        JSONObject purchase = buy("sword", "");
        billing.CheckInventory("sword");
        JSONObject owned = new JSONObject(result("JNI_InventoryResult", 0).getString("data"));
        // The inventory answer carries the same JSON as the purchase answer.
        assertEquals(purchase.toString(), owned.toString());
    }

    @Test
    public void inventoryWithoutTheProductOrSignedOut() throws Exception {
        start();
        billing.CheckInventory("sword");
        result("JNI_InventoryResult", 8);
        market.setSignedIn(false);
        billing.CheckInventory("sword");
        // After the market signs out, the same check answers 7 instead of 8.
        result("JNI_InventoryResult", 7);
    }

    @Test
    public void consumesAnEarlierPurchase() throws Exception {
        start();
        JSONObject purchase = buy("sword", "");
        consume(purchase);
        JSONObject consumed = new JSONObject(result("JNI_ConsumeResult", 0).getString("data"));
        assertEquals(purchase.toString(), consumed.toString());
    }

    @Test
    public void consumingAConsumedPurchaseOrBrokenJsonFails() throws Exception {
        start();
        JSONObject purchase = buy("sword", "");
        consume(purchase);
        result("JNI_ConsumeResult", 0);
        consume(purchase);
        // A second consume of the same purchase answers 6, and so does purchase data that is not
        // valid JSON.
        result("JNI_ConsumeResult", 6);
        consume(purchase.put("originalJson", "{\"productId\":"));
        result("JNI_ConsumeResult", 6);
    }

    @Test
    public void requestsAfterStopFailUntilTheServiceStartsAgain() throws Exception {
        start();
        billing.StopIabHelper();
        billing.GetProductsDetails("sword");
        // After StopIabHelper, details, purchase and inventory requests each answer 4, while a
        // consume answers 6.
        result("JNI_ProductsDetailsResult", 4);
        billing.Purchase("sword", false, "");
        result("JNI_PurchaseResult", 4);
        billing.CheckInventory("sword");
        result("JNI_InventoryResult", 4);
        consume(new JSONObject().put("originalJson", "{}"));
        result("JNI_ConsumeResult", 6);
        // Starting again with the same market makes requests work once more; the inventory answers
        // 8 because nothing is owned.
        start(market.getPublicKey());
        billing.CheckInventory("sword");
        result("JNI_InventoryResult", 8);
    }
}
