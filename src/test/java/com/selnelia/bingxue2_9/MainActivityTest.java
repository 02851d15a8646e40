/*
 * Checks the launcher activity through the log, since the SDK, Unity and voice classes here only
 * log. Each test starts the local game server, launches through Start and settles background
 * threads. It then calls the methods the Unity game calls and inspects the tags Unity, selnelia,
 * UCGameSdk, sdkLog and YvLoginInit. The server must be up before launch, because login and pay
 * post to it.
 */
package com.selnelia.bingxue2_9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The role has no roleCTime, so the activity is expected to supply the creation time itself.
     */
    private static final String ROLE = "{\"roleId\":\"r1\",\"roleName\":\"Ann\",\"roleLevel\":\"1\",\"zoneId\":\"3\",\"zoneName\":\"S3\"}";
    private HttpServer server;
    private ActivityController<? extends Activity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = Start.startServer();
    }

    @After
    public void tearDown() {
        // Only tests that reached launch have a controller to wind down, and that happens before
        // the server stops.
        if (controller != null) controller.pause().stop().destroy();
        server.stop(0);
    }

    private void launch(int flags) throws Exception {
        controller = Start.launch(flags);
        activity = (MainActivity) controller.get();
        // Settling lets SDK init events and server calls finish before any assertion runs.
        Start.settle();
    }

    /** The messages of one log tag, in order. */
    private static List<String> log(String tag) {
        List<String> messages = new ArrayList<>();
        // Robolectric resets ShadowLog between tests, so the list holds only this test's messages.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }

    private void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        // The SDK's dialog handlers post their events to the main looper, so idling runs them
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String login() throws Exception {
        activity.Login();
        Start.settle();
        // The first Unity message is the login answer; removing the prefix leaves its JSON, or ""
        // when the server could not be reached.
        return log("Unity").get(0).replace("SDKManager.OnLogin: ", "");
    }

    @Test
    public void startInitialisesVoiceAndUcSdks() throws Exception {
        launch(0);
        // The voice SDK's init log ends with the app id it was given.
        assertTrue(log("YvLoginInit").get(0).endsWith("appId=YOUR_YUNVA_APP_ID"));
        assertTrue(log("selnelia").contains("初始化成功"));
    }

    @Test
    public void startWithoutNetworkOpensSettingsFromTheDialogAndInitsOnReturn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved here so it can be restored after the settings screen.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        launch(0);
        // No UCGameSdk log means initSdk was not called while offline.
        assertTrue(log("UCGameSdk").isEmpty());
        click(AlertDialog.BUTTON_POSITIVE);
        // The dialog's positive button is expected to start the system settings screen for a
        // result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_SETTINGS, settings.getAction());
        shadowOf(network).setActiveNetworkInfo(online);
        // Any result from settings, here canceled, should retry init now that the network is back.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Start.settle();
        assertTrue(log("selnelia").contains("初始化成功"));
    }

    @Test
    public void repeatLaunchFinishesAtOnce() throws Exception {
        // A launch flagged BROUGHT_TO_FRONT is expected to finish the activity without
        // initialising the SDK.
        launch(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        assertTrue(activity.isFinishing());
        assertTrue(log("UCGameSdk").isEmpty());
    }

    @Test
    public void loginSendsTheServersUserIdToTheGameOnce() throws Exception {
        launch(0);
        // The server derives sdkUserId from the session id, so a non-empty value proves the
        // check_login round trip worked.
        assertFalse(new JSONObject(login()).getString("sdkUserId").isEmpty());
        // Exactly one Unity message means the login answer went to the game once.
        assertEquals(1, log("Unity").size());
    }

    @Test
    public void logoutTellsTheGameAndSignsOut() throws Exception {
        launch(0);
        login();
        activity.LoginOut();
        Start.settle();
        // The second Unity message is the logout, and it carries empty text.
        assertEquals("SDKManager.OnLogout: ", log("Unity").get(1));
        assertTrue(log("selnelia").contains("退出账号成功"));
    }

    @Test
    public void cancelledExitKeepsTheGameGoing() throws Exception {
        launch(0);
        activity.Exit();
        // The negative button makes the SDK fire its cancel event.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(log("selnelia").contains("放弃退出，继续游戏"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void payPlacesTheOrderAndHandsItsSignToTheSdk() throws Exception {
        launch(0);
        String userId = new JSONObject(login()).getString("sdkUserId");
        activity.CreateRole(ROLE);
        // The leading 6 is expected to become the order amount, which the SDK logs as the float
        // 6.0.
        activity.Pay("6 gems order1");
        Start.settle();
        // The server's decoded answer is logged after this prefix; if no such line exists, get()
        // throws and the test fails.
        String answer = log("selnelia").stream().filter(m -> m.startsWith("PHP返回明文pay===")).findFirst().get();
        JSONObject order = new JSONObject(answer.replace("PHP返回明文pay===", ""));
        // The expected callbackInfo joins a fixed number and the role id r1 with "|".
        assertEquals("216400003|r1", order.getString("callbackInfo"));
        assertEquals(userId, order.getString("accountId"));
        // The server's sign has to reach the parameters logged when payment is called up.
        String sign = "sign=" + order.getString("sign");
        assertTrue(log("selnelia").stream().anyMatch(m -> m.startsWith("调起支付") && m.contains(sign)));
        List<String> orders = log("sdkLog");
        // The SDK answers a payment with two events, the order and then the pay page closing,
        // logged in that order.
        assertTrue(orders.get(0).contains("'orderAmount':'6.0'") && orders.get(1).startsWith("支付界面关闭"));
    }

    @Test
    public void withoutServerLoginStillAnswersAndPayCreatesNoOrder() throws Exception {
        // The server is stopped before launch, so every post made by the activity fails.
        server.stop(0);
        launch(0);
        assertEquals("", login());
        assertEquals(1, log("Unity").size());
        activity.Pay("6 gems order1");
        Start.settle();
        // An exact match, with nothing after the prefix, shows the pay answer was empty.
        assertTrue(log("selnelia").contains("PHP返回明文pay==="));
        // An empty answer must not lead to an SDK pay call.
        assertTrue(log("sdkLog").isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void roleDataReachesSubmitRoleDataWithItsCreationTime() throws Exception {
        launch(0);
        // Whole seconds; the generated creation time must fall within five seconds after this.
        long now = System.currentTimeMillis() / 1000L;
        activity.CreateRole(ROLE);
        // Entry 0 is the initSdk log, so entry 1 is the first role submission.
        String created = log("UCGameSdk").get(1);
        // Keeps only the digits after roleCTime=.
        long roleCTime = Long.parseLong(created.replaceAll(".*roleCTime=(\\d+).*", "$1"));
        assertTrue(created.contains("roleId=r1") && roleCTime >= now && roleCTime <= now + 5);
        // A supplied roleCTime replaces the generated one, and the other fields stay as they were.
        activity.UpdatePlayerInfo("{\"roleCTime\":\"1700000000\",\"roleName\":\"Bea\"}");
        activity.UpdateLevel(7);
        assertTrue(log("UCGameSdk").get(2).contains("roleCTime=1700000000"));
        String updated = log("UCGameSdk").get(3);
        // The level update resubmits the merged role: the new level plus the earlier name and
        // time.
        assertTrue(updated.contains("roleLevel=7") && updated.contains("roleName=Bea") && updated.contains("roleCTime=1700000000"));
    }
}
