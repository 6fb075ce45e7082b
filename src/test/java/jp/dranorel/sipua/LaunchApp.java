/*
 * Drives the app from its launcher intent as a device would. installProviders first creates each
 * declared content provider. launch then fully sets up the launcher activity and follows each
 * explicit activity it starts, up to MAX_HOPS. On the last screen it collects the visible texts of
 * the activity and of any showing dialog, draws both into a PNG and writes the text report beside
 * it. main runs the same test through JUnit outside Maven and turns its result into the exit code.
 */
package jp.dranorel.sipua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (tools/start.sh): starts the launcher activity of the manifest the way the
 * device's launcher does (the Application from the manifest is created first), follows each
 * activity it starts, prints the texts of the screen it ends on and saves a screenshot of it at
 * the "screenshot" system property (default target/screenshots/launch.png). The texts also go to
 * the same path with ".txt". Its name keeps surefire's default includes from running it with the
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
    /**
     * Caps the chain of started activities so a screen that keeps starting others still ends;
     * after the tenth start, a further started intent is read but not followed.
     */
    private static final int MAX_HOPS = 10;

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StringBuilder out = new StringBuilder();
        out.append("Application: ").append(app.getClass().getName()).append('\n');

        // Providers exist before the first activity so its queries find them, as on a device.
        installProviders(app);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null || intent.getComponent() == null) {
            throw new AssertionError("The manifest names no MAIN/LAUNCHER activity.");
        }
        Activity activity = null;
        // Each hop builds the intent the previous screen started; the loop stops when a screen
        // starts no explicit activity, leaving activity as the last one built.
        for (int hop = 0; hop < MAX_HOPS && intent != null; hop++) {
            String name = intent.getComponent().getClassName();
            out.append(hop == 0 ? "Start: " : "  -> ").append(name).append('\n');
            activity = start(name, intent);
            // Idling runs what the new screen posted, so activity starts it queued are recorded
            // before the queue is read.
            shadowOf(Looper.getMainLooper()).idle();
            intent = nextStartedActivity(app, out);
        }

        shadowOf(Looper.getMainLooper()).idle();
        // activity is never null here: the launcher intent was checked above, so the loop ran at
        // least once.
        out.append("Screen: ").append(activity.getClass().getName())
                .append(activity.isFinishing() ? " (finishing)" : "").append('\n');
        appendTexts(activity.getWindow().getDecorView(), out);
        // Only the most recent dialog is reported; earlier ones are ignored.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog shown:\n");
            appendTexts(dialog.getWindow().getDecorView(), out);
        }

        File png = new File(System.getProperty("screenshot", "target/screenshots/launch.png"));
        saveScreenshot(activity, dialog != null && dialog.isShowing() ? dialog : null, png);
        out.append("Screenshot: ").append(png.getAbsolutePath()).append('\n');

        System.out.print(out);
        // The report path is the screenshot path with a trailing ".png" dropped plus ".txt":
        // launch.png gives launch.txt, while shot.jpg gives shot.jpg.txt.
        try (OutputStream os = new FileOutputStream(new File(png.getPath().replaceAll("\\.png$", "") + ".txt"))) {
            os.write(out.toString().getBytes("UTF-8"));
        }
    }

    /**
     * A device creates the package's content providers when the process starts; Robolectric only
     * on first use, so the host does it here.
     */
    public static void installProviders(Application app) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        // providers is null when the manifest declares no provider.
        if (info.providers == null) {
            return;
        }
        for (ProviderInfo provider : info.providers) {
            // Acquiring a client is what makes Robolectric create the provider; the client itself
            // is not needed, so it is closed at once.
            ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(provider.authority);
            if (client != null) {
                client.close();
            }
        }
    }

    private static Activity start(String className, Intent intent) throws Exception {
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(className).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            // Rethrown as an AssertionError so the failure names the class the intent pointed at.
            throw new AssertionError(className + " is not in the build (see pom.xml's exclusion list).", e);
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * The next activity started by any context of the app; implicit intents are printed and
     * skipped.
     */
    private static Intent nextStartedActivity(Application app, StringBuilder out) {
        Intent next;
        // Drains the recorded starts in order; an intent without a component cannot be built as a
        // class, so it is only logged. Returning null ends launch's loop.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) {
                return next;
            }
            out.append("  (implicit: ").append(next).append(")\n");
        }
        return null;
    }

    private static void appendTexts(View root, StringBuilder out) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        for (String t : texts) {
            out.append("  ").append(t).append('\n');
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree, so none of its descendants are
        // visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText();
            // An empty EditText reports its hint in brackets, e.g. hint "Number" gives "[Number]",
            // so hints stay distinct from typed text.
            if (TextUtils.isEmpty(text) && view instanceof EditText && !TextUtils.isEmpty(tv.getHint())) {
                text = "[" + tv.getHint() + "]";
            }
            if (!TextUtils.isEmpty(text)) {
                // Newlines become spaces so each text keeps to one report line.
                texts.add(text.toString().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Draws the activity's window and, centred over it, a dialog shown on top.
     */
    private static void saveScreenshot(Activity activity, Dialog dialog, File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Math.max keeps both sizes at 1 or more, because createBitmap rejects a zero size, which
        // a decor that was never laid out would give.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        decor.draw(canvas);
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            // A width of 0 means the dialog window was never laid out. It is measured to at most
            // 90% of the bitmap width and its full height, e.g. 648 px on a 720 px bitmap.
            if (d.getWidth() == 0) {
                d.measure(View.MeasureSpec.makeMeasureSpec(bmp.getWidth() * 9 / 10, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(bmp.getHeight(), View.MeasureSpec.AT_MOST));
                d.layout(0, 0, d.getMeasuredWidth(), d.getMeasuredHeight());
            }
            // Half-transparent black dims the activity behind the dialog.
            canvas.drawARGB(0x80, 0, 0, 0);
            canvas.save();
            // Centres the dialog: a 648 px dialog on a 720 px bitmap is shifted (720 - 648) / 2 =
            // 36 px right.
            canvas.translate((bmp.getWidth() - d.getWidth()) / 2f, (bmp.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
        // The absolute form gives a bare file name a parent directory to create.
        File dir = png.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (OutputStream os = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    /**
     * Runs the start command outside Maven's test phase: java -cp (test class path)
     * jp.dranorel.sipua.LaunchApp [screenshot.png]
     */
    public static void main(String[] args) {
        // Both properties are set before runClasses, because launch reads "screenshot" only when
        // it runs.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        if (args.length > 0) {
            System.setProperty("screenshot", args[0]);
        }
        Result result = JUnitCore.runClasses(LaunchApp.class);
        for (org.junit.runner.notification.Failure f : result.getFailures()) {
            StringWriter sw = new StringWriter();
            f.getException().printStackTrace(new PrintWriter(sw));
            System.err.println(sw);
        }
        // The exit code is 0 only when the launch test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
