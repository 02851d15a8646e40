/*
 * Runs a scripted session from the command line. It starts the local game server and launches the
 * manifest's launcher activity. It then calls MainActivity's public methods as named in the calls
 * system property, settling after each, and prints every log line and the messages Unity received.
 * MainActivityTest reuses startServer, launch and settle.
 */
package com.selnelia.bingxue2_9;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.lang.reflect.Method;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.manifest.ActivityData;
import org.robolectric.manifest.AndroidManifest;
import org.robolectric.manifest.IntentFilterData;
import org.robolectric.shadows.ShadowLog;

/** The start (see README.md): does the hosts' part, Android's and the Unity game's. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        HttpServer server = startServer();
        Activity activity = launch(0).get();
        settle();
        // The calls property separates calls with ";" and each is a name with an optional
        // argument. For example, "Login;UpdateLevel 7;Pay 6 gems order1" runs Login(),
        // UpdateLevel(7) and Pay("6 gems order1"). An empty property gives one empty name, which
        // matches no method.
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] words = call.trim().split(" ", 2);
            for (Method method : MainActivity.class.getMethods()) {
                if (!method.getName().equals(words[0])) continue;
                Class<?>[] types = method.getParameterTypes();
                // Every public method with the name is invoked, overloads included. A method with
                // no parameter ignores the rest of the line. An int parameter parses the text with
                // Integer.valueOf, and a call to a method with a parameter needs text after the
                // name.
                method.invoke(activity, types.length == 0 ? new Object[0]
                        : new Object[] {types[0] == int.class ? Integer.valueOf(words[1]) : words[1]});
            }
            settle();
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) System.out.println(item.tag + ": " + item.msg);
        System.out.println("The game received:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) System.out.println("  " + item.msg);
        server.stop(0);
    }

    /** Starts the game-server stand-in and points the app's HTTP at it. */
    static HttpServer startServer() throws Exception {
        HttpServer server = GameServer.start();
        // With this proxy, every plain-HTTP URL the app opens, whatever its host, goes to the
        // local port. The server then matches it by path alone. The setting stays in force for the
        // rest of the JVM.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    /** Launches the manifest's launcher activity, after its Application, as Android does. */
    static ActivityController<? extends Activity> launch(int flags) throws Exception {
        // The path is relative to the working directory, so the tests must run from the module
        // root.
        AndroidManifest manifest = new AndroidManifest(Paths.get("src/main/AndroidManifest.xml"), null, null);
        for (ActivityData activity : manifest.getActivityDatas().values()) {
            for (IntentFilterData filter : activity.getIntentFilters()) {
                // The first activity with a launcher intent filter is launched, and the order is
                // that of the manifest data's map.
                if (!filter.getCategories().contains(Intent.CATEGORY_LAUNCHER)) continue;
                Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).addFlags(flags);
                Class<?> launcher = Class.forName(activity.getName());
                // setup() takes the activity through create, start and resume, after Robolectric
                // has created the application.
                return Robolectric.buildActivity(launcher.asSubclass(Activity.class), intent).setup();
            }
        }
        throw new IllegalStateException("the manifest has no launcher activity");
    }

    /** Lets the app's background threads and the main looper finish. */
    static void settle() throws InterruptedException {
        // Each pass idles the main looper, then joins every live thread with a default "Thread-N"
        // name, waiting up to 15 s for each. It repeats while any such thread was found, since a
        // finished thread may have posted work that starts another.
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().startsWith("Thread-") && thread.isAlive()) {
                    thread.join(15000);
                    busy = true;
                }
            }
        }
    }
}
