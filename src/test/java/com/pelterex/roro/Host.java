/*
 * Gives tests one AudioCacheService controller, built on first use and destroyed after the test.
 * It also gives a run loop that pops each started service intent: AudioCacheService intents go to
 * startCommand on that controller, and any other class is built as an IntentService whose
 * onHandleIntent is called once. Local broadcasts matching the constructor's actions collect in
 * broadcasts in arrival order.
 */
package com.pelterex.roro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part under Robolectric, which records started services without running them: runs
 * each started service as Android would, keeping one AudioCacheService alive, and collects the
 * app's local broadcasts.
 */
class Host extends ExternalResource
{
    final Application context = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    ServiceController<AudioCacheService> cache;
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
    };

    Host(String... actions)
    {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // A filter matches only if it lists every category of the intent, so adding DEFAULT lets
        // broadcasts that carry it still be recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // AsyncTask work runs at once, and its result reaches the main looper like any other.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** LocalBroadcastManager outlives a test: what this one registered goes with it. */
    @Override
    protected void after()
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        if (cache!=null) cache.destroy();
    }

    /** The last broadcast of the action, or null. */
    Intent last(String action)
    {
        // Searches backward, so a repeated action yields its latest intent.
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if (broadcasts.get(i).getAction().equals(action)) return broadcasts.get(i);
        return null;
    }

    AudioCacheService cacheService()
    {
        // Built and created once per test, so every start and direct call reaches the same
        // instance and its state.
        if (cache==null) cache = Robolectric.buildService(AudioCacheService.class).create();
        return cache.get();
    }

    /** Starts a service as a client would, then runs what was started until nothing is left. */
    void start(Intent intent) throws Exception
    {
        context.startService(intent);
        run();
    }

    void run() throws Exception
    {
        // Pops started intents one at a time and idles the main looper after each, so broadcasts
        // and posted results land before the next intent. A service started during handling is
        // picked up by the same loop.
        for (Intent intent; (intent = shadowOf(context).getNextStartedService())!=null; idle()) {
            String type = intent.getComponent().getClassName();
            if (type.equals(AudioCacheService.class.getName())) {
                cacheService();
                cache.withIntent(intent).startCommand(0, 1);
            } else {
                // Any other service must be an IntentService subclass, or asSubclass throws. Each
                // gets a fresh instance, has its protected onHandleIntent called by reflection on
                // this thread, and is then destroyed.
                IntentService service = Robolectric.buildService(Class.forName(type).asSubclass(IntentService.class), intent).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            }
        }
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
}
