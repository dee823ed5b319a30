/*
 * Checks the app's conversions end to end through Phone: each test starts a fresh MainActivity
 * with ConverterStub answering, then works the Gregorian DatePicker, the sunset checkbox, the
 * Hebrew NumberPickers or the reset button. It waits with Phone.settle and compares the three
 * result lines. Expected values are either fixed dates around 15 Nisan 5784 (23 April 2024) or
 * computed for today with zmanim's JewishCalendar. Two tests swap the server's handler or close
 * the proxy port to see how split answers and failed requests are shown.
 */
package com.dev.hebrewdateconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.kosherjava.zmanim.hebrewcalendar.HebrewDateFormatter;
import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar;
import com.sun.net.httpserver.HttpServer;

import converter.ConverterStub;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Expected Hebrew line for 23 April 2024, shared by several tests and by the replaced handler
     * in answerThatArrivesInTwoPartsIsReadWhole.
     */
    private static final String NISAN_15_LETTERS = "ט״ו ניסן תשפ״ד";
    private MainActivity activity;
    private MainFragmnet main;
    private MyDatePicker hebrew;

    @Before
    public void start() throws Exception
    {
        activity = Phone.start();
        main = Phone.main(activity);
        hebrew = main.hebrewFragment.dp;
    }

    private void assertLines(String week, String date, String hebrewDate)
    {
        assertEquals(week, main.tvWeek.getText().toString());
        assertEquals(date, main.tvDate.getText().toString());
        assertEquals(hebrewDate, main.tvHebrewDate.getText().toString());
    }

    /**
     * setHebrewFormat(true) gives the Hebrew-letter form, the same call ConverterStub uses for its
     * "hebrew" field, so expectations for today match both the phone and the server path.
     */
    private static String letters(JewishCalendar jc)
    {
        HebrewDateFormatter hdf = new HebrewDateFormatter();
        hdf.setHebrewFormat(true);
        return hdf.format(jc);
    }

    private void setGregorian(int year, int month, int day) throws Exception
    {
        // month is 0-based like the Calendar constants: Calendar.APRIL is 3.
        main.gentileFragment.dp.updateDate(year, month, day);
        Phone.settle(activity);
    }

    /** Sets day and month, then scrolls the year picker, whose listener sends the request. */
    private void scrollHebrew(int day, int month, int year) throws Exception
    {
        // setValue does not call the listener, so only the year scroll sends a request, with day
        // and month already in place.
        hebrew.npDay.setValue(day);
        hebrew.npMonth.setValue(month);
        Phone.scroll(hebrew.npYear, year);
        // Checked before settle: the progress layout shows as soon as the request goes out.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll).getVisibility());
        Phone.settle(activity);
    }

    private void assertGregorianPickerShowsToday()
    {
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR), main.gentileFragment.dp.getYear());
        assertEquals(now.get(Calendar.MONTH), main.gentileFragment.dp.getMonth());
        assertEquals(now.get(Calendar.DAY_OF_MONTH), main.gentileFragment.dp.getDayOfMonth());
    }

    @Test
    public void startShowsTodayInBothCalendars()
    {
        assertGregorianPickerShowsToday();
        Date now = new Date();
        JewishCalendar today = new JewishCalendar(now);
        // The weekday uses the default-locale "EEEE" pattern; tvDate is expected to hold
        // JewishCalendar.toString, the transliterated form seen as "15 Nissan, 5784" below.
        assertLines(new SimpleDateFormat("EEEE").format(now), today.toString(), letters(today));
    }

    @Test
    public void gregorianDateIsConvertedOnThePhone() throws Exception
    {
        setGregorian(2024, Calendar.APRIL, 23);
        // A Gregorian change is converted on the phone without the server, so no request is
        // involved.
        assertLines("Tuesday", "15 Nissan, 5784", NISAN_15_LETTERS);
    }

    @Test
    public void afterSunsetConvertsTheNextDayUntilUnticked() throws Exception
    {
        setGregorian(2024, Calendar.APRIL, 23);
        // Ticking the box moves the Hebrew date one day on, 15 to 16 Nisan, while the weekday
        // stays Tuesday; unticking brings back 15.
        activity.findViewById(R.id.checkBoxSunset).performClick();
        assertLines("Tuesday", "16 Nissan, 5784", "ט״ז ניסן תשפ״ד");
        activity.findViewById(R.id.checkBoxSunset).performClick();
        assertLines("Tuesday", "15 Nissan, 5784", NISAN_15_LETTERS);
    }

    @Test
    public void resetAfterGregorianConversionShowsTodayOnBothPickers() throws Exception
    {
        setGregorian(2024, Calendar.APRIL, 23);
        activity.findViewById(R.id.btnReset).performClick();
        Phone.settle(activity);

        // Reuses the start test's assertions, then checks the Hebrew pickers directly.
        startShowsTodayInBothCalendars();
        JewishCalendar today = new JewishCalendar(new Date());
        assertEquals(today.getJewishDayOfMonth(), hebrew.npDay.getValue());
        // From Adar on in a leap year the picker's value is JewishCalendar's month plus one: Adar
        // (12) expects 13 and Adar II (13) expects 14, while Nisan (1) expects 1 in any year.
        boolean leapAdar = today.isJewishLeapYear() && today.getJewishMonth() >= JewishCalendar.ADAR;
        assertEquals(today.getJewishMonth() + (leapAdar ? 1 : 0), hebrew.npMonth.getValue());
        assertEquals(today.getJewishYear(), hebrew.npYear.getValue());
    }

    @Test
    @Config(qualifiers = "iw")
    public void hebrewPhoneSwapsTheDateLines() throws Exception
    {
        setGregorian(2024, Calendar.APRIL, 23);
        // Under iw, tvDate holds the letter form and tvHebrewDate the transliterated one, the
        // reverse of the English order.
        assertEquals(NISAN_15_LETTERS, main.tvDate.getText().toString());
        assertEquals("15 Nissan, 5784", main.tvHebrewDate.getText().toString());

        scrollHebrew(15, 1, 5784);
        assertEquals(NISAN_15_LETTERS, main.tvDate.getText().toString());
        // After a Hebrew scroll, tvHebrewDate holds the Gregorian date in the default locale's
        // LONG style, so the expectation is built with the same formatter instead of a fixed
        // string.
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(new JewishCalendar(5784, 1, 15).getGregorianCalendar().getTime()),
                main.tvHebrewDate.getText().toString());
    }

    @Test
    public void hebrewDateIsConvertedByTheServiceAndAdarMovesToItsSlot() throws Exception
    {
        scrollHebrew(15, 1, 5784);
        // Month value 1 is Nisan; the server's answer 2024-04-23 appears as "April 23, 2024".
        assertLines("Tuesday", "April 23, 2024", NISAN_15_LETTERS);
        // GONE rather than INVISIBLE once the answer has arrived.
        assertEquals(View.GONE, activity.findViewById(R.id.ll).getVisibility());

        Phone.scroll(hebrew.npMonth, 12);
        Phone.settle(activity);
        assertLines("Saturday", "February 24, 2024", "ט״ו אדר א׳ תשפ״ד");
        assertEquals(13, hebrew.npMonth.getValue());
    }

    @Test
    public void answerThatArrivesInTwoPartsIsReadWhole() throws Exception
    {
        HttpServer server = ConverterStub.start();
        // Swaps the handler on the server that start() already made the proxy, keeping its port.
        server.removeContext("/");
        server.createContext("/", exchange -> {
            byte[] body = ("{\"gy\":2024,\"gm\":\"4\",\"gd\":23,\"hy\":5784,\"hm\":\"Nisan\",\"hd\":15,\"hebrew\":\""
                    + NISAN_15_LETTERS + "\"}").getBytes(StandardCharsets.UTF_8);
            // The full length is declared up front, so the client has to keep reading past the
            // first 10 bytes to get a complete body.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body, 0, 10);
            out.flush();
            // The 300 ms pause makes the first 10 bytes arrive on their own.
            try { Thread.sleep(300); } catch(InterruptedException e) {}
            out.write(body, 10, body.length - 10);
            out.close();
        });

        scrollHebrew(15, 1, 5784);
        assertLines("Tuesday", "April 23, 2024", NISAN_15_LETTERS);
        server.stop(0);
    }

    @Test
    public void dayTheMonthLacksShowsTheErrorAndCancelGoesToDay29OfTheMonthBefore() throws Exception
    {
        // Cheshvan (value 8) of 5784 has 29 days, so day 30 makes ConverterStub answer 400 with a
        // message containing "range".
        scrollHebrew(30, 8, 5784);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("range"));

        // Cancelling moves the pickers to 29 of month 7 (Tishrei), whose date, 14 October 2023, is
        // fetched and shown.
        dialog.cancel();
        Phone.settle(activity);
        assertEquals(29, hebrew.npDay.getValue());
        assertEquals(7, hebrew.npMonth.getValue());
        assertLines("Saturday", "October 14, 2023", "כ״ט תשרי תשפ״ד");
    }

    @Test
    public void noAnswerShowsTheGenericError() throws Exception
    {
        // The proxy now points at a closed port, so no server message comes back and the dialog
        // shows error_des_string instead.
        Phone.offline();
        scrollHebrew(15, 1, 5784);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error_des_string), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void resetAfterHebrewConversionAsksTheServiceForToday() throws Exception
    {
        scrollHebrew(15, 1, 5784);
        activity.findViewById(R.id.btnReset).performClick();
        Phone.settle(activity);

        Date now = new Date();
        // Here tvDate expects today's Gregorian LONG date, not the transliterated Hebrew one the
        // start test expects, since the last conversion ran from the Hebrew side.
        assertLines(new SimpleDateFormat("EEEE").format(now), DateFormat.getDateInstance(DateFormat.LONG).format(now),
                letters(new JewishCalendar(now)));
    }
}
