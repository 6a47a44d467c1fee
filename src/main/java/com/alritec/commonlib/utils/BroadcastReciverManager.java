package com.alritec.commonlib.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Receivers registered per action for a Context and dropped together with unregisterAll. They
 * are not exported: only broadcasts from this app reach them (on API 33+ by
 * RECEIVER_NOT_EXPORTED; before that by the sending app's package, checked on arrival).
 */
public class BroadcastReciverManager {

    public interface ReceiverCallback {
        void onReceive(Context context, Intent intent);
    }

    private static final BroadcastReciverManager INSTANCE = new BroadcastReciverManager();

    private static final class Entry {
        final Context context;
        final BroadcastReceiver receiver;

        Entry(Context context, BroadcastReceiver receiver) {
            this.context = context;
            this.receiver = receiver;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    private BroadcastReciverManager() {
    }

    public static BroadcastReciverManager getInstance() {
        return INSTANCE;
    }

    public void register(String action, Context context, ReceiverCallback callback) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                callback.onReceive(c, intent);
            }
        };
        IntentFilter filter = new IntentFilter(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, context.getPackageName() + ".permission.INTERNAL_BROADCAST", null);
        }
        synchronized (entries) {
            entries.add(new Entry(context, receiver));
        }
    }

    public void unregisterAll(Context context) {
        synchronized (entries) {
            for (Iterator<Entry> it = entries.iterator(); it.hasNext(); ) {
                Entry entry = it.next();
                if (entry.context == context) {
                    context.unregisterReceiver(entry.receiver);
                    it.remove();
                }
            }
        }
    }
}
