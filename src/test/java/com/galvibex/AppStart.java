package com.galvibex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (start.sh), not a test: it asserts nothing, and surefire, which runs only *Test classes,
 * leaves it out. It boots UberSocialApplication and the launcher, GalvibexClient, under Robolectric (the
 * stand-in server comes up with AppTestRunner), follows the screens the app opens, and leaves in target/start/
 * what each shows: NN-Screen.txt (its visible texts, a shown dialog's included) and NN-Screen.png.
 * <p>With no account the launcher opens GalvibexSplash; the start then presses its setup button (EULA dialog).
 * With -Dstart.user=NAME (a stand-in user: alice, bob, carol, dave; password NAME-pw) it goes on: accepts the
 * EULA, signs in on LoginDialog and shows the home timeline that GalvibexClient, getting the sign-in's result, opens
 * for that account.
 */
@RunWith(AppTestRunner.class)
public class AppStart {
    private final File out = new File("target/start");
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private Activity opener;   // the screen that started the last one followed
    private int step;

    @Test
    public void start() throws Exception {
        out.mkdirs();
        Fixtures.reset();
        String user = System.getProperty("start.user", "");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = follow(launch(GalvibexClient.class, launcher));
        if (screen instanceof GalvibexSplash) {
            screen.findViewById(R.id.setup).performClick();
            ShadowLooper.idleMainLooper();
            record(screen);
            if (user.isEmpty()) return;
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            screen = follow(screen);
        }
        if (screen instanceof LoginDialog && !user.isEmpty()) {
            ((EditText) screen.findViewById(R.id.username)).setText(user);
            ((EditText) screen.findViewById(R.id.password)).setText(user + "-pw");
            record(screen);
            ((Button) screen.findViewById(R.id.save)).performClick();
            for (int i = 0; i < 100 && !screen.isFinishing() && shadowOf(screen).peekNextStartedActivity() == null; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
            // Signed in, the sign-in screen closes and hands its result to the screen that opened it, which comes
            // back showing the account's timeline.
            Activity login = screen, caller = opener;
            if (follow(login) == login && login.isFinishing()) {
                shadowOf(caller).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
                controllers.get(caller).pause().resume();
                follow(caller);
            }
        }
    }

    /** Records the screen, then each screen it starts, in turn; returns the last. */
    private Activity follow(Activity screen) throws Exception {
        ShadowLooper.idleMainLooper();
        record(screen);
        Intent next;
        while ((next = shadowOf(screen).getNextStartedActivity()) != null && next.getComponent() != null) {
            opener = screen;
            screen = launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            ShadowLooper.idleMainLooper();
            record(screen);
        }
        return screen;
    }

    /** Creates the screen, and shows it unless it finished in onCreate (as Android does). */
    private Activity launch(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    private void record(Activity screen) throws Exception {
        String name = String.format("%02d-%s", ++step, screen.getClass().getSimpleName());
        try (PrintWriter text = new PrintWriter(new File(out, name + ".txt"), "UTF-8")) {
            text.println("== " + screen.getClass().getName() + (screen.isFinishing() ? " (finishing)" : ""));
            texts(screen.getWindow().getDecorView(), text);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                text.println("== dialog");
                texts(dialog.getWindow().getDecorView(), text);
                draw(dialog.getWindow().getDecorView(), name + "-dialog");
            }
        }
        draw(screen.getWindow().getDecorView(), name);
        System.out.println("start: " + name + " -> " + new File(out, name + ".txt"));
    }

    private static void texts(View view, PrintWriter text) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), text);
        }
    }

    private void draw(View view, String name) throws Exception {
        if (view.getWidth() == 0 || view.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}
