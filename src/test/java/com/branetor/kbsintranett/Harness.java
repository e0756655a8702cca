package com.branetor.kbsintranett;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.navigation.Navigation;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import wordpress.IntranetServer;

/** Drives the app as a person would, against the intranet stand-in. */
final class Harness {
    private Harness() {}

    /** A fresh stand-in server with its seeded data, and the app pointed at it with no session. */
    static IntranetServer startServer() throws Exception {
        IntranetServer server = new IntranetServer(0, Paths.get("stubs/wordpress/data"));
        server.start();
        System.setProperty("kbs.baseUrl", server.baseUrl());
        UserManager.getInstance().logout();
        UserManager.getInstance().setFcmToken(null);
        RetrofitClient.clearClient();
        return server;
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the sign-in button and answers Google's sign-in screen with the given account. */
    static void signIn(MainActivity activity, String email, String name) {
        System.setProperty("google.signin.email", email);
        System.setProperty("google.signin.name", name);
        activity.findViewById(R.id.sign_in_button).performClick();
        idle();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> destination(activity) != R.id.navigation_login
                || !((android.widget.TextView) activity.findViewById(R.id.status_text)).getText().toString().startsWith("Logger"));
    }

    static int destination(MainActivity activity) {
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            idle();
        }
    }

    static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
