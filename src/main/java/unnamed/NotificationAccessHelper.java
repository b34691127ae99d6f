/*
 * Groups several unrelated jobs around two untyped fields, context and componentName, whose real
 * types depend on the method used. It can hold a WorkDatabase_Impl for the dependency query, a
 * Context and ComponentName for the notification-listener and settings helpers, or a map and
 * ResultHolder for the Flutter method-call handler. Each settings opener builds an ordered list of
 * intents and hands it to startFirstAvailableActivity, which launches the first one the system
 * accepts. The int constructor instead fills the fields with a lock and linked map, or for kind 4
 * a LongSparseArray and PriorityQueue.
 */
package unnamed;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.LongSparseArray;

import androidx.work.impl.WorkDatabase_Impl;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.locks.ReentrantLock;

public final class NotificationAccessHelper implements MethodCallHandler {
    public static NotificationAccessHelper instance;
    public Object context;
    public Object componentName;

    /**
     * Returns, in cursor order, the ids of work specs that list id as a prerequisite; the list is
     * empty when none do.
     */
    public ArrayList getDependentWorkSpecIds(String id) {
        var statement = SqlStatement.acquire("SELECT work_spec_id FROM dependency WHERE prerequisite_id=?", 1);
        statement.bindString(id, 1);
        var db = (WorkDatabase_Impl)context;
        // Room check that throws if this blocking query runs inside a suspending transaction.
        db.assertNotSuspendingTransaction();
        Cursor cursor = DbUtil.query(db, statement);

        try {
            // Presized to the row count so adding rows never grows the list.
            var result = new ArrayList(cursor.getCount());

            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }

            return result;
        }
        finally {
            // Runs on every exit, including exceptions, so the cursor is closed and the acquired
            // statement is released.
            cursor.close();
            statement.release();
        }
    }

    public boolean isNotificationListenerEnabled() {
        ComponentName expected = (ComponentName)componentName;
        // Before API 27 the secure setting of enabled listeners is parsed by hand; from API 27 on,
        // NotificationManager answers directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            String enabledListeners = Settings.Secure.getString(((Context)context).getContentResolver(), "enabled_notification_listeners");
            if (enabledListeners == null) {
                return false;
            }

            // Entries are flattened component names separated by ':'
            Iterable parts = StringUtil.split(enabledListeners, ":");
            List<ComponentName> names = new ArrayList<>();
            for (String part : (Iterable<String>) parts) {
                // Malformed entries come back as null and are skipped.
                ComponentName name = ComponentName.unflattenFromString(part);
                if (name != null) {
                    names.add(name);
                }
            }

            if (names.isEmpty()) {
                return false;
            }

            for (ComponentName name : names) {
                if (ComponentNames.isSameComponent(name, expected)) {
                    return true;
                }
            }
            return false;
        }
        else {
            NotificationManager notificationManager = ((Context)context).getSystemService(NotificationManager.class);
            // A missing NotificationManager is treated as access not granted.
            if (notificationManager == null || !notificationManager.isNotificationListenerAccessGranted(expected)) {
                return false;
            }

        }
        return true;
    }

    public boolean openAppDetailsSettings(Activity activity) {
        // Only one intent, so the result is false if this app's details screen cannot be opened.
        List<Intent> intents = DatabaseUtil.singletonList(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", ((Context)context).getPackageName(), null)));

        return startFirstAvailableActivity(activity, intents);
    }

    public boolean openBatteryOptimizationSettings(Activity activity) {
        // The battery optimization list is tried first, with this app's details page as the
        // fallback.
        List<Intent> intents = IntentListBuilder.of(new Intent[]{new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"), new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", ((Context)context).getPackageName(), null))});
        return startFirstAvailableActivity(activity, intents);
    }

    public boolean openNotificationListenerSettings(Activity activity) {
        IntentList intents = DatabaseUtil.newIntentList();
        // On API 30 and above the detail page for this exact listener is tried before the generic
        // listener list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            intents.add(new Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS").putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME", ((ComponentName)componentName).flattenToString()));
        }

        intents.add(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
        List<Intent> intentList = DatabaseUtil.toList(intents);
        return startFirstAvailableActivity(activity, intentList);
    }

    /**
     * Tries intents in order; ActivityNotFoundException or SecurityException moves on to the next,
     * the first launch returns true, and an empty or exhausted list returns false.
     */
    public boolean startFirstAvailableActivity(Activity activity, List<Intent> intents) {
        Iterator intentsIterator = intents.iterator();

        do {
            if (!intentsIterator.hasNext()) {
                return false;
            }

            Intent intent = (Intent)intentsIterator.next();
            try {
                if (activity != null) {
                    activity.startActivity(intent);
                } else {
                    ((Context)context).startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }

                return true;
            } catch (ActivityNotFoundException|SecurityException ignored) {
                continue;
            }
        } while(true);
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // Here componentName must be a ResultHolder, and context caches the map last sent back.
        ResultData resultData = (ResultData)((ResultHolder)componentName).value;
        if (resultData == null) {
            // With no result data yet, the cached map is returned for any method name.
            result.success((Map)context);
            return;
        }
        // getKeyboardState is the only method handled.
        if (!call.method.equals("getKeyboardState")) {
            result.notImplemented();
            return;
        }
        try {
            // Caches an unmodifiable view of the first result entry's value, so the next call
            // without data returns it.
            context = Collections.unmodifiableMap(((ValueHolder) ((ResultEntry[]) resultData.results)[0]).value);
        }
        catch (IllegalStateException e) {
            result.error("error", e.getMessage(), null);
        }
        result.success((Map)context);
    }

    public NotificationAccessHelper(int kind) {
        // Kind 4 gets a LongSparseArray and PriorityQueue; every other kind gets a ReentrantLock
        // and insertion-ordered LinkedHashMap.
        switch (kind) {
            case 4:
                context = new LongSparseArray();
                componentName = new PriorityQueue();
                break;
            default:
                context = new ReentrantLock();
                componentName = new LinkedHashMap();
        }

    }

    public NotificationAccessHelper() {}
}
