/*
 * Bridges the Unity game to UCGameSdk. Unity-side calls to Login, LoginOut, Pay, Exit and the role
 * updates are posted to the UI thread and forwarded to the SDK, and SDK results come back through
 * the annotated methods of eventReceiver. Startup checks the network, then initializes the SDK
 * with launch data taken from the intent; the receiver is registered in onCreate and unregistered
 * in onDestroy. Login and payment each make a round trip to the game server: the login handler
 * turns the SDK sid into an account id kept in accountId, which Pay later sends when asking the
 * server to sign an order. Server requests run on worker threads, with bodies encoded and replies
 * decoded by J8Util.
 */
package com.selnelia.bingxue2_9;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.selnelia.common.CommonActivityWithJPush;
import com.selnelia.common.J8Util;
import com.selnelia.common.MessageType;
import com.selnelia.common.U3DInterface;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CommonActivityWithJPush {
    /**
     * Sent as the protocol field of the login request body.
     */
    private String protocol = "1644";
    /**
     * Sent as the package field at login and used as the first part of the pay callback info.
     */
    private String zPackage = "216400003";

    /**
     * Fallback role creation time in seconds, set by getRoleInfo the first time roleCTime is empty
     * and then reused, so later submissions report the same value.
     */
    long createTime;
    boolean isInited = false;
    /**
     * True when this instance exists only because the task was brought to front; it finishes at
     * once, and the lifecycle overrides just log for it.
     */
    public boolean mRepeatCreate = false;

    /**
     * Account id from the login exchange; it stays empty until onLoginSucc parses sdkUserId, so a
     * payment made before that sends an empty accountId.
     */
    private String accountId = "";

    private String TAG = "err";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launch with FLAG_ACTIVITY_BROUGHT_TO_FRONT duplicates a running instance, so it closes
        // without initializing the SDK or registering the receiver.
        if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)!= 0)
        {
            Log.i("err", "onCreate with flag FLAG_ACTIVITY_BROUGHT_TO_FRONT");
            mRepeatCreate = true;
            finish();
        } else {
            ucNetworkAndInitUCGameSDK(getPullupInfo(getIntent()));
            // Registered only on a normal create, while onDestroy unregisters on both paths.
            UCGameSdk.defaultSdk().registerSDKEventReceiver(eventReceiver);
        }
    }

    /**
     * Launch data is the intent's data URI string, or the "data" extra when that string is null or
     * empty; a null intent gives null, and the extra lookup may also give null.
     */
    private String getPullupInfo(Intent intent) {
        String pullupInfo = null;
        if (intent == null) {
            return pullupInfo;
        }
        pullupInfo = intent.getDataString();
        if (TextUtils.isEmpty(pullupInfo)) {
            pullupInfo = intent.getStringExtra("data");
        }
        return pullupInfo;
    }

    /**
     * Entry point for SDK startup, also re-entered from onActivityResult after the user returns
     * from settings, so the network check repeats until a connection exists or the user quits.
     */
    public void ucNetworkAndInitUCGameSDK(final String pullUpInfo) {
        if (!APNUtil.isNetworkAvailable(this)) {
            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setMessage("网络未连接,请设置网络");
            ab.setPositiveButton("设置",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Request code 0 is what onActivityResult matches to retry
                            // initialization.
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            startActivityForResult(intent, 0);
                        }
                    });
            ab.setNegativeButton("退出",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Ends the whole process, not just this activity.
                            System.exit(0);
                        }
                    });
            ab.show();
        } else {
            ucSdkInit(pullUpInfo);
        }
    }

    /**
     * The init result arrives later through the eventReceiver init handlers, not as a return
     * value; a missing-activity exception is only printed.
     */
    private void ucSdkInit(String pullUpInfo) {
        ParamInfo gameParamInfo = new ParamInfo();
        gameParamInfo.setGameId(920639);
        gameParamInfo.setOrientation(UCOrientation.LANDSCAPE);//游戏方向
        SDKParams sdkParams = new SDKParams();
        sdkParams.put("gameParams", gameParamInfo);
        sdkParams.put("pullup_info", pullUpInfo);
        Print("clclclclclclclclclclclcl111111111111111111");
        try {
            UCGameSdk.defaultSdk().initSdk(this, sdkParams);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void Login() {
        super.Login();
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    UCGameSdk.defaultSdk().login(MainActivity.this, null);
                } catch (AliLackActivityException e) {
                    e.printStackTrace();
                } catch (AliNotInitException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void LoginOut() {
        // Unity is told of the logout before the SDK logout runs and whatever its result; unlike
        // Login, this override does not call the base method.
        U3DInterface.SendMessage(MessageType.ON_LOGOUT, "");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    UCGameSdk.defaultSdk().logout(MainActivity.this, null);
                } catch (AliLackActivityException e) {
                    e.printStackTrace();
                } catch (AliNotInitException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void Pay(String payInfo) {
        super.Pay(payInfo);
        // payInfo must hold at least three space-separated fields: for "A B C" the price is "A"
        // and the order id is "C", and the middle field is not used here.
        final String[] strArray = payInfo.split(" ");
        final String price = strArray[0];
        final String orderID = strArray[2];
        // For a roleId of "77" this gives "216400003|77", sent to the server as callbackInfo.
        final String extendInfo = String.format("%s|%s", zPackage, roleId);
        // The order is signed by the game server over the network, so the request runs off the UI
        // thread and only the final SDK pay call is posted back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jObject = null;
                try {
                    jObject = new JSONObject();
                    jObject.put("callbackInfo", extendInfo);
                    jObject.put("amount", price);
                    jObject.put("cpOrderId", orderID);
                    jObject.put("accountId", accountId);
                    jObject.put("signType", "MD5");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                String userInfo = jObject.toString();
                // The JSON is encoded with J8Util and posted as the single "data" form field; the
                // reply is decoded with the same helper before parsing.
                String userInfoEncode = J8Util.encodeString(userInfo);
                Print("PHP请求明文pay:" + userInfo);
                Map<String, String> params = new HashMap<String, String>();
                params.put("data", userInfoEncode);
                String result = J8Util.submitPostData(
                        "http://pay.game.example/cq2/payBXa4/place_order",
                        params, "utf-8");
                Print("PHP返回明文pay===" + J8Util.decodeString(result));
                String sign = "";
                String zPrice = "";
                String zOrderID = "";
                String zAccountId = "";
                String zSignType = "";
                String zUrl = "";
                String zExtend = "";
                try {
                    // Every listed key must be present in the decoded reply; a missing one throws
                    // JSONException, and the thread returns without opening payment.
                    JSONObject jObject2 = new JSONObject(J8Util.decodeString(result));
                    sign = String.valueOf(jObject2.get("sign"));
                    zPrice = String.valueOf(jObject2.get("amount"));
                    zOrderID = String.valueOf(jObject2.get("cpOrderId"));
                    zAccountId = String.valueOf(jObject2.get("accountId"));
                    zSignType = String.valueOf(jObject2.get("signType"));
                    zUrl = String.valueOf(jObject2.get("notifyUrl"));
                    zExtend = String.valueOf(jObject2.get("callbackInfo"));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return;
                }
                // The SDK is given the server's returned values rather than the ones sent,
                // together with the sign the server produced.
                final SDKParams sdkParams = new SDKParams();
                sdkParams.put("callbackInfo", zExtend);// 商户自定义
                sdkParams.put("notifyUrl", zUrl);
                sdkParams.put("amount", zPrice);//String 类型
                sdkParams.put("cpOrderId", zOrderID);// 商户唯一标识
                sdkParams.put("accountId", zAccountId);
                sdkParams.put("signType", zSignType);
                sdkParams.put("sign", sign);//sign签名
                // SDK pay is called on the UI thread with the activity; order creation and the
                // payment window closing are then reported to onCreateOrderSucc and onPayUserExit.
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Print("调起支付:" + sdkParams);
                            UCGameSdk.defaultSdk().pay(MainActivity.this, sdkParams);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (AliLackActivityException e) {
                            e.printStackTrace();
                        } catch (AliNotInitException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();

    }

    @Override
    public void Exit() {
        // The SDK runs its own exit flow; the process ends only in onExitSucc, and onExitCanceled
        // leaves the game running.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    UCGameSdk.defaultSdk().exit(MainActivity.this, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Submits the current role fields, inherited from the base activity, to the SDK; CreateRole,
     * UpdateLevel and UpdatePlayerInfo all call it on the UI thread.
     */
    private void getRoleInfo(int dataType) {
        // An empty or null creation time falls back to createTime in seconds (5000 ms since the
        // epoch becomes 5), and the value is also written into roleCTime for later calls.
        if (("".equals(roleCTime)) || (roleCTime == null)) {
            if (createTime == 0L) {
                createTime = System.currentTimeMillis() / 1000L;
            }
            roleCTime = String.valueOf(createTime);
        }
        SDKParams sdkParams = new SDKParams();
        sdkParams.put("roleId", roleId);//角色ID
        sdkParams.put("roleName", roleName);//角色名称
        sdkParams.put("roleLevel", roleLevel);//角色等级
        // roleCTime must be decimal digits; a non-numeric value throws NumberFormatException,
        // which the catch below does not handle.
        sdkParams.put("roleCTime", Long.parseLong(roleCTime));//角色创建时间
        sdkParams.put("zoneId", zoneId);//游戏区ID
        sdkParams.put("zoneName", zoneName);//游戏区名称

        try {
            UCGameSdk.defaultSdk().submitRoleData(this, sdkParams);
        } catch (IllegalArgumentException | AliNotInitException | AliLackActivityException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void CreateRole(String roleData) {
        super.CreateRole(roleData);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getRoleInfo(0);
            }
        });
    }

    @Override
    public void UpdateLevel(int level) {
        super.UpdateLevel(level);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getRoleInfo(2);
            }
        });
    }


    @Override
    public void UpdatePlayerInfo(String playerInfo) {
        super.UpdatePlayerInfo(playerInfo);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getRoleInfo(1);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("mine", "SDK  onDestroy");
        /* 注销广播 */
        UCGameSdk.defaultSdk().unregisterSDKEventReceiver(eventReceiver);
        // The repeat checks here and in the following lifecycle overrides only add a log line;
        // behaviour is otherwise the same for both kinds of instance.
        if(mRepeatCreate) {
            Log.i(TAG, "onDestroy is repeat activity!");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(mRepeatCreate) {
            Log.i(TAG, "onStart is repeat activity!");
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(mRepeatCreate) {
            Log.i(TAG, "onRestart is repeat activity!");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mRepeatCreate) {
            Log.i(TAG, "onStop is repeat activity!");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(mRepeatCreate) {
            Log.i(TAG, "onNewIntent is repeat activity!");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 comes from the settings screen opened by the no-network dialog;
        // initialization is retried with the current intent's launch data.
        if (requestCode == 0) {
            ucNetworkAndInitUCGameSDK(getPullupInfo(getIntent()));
        }
        if(mRepeatCreate) {
            Log.i(TAG, "onActivityResult is repeat activity!");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mRepeatCreate) {
            Log.i("onResume", "is repeat activity!");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mRepeatCreate) {
            Log.i(TAG, "AppActivity:onPause is repeat activity!");
        }
    }

    //注册广播
    private SDKEventReceiver eventReceiver = new SDKEventReceiver() {
        // The SDK dispatches to these methods by each @Subscribe event number and supplies the
        // parameter, such as a description, sid or OrderInfo.
        @Subscribe(event = 1)
        private void onInitSucc() {
            Print("初始化成功");
        }

        @Subscribe(event = 2)
        private void onInitFailed(String desc) {
            Print("初始化失败:" + desc);
        }

        @Subscribe(event = 4)
        private void onLoginSucc(String sid) {
            Print("登录成功");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jObject = null;
                    try {
                        jObject = new JSONObject();
                        jObject.put("protocol", protocol);
                        jObject.put("sid", sid);
                        jObject.put("gameId", "YOUR_UC_GAME_ID");
                        jObject.put("package", zPackage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String userInfo = jObject.toString();
                    String userInfoEncode = J8Util.encodeString(userInfo);
                    Print("请求链接:" + httpUrl);
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("data", userInfoEncode);
                    String result = J8Util.submitPostData(httpUrl,
                            params, "utf-8");
                    Print("PHP返回密文===" + result);
                    Print("PHP返回明文===" + J8Util.decodeString(result));

                    try {
                        JSONObject jObject2 = new JSONObject(J8Util.decodeString(result));
                        // Kept for Pay; if parsing fails, accountId keeps its previous value.
                        accountId = String.valueOf(jObject2.get("sdkUserId"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Unity gets the decoded reply even when parsing failed above, so the game
                    // side decides how to treat it.
                    U3DInterface.SendMessage(MessageType.ON_LOGIN, J8Util.decodeString(result));
                }
            }).start();
        }

        @Subscribe(event = 5)
        private void onLoginFailed(String desc) {
            Print("登录失败:" + desc);
        }

        @Subscribe(event = 7)
        private void onCreateOrderSucc(OrderInfo orderInfo) {

            // Only logs the order; a null OrderInfo produces no output and no state changes.
            if (orderInfo != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(String.format("'orderId':'%s'", orderInfo.getOrderId()));
                sb.append(String.format("'orderAmount':'%s'",
                        orderInfo.getOrderAmount()));
                sb.append(String.format("'payWay':'%s'", orderInfo.getPayWay()));
                sb.append(String.format("'payWayName':'%s'",
                        orderInfo.getPayWayName()));
                Log.i("sdkLog", "此处为订单生成回调，客户端无支付成功回调，订单是否成功以服务端回调为准: callback orderInfo = "
                        +
                        sb);
            }
        }

        @Subscribe(event = 8)
        private void onPayUserExit(OrderInfo orderInfo) {
            // Closing the payment window is logged only; the game is not notified.
            if (orderInfo != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(String.format("'orderId':'%s'", orderInfo.getOrderId()));
                sb.append(String.format("'orderAmount':'%s'",
                        orderInfo.getOrderAmount()));
                sb.append(String.format("'payWay':'%s'", orderInfo.getPayWay()));
                sb.append(String.format("'payWayName':'%s'",
                        orderInfo.getPayWayName()));
                Log.i("sdkLog", "支付界面关闭: callback orderInfo = " + sb);
            }
        }

        @Subscribe(event = 13)
        private void onLogoutSucc() {
            Print("退出账号成功");
        }

        @Subscribe(event = 14)
        private void onLogoutFailed() {
            Print("退出账号失败");
        }

        @Subscribe(event = 15)
        private void onExitSucc() {
            Print("SDK退出");
            // Finishing alone would leave the process alive, so System.exit follows to terminate
            // it.
            MainActivity.this.finish();
            System.exit(0);
        }

        @Subscribe(event = 16)
        private void onExitCanceled() {
            Print("放弃退出，继续游戏");
        }
    };


}
