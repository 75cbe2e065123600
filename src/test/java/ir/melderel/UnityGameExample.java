package ir.melderel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import ir.mservices.market.MarketBillingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: plays a Unity game's part against the plug-in, with Robolectric as the Android host
 * and the market stand-in of stubs/ as the market. Every UnitySendMessage is printed. Run it with
 * {@code mvn -q test -Dtest=UnityGameExample}. The host part (startGame, startMarket, answer) is
 * what the tests use too.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    static final String GAME_OBJECT = "BillingManager";

    /** How many of UnityPlayer.messages the game has read. */
    static int read = 0;

    /** Gives the plug-in a game activity as UnityPlayer.currentActivity. */
    static void startGame() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Installs the market stand-in as the package ir.mservices.market, with two products in its
     * catalogue, and serves its billing service to bindService.
     */
    static MarketBillingService startMarket() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MarketBillingService market = new MarketBillingService(app);
        market.addProduct("coin100", "100 coins", "10000", "A bag of one hundred coins");
        market.addProduct("sword", "Sword", "25000", "A sword that stays yours");
        PackageInfo info = new PackageInfo();
        info.packageName = "ir.mservices.market";
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("ir.mservices.market.InAppBillingService.BIND").setPackage("ir.mservices.market"),
                new ComponentName("ir.mservices.market", "ir.mservices.market.BillingService"), market);
        return market;
    }

    /**
     * Does what Android and the market's buy screen do after a call: launches the IabActivity that
     * the call started, gives the buy screen's answer to it, and runs the main looper until a
     * result reaches the game. Returns the next result not yet read as {gameObject, method, json},
     * or null.
     */
    static String[] answer(MarketBillingService market) throws Exception {
        Intent started = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        if (started != null) {
            Activity iab = Robolectric.buildActivity(ServiceBillingMelderel.IabActivity.class, started).setup().get();
            ShadowActivity.IntentForResult buy = shadowOf(iab).getNextStartedActivityForResult();
            if (buy != null) {
                Instrumentation.ActivityResult result = market.answerBuyScreen(buy.intent);
                shadowOf(iab).callOnActivityResult(buy.requestCode, result.getResultCode(), result.getResultData());
            }
        }
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            while (read < UnityPlayer.messages.size()) {
                String[] message = UnityPlayer.messages.get(read++);
                if (message[1].endsWith("Result")) return message;
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void playsTheGame() throws Exception {
        startGame();
        MarketBillingService market = startMarket();

        ServiceBillingMelderel billing = ServiceBillingMelderel.GetInstance();
        billing.SetCallbackGameObject(GAME_OBJECT);
        billing.SetPublicKey(market.getPublicKey());
        billing.StartIabService();
        answer(market);

        billing.GetProductsDetails("coin100,sword");
        answer(market);

        billing.Purchase("coin100", true, "consumable payload");
        answer(market);
        billing.Purchase("sword", false, "sword payload");
        answer(market);

        billing.CheckInventory("sword");
        JSONObject result = new JSONObject(answer(market)[2]);
        // the values that a result's data gives, or given ones when none came
        JSONObject purchase = result.getInt("errorCode") == 0 ? new JSONObject(result.getString("data"))
                : new JSONObject().put("itemType", "inapp").put("signature", "")
                        .put("originalJson", "{\"productId\":\"sword\",\"purchaseToken\":\"never-bought\"}");
        billing.ConsumePurchase(purchase.getString("itemType"), purchase.getString("originalJson"),
                purchase.getString("signature"));
        answer(market);

        billing.StopIabHelper();
        System.out.println("StopIabHelper: service stopped");
    }
}
