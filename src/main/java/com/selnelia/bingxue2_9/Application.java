/*
 * Runs the shared base startup, then initializes the YvLoginInit login library once as the
 * application process starts.
 */
package com.selnelia.bingxue2_9;

import com.selnelia.common.CommonApplication;
import com.yunva.im.sdk.lib.YvLoginInit;

public class Application extends CommonApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        YvLoginInit.initApplicationOnCreate(this,"YOUR_YUNVA_APP_ID");
    }
}
