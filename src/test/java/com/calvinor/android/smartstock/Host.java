package com.calvinor.android.smartstock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android host's part under Robolectric: starts the stand-in server, starts the app as
 * the launcher does, brings up the activities and services the app starts, lets time pass and
 * saves screenshots. It sets nothing that the app sets itself.
 */
public final class Host {
    public ActivityController<? extends Activity> current;
    private int shots;

    /** Starts the stand-in server once for the JVM, outside Robolectric's class loader. */
    public static Object startServer() {
        try {
            Class<?> server = ClassLoader.getSystemClassLoader().loadClass("StubServer");
            return server.getMethod("startOnce").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server", e);
        }
    }

    /** Starts the launcher activity the way a tap on the app's icon does. */
    public Activity launch() {
        startServer();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    /** Brings up the activity an intent names or resolves to, pausing the one in front. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            ComponentName component = intent.getComponent();
            if (component == null) {
                ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            if (current != null && !current.get().isFinishing()) {
                current.pause();
            }
            ActivityController<? extends Activity> previous = current;
            current = Robolectric.buildActivity(type, intent).setup();
            if (previous != null && !previous.get().isFinishing()) {
                previous.stop();
            }
            settle(300);
            return current.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Follows the next activity that the one in front starts within a few seconds, if any. */
    public Activity follow() {
        for (int i = 0; i < 100; i++) {
            Intent next = shadowOf(current.get()).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (next != null) {
                return start(next);
            }
            settle(50);
        }
        return null;
    }

    /** Lets the given time pass on the main looper, in steps that give background work real time, and runs started services. */
    public void settle(long millis) {
        for (long step = 0; step < millis; step += 50) {
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
        }
        runServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass until the condition holds, at most maxMillis of the main looper's time; says whether it held. */
    public boolean settleUntil(BooleanSupplier condition, long maxMillis) {
        for (long waited = 0; waited < maxMillis; waited += 100) {
            if (condition.getAsBoolean()) {
                return true;
            }
            settle(100);
        }
        return condition.getAsBoolean();
    }

    @SuppressWarnings("unchecked")
    private void runServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue; // an implicit intent for another package's service (e.g. an ads SDK's): none is installed here
            }
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A manual draw gets no frame time, so view animations are shown at their end. */
    private static void endAnimations(View view) {
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).setLayoutAnimation(null);
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                endAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Saves what the activity in front shows under target/screens/. */
    public File screenshot(String name) {
        View decor = current.get().getWindow().getDecorView();
        endAnimations(decor);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + String.format("%02d", ++shots) + "-" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out;
    }
}
