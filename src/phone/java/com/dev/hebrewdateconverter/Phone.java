/*
 * Drives the app end to end under Robolectric. start launches ConverterStub before setting up
 * MainActivity, so the proxy properties are in place for the first request. act turns one text
 * action into a widget event, settle pumps the main looper until the request in hTTPTasker is
 * done, and print dumps the pickers, result lines, progress layout and any open dialog. run reads
 * the actions from system properties, prints after each one, then draws the window into a PNG;
 * MainActivityTest reuses start, settle, scroll, main and offline.
 */
package com.dev.hebrewdateconverter;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import converter.ConverterStub;

import java.io.FileOutputStream;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The phone: starts MainActivity under Robolectric with the converter stand-in, does a person's
 * part and prints what the screen shows after each step. Run it with
 * mvn -q test -Dtest=Phone -Dactions="..." [-Dlang=iw] [-Dpng=target/screen.png]
 * Actions, separated by ';': greg YYYY-MM-DD, sunset, day N, month N, year N, reset, cancel,
 * offline (nothing answers at the proxy any more).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone
{
    /** Sets the phone's clock to now: Robolectric's starts in 1970, the app's own Calendar reads the real one. */
    public static MainActivity start() throws Exception
    {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ConverterStub.start();
        // setupActivity takes the activity through create, start and resume; settle then waits out
        // any request started along the way.
        return settle(Robolectric.setupActivity(MainActivity.class));
    }

    /** Runs the main looper until the latest request has ended. */
    public static MainActivity settle(MainActivity activity) throws InterruptedException
    {
        // The wait is capped at 20 seconds of wall time with 20 ms sleeps, because the request's
        // background work runs off the main thread while its result callbacks only run when the
        // paused main looper is idled. On timeout it simply returns without failing.
        for(long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20))
        {
            shadowOf(Looper.getMainLooper()).idle();
            // A null hTTPTasker means no request was ever made. Any status other than RUNNING,
            // PENDING or FINISHED, also ends the wait.
            if(activity.hTTPTasker == null || activity.hTTPTasker.getStatus() != AsyncTask.Status.RUNNING) break;
        }
        // One last idle runs whatever the finished request posted, such as view updates or a
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** What a finished scroll does: sets the value and tells the picker's listener. */
    public static void scroll(NumberPicker picker, int value)
    {
        // setValueInternal is NumberPicker's private setter; passing true makes it call the
        // OnValueChangeListener, which the public setValue (it passes false) does not.
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }

    public static MainFragmnet main(MainActivity activity)
    {
        // Looked up by the tag MainActivity gave the fragment, so it still resolves after a
        // recreation.
        return (MainFragmnet)activity.getSupportFragmentManager().findFragmentByTag(Brain.MAIN_FRAGMENT_TAG);
    }

    public static void offline() throws Exception
    {
        // Port 0 picks a free port, and closing the socket at the end of the try leaves nothing
        // listening there, so later requests through the proxy fail to connect.
        try(ServerSocket socket = new ServerSocket(0))
        {
            System.setProperty("http.proxyPort", Integer.toString(socket.getLocalPort()));
        }
    }

    private static void act(MainActivity activity, String action) throws Exception
    {
        String[] words = action.trim().split("\\s+");
        MyDatePicker hebrew = main(activity).hebrewFragment.dp;
        switch(words[0])
        {
            case "greg":
                String[] ymd = words[1].split("-");
                // DatePicker months are 0-based, so "greg 2024-04-23" becomes updateDate(2024, 3,
                // 23).
                main(activity).gentileFragment.dp.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
                break;
            // performClick toggles the checkbox and runs its click listener, as a tap would.
            case "sunset": activity.findViewById(R.id.checkBoxSunset).performClick(); break;
            case "day": scroll(hebrew.npDay, Integer.parseInt(words[1])); break;
            case "month": scroll(hebrew.npMonth, Integer.parseInt(words[1])); break;
            case "year": scroll(hebrew.npYear, Integer.parseInt(words[1])); break;
            case "reset": activity.findViewById(R.id.btnReset).performClick(); break;
            // cancel() runs the dialog's cancel listener, unlike dismiss; with no dialog ever
            // shown getLatestDialog gives null and this throws.
            case "cancel": ShadowAlertDialog.getLatestDialog().cancel(); break;
            case "offline": offline(); break;
            // An unknown word aborts the whole run.
            default: throw new IllegalArgumentException("Unknown action: " + action);
        }
        // Every action, offline included, is followed by settle so print sees the outcome of any
        // request it started.
        settle(activity);
    }

    private static void print(MainActivity activity)
    {
        MainFragmnet main = main(activity);
        DatePicker greg = main.gentileFragment.dp;
        MyDatePicker hebrew = main.hebrewFragment.dp;
        System.out.printf("  Gregorian picker: %d-%02d-%02d   after sunset: %s%n", greg.getYear(), greg.getMonth() + 1,
                greg.getDayOfMonth(), ((CheckBox)activity.findViewById(R.id.checkBoxSunset)).isChecked() ? "[x]" : "[ ]");
        // npMonth's value is 1-based while the displayed-names array is 0-based, hence the minus
        // one: value 13 reads index 12.
        System.out.printf("  Hebrew pickers:   %d %s %d%n", hebrew.npDay.getValue(),
                hebrew.npMonth.getDisplayedValues()[hebrew.npMonth.getValue() - 1], hebrew.npYear.getValue());
        System.out.println("  tvWeek:       " + main.tvWeek.getText());
        System.out.println("  tvDate:       " + main.tvDate.getText());
        System.out.println("  tvHebrewDate: " + main.tvHebrewDate.getText());
        System.out.println("  progress (ll): " + (activity.findViewById(R.id.ll).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        // The latest dialog may already be closed, so isShowing keeps a cancelled or dismissed one
        // from being printed again.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if(dialog != null && dialog.isShowing())
            System.out.println("  dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
    }

    @Test
    public void run() throws Exception
    {
        String lang = System.getProperty("lang", "");
        // The qualifiers are set before start so MainActivity is created with that locale's
        // resources; with iw the two date lines trade places, as hebrewPhoneSwapsTheDateLines
        // checks.
        if(!lang.isEmpty()) RuntimeEnvironment.setQualifiers(lang);
        MainActivity activity = start();
        System.out.println("> start" + (lang.isEmpty() ? "" : " (language " + lang + ")"));
        print(activity);
        // A missing or empty actions property splits into one blank entry, which the blank check
        // skips, as it does one left by a trailing ';'.
        for(String action : System.getProperty("actions", "").split(";"))
        {
            if(action.trim().isEmpty()) continue;
            System.out.println("> " + action.trim());
            act(activity, action);
            print(activity);
        }

        // GraphicsMode NATIVE makes draw produce real pixels, and the decor view already has its
        // window size from setup.
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream throws if the folder in this path does not exist.
        String png = System.getProperty("png", "target/screen.png");
        try(FileOutputStream out = new FileOutputStream(png))
        {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + png);
    }
}
