package cn.com.brivotia.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.managers.UserManager;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Logger;

import mauth.MAuthServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Starts the stand-in security server and clears the SDK's process-wide state between tests. */
public abstract class SdkTestBase {

    protected static final String APP_ID = "app-1";
    protected static final String APP_SECRET = "secret-of-app-1";

    protected Application context;
    protected MAuthServer server;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = MAuthServer.start();
        server.appSecrets.put(APP_ID, APP_SECRET);
        IMSSdk.isAppIndex = false;
        forgetNetworkReceiver();
        for (Handler handler : Logger.getLogger(IMSSdk.IMSSDK_LOG_NAME).getHandlers()) {
            Logger.getLogger(IMSSdk.IMSSDK_LOG_NAME).removeHandler(handler);
        }
    }

    @After
    public void stopServer() {
        server.stop();
        forgetNetworkReceiver();
    }

    /** Each test has its own application: a receiver registered on an earlier one is not there. */
    private static void forgetNetworkReceiver() {
        ReflectionHelpers.setStaticField(IMSSdk.class, "monitoringNetworkState", false);
    }

    protected Result init() {
        return IMSSdk.initialization(context, server.host(), null, APP_ID, APP_SECRET);
    }

    /** Calls a listener form and waits for its result. */
    protected static Result await(Consumer<Result.ResultListener> call) throws InterruptedException {
        List<Result> results = new CopyOnWriteArrayList<>();
        call.accept(results::add);
        waitFor(() -> !results.isEmpty());
        return results.get(0);
    }

    /** Creates an account on the server (blocking form of UserManager.newUser). */
    protected Result newUser(String name) {
        return new UserManager(context).newUser(name, "Real " + name, name + "@example.com", "13900000000", 1, 1);
    }

    /** Runs the main looper until the condition holds (at most 5 s). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }
}
