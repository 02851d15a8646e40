// Stand-in for the voice SDK, which no registry serves: records and logs its init.
package com.yunva.im.sdk.lib;

import android.app.Application;
import android.util.Log;

public class YvLoginInit {
    private static String appId;

    public static void initApplicationOnCreate(Application application, String appId) {
        YvLoginInit.appId = appId;
        Log.i("YvLoginInit", "init " + application.getClass().getName() + " appId=" + appId);
    }
}
