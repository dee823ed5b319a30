/*
 * Ties the two date pickers, the result text views and the hebcal converter request together
 * through static methods. init wires the reset button to put both pickers on today's date and
 * rerun the conversion for the current direction. Gregorian-to-Hebrew is converted locally with
 * JewishCalendar and HebrewDateFormatter in convertGregToHebAndDisplay. Hebrew-to-Gregorian runs
 * buildTheLink, then an HTTPTasker request, then hereIsTheString, which parses the JSON with
 * fillData and shows it with displayTheData. The shared static isGregToHeb flag tells the reset
 * button and displayTheData which direction was last run, so buildTheLink or
 * convertGregToHebAndDisplay must run before either reads it.
 */
package com.dev.hebrewdateconverter;

import android.content.Context;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import com.kosherjava.zmanim.hebrewcalendar.HebrewDateFormatter;
import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar;

import org.json.JSONObject;

public class Brain
{
    /**
     * Key used to look up MainFragmnet in the activity's support fragment manager, both here and
     * in HTTPTasker.
     */
    public static final String MAIN_FRAGMENT_TAG = "mainFragment";
    /**
     * Boxed flag that stays null until buildTheLink or convertGregToHebAndDisplay assigns it.
     */
    private static Boolean isGregToHeb;
    //--------------------------------------------------------------------------------------------------------------------------
    public static void init(Context context)
    {
        // context must be the MainActivity. The listener looks the fragments up again on every
        // click, so it always uses the ones attached at that moment.
        ImageButton btnReset = (ImageButton)((MainActivity)context).findViewById(R.id.btnReset);
        btnReset.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainFragmnet mainFragmnet = (MainFragmnet)((MainActivity)context).getSupportFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG);
                GentileFragment gregFragment = mainFragmnet.gentileFragment;
                HebrewFragment hebFragment = mainFragmnet.hebrewFragment;

                Calendar c = Calendar.getInstance();
                int mYear  = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay   = c.get(Calendar.DAY_OF_MONTH);
                // DatePicker months are zero-based like Calendar.MONTH, so the value passes
                // through unchanged.
                gregFragment.dp.updateDate(mYear, mMonth, mDay);

                // JewishCalendar numbers months from Nisan = 1, which matches picker slots 1 to 12
                // in MyDatePicker.
                JewishCalendar jd = new JewishCalendar(c.getTime());
                hebFragment.dp.npYear.setValue(jd.getJewishYear());
                int hebMonth = jd.getJewishMonth();
                // In a leap year the picker's Adar I and Adar II are slots 13 and 14, one past
                // JewishCalendar's ADAR and ADAR_II.
                if(jd.isJewishLeapYear() && hebMonth >= JewishCalendar.ADAR) hebMonth++;
                hebFragment.dp.npMonth.setValue(hebMonth);
                hebFragment.dp.npDay.setValue(jd.getJewishDayOfMonth());

                // Only the direction last run is recalculated and redrawn; the other picker just
                // receives today's values.
                if(isGregToHeb)gregFragment.recalculate();
                else hebFragment.recalculate();
            }
        });
    }
    //--------------------------------------------------------------------------------------------------------------------------
    public static void hereIsTheString(String jsonString, Context context)
    {
        // Entry point for HTTPTasker.onPostExecute once the response body is JSON without an
        // error.
        Data d = fillData(jsonString);
        displayTheData(d, context);
    }
    //--------------------------------------------------------------------------------------------------------------------------
    public static Data fillData(String jsonString)
    {
        // Gson fills Data's fields by matching JSON keys to field names. An empty body makes Gson
        // return null, and the dereference below then lands in the catch.
        Gson gson = new Gson();
        Data data = gson.fromJson(jsonString, Data.class);

        try
        {
            // hebrew is read again with org.json. Any failure, such as a missing key or a body
            // that isn't JSON, is swallowed and leaves the Gson value in place.
            JSONObject jo = new JSONObject(jsonString);
            data.hebrew = jo.getString("hebrew");
        }
        catch(Exception e)
        {
        }

        return data;
    }
    //--------------------------------------------------------------------------------------------------------------------------
    public static void displayTheData(Data d, Context context)
    {
        //ui
        MainFragmnet mainFragmnet = (MainFragmnet)((MainActivity)context).getSupportFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG);
        NumberPicker npHebrewMonth = mainFragmnet.hebrewFragment.dp.npMonth;
        GentileFragment gregFragment = mainFragmnet.gentileFragment;
        TextView tvWeek = mainFragmnet.tvWeek;
        TextView tvHebrewDate = mainFragmnet.tvHebrewDate;
        TextView tvDate = mainFragmnet.tvDate;
        SimpleDateFormat sdf;
        String dayOfWeek="";

        // In Gregorian-to-Hebrew mode the weekday comes from the Gregorian picker; otherwise it
        // comes from the gy/gm/gd fields of the response.
        if(isGregToHeb)
        {
            Calendar c = Calendar.getInstance();
            c.set(gregFragment.dp.getYear(), gregFragment.dp.getMonth(), gregFragment.dp.getDayOfMonth());
            // "EEEE" gives the full weekday name in the default locale.
            sdf = new SimpleDateFormat("EEEE");
            dayOfWeek = sdf.format(c.getTime());
            tvWeek.setText(dayOfWeek);
        }
        else
        {
            // gm arrives as text and is parsed, then reduced by 1 because GregorianCalendar months
            // are zero-based. For example, "3" becomes index 2, which is March.
            GregorianCalendar c = new GregorianCalendar(d.gy, Integer.parseInt(d.gm) - 1, d.gd);
            sdf = new SimpleDateFormat("EEEE");
            dayOfWeek = sdf.format(c.getTime());
            tvWeek.setText(dayOfWeek);
        }

        String language = getLocale(context).getLanguage();
        // With a Hebrew UI the Hebrew-letter string goes to tvDate and the other text to
        // tvHebrewDate; any other language swaps the two views.
        if(language.equals("iw") || language.equals("he") || language.equals("il"))
        {
            if(isGregToHeb)
            {
                // Joined as "day month, year" from the hd, hm and hy fields of the response.
                tvHebrewDate.setText(d.hd + " " + d.hm + ", " + d.hy);
            }
            else
            {
                GregorianCalendar gc = new GregorianCalendar(d.gy, Integer.parseInt(d.gm) - 1, d.gd);
                // The LONG date style follows the device's default locale.
                String formatted = DateFormat.getDateInstance(DateFormat.LONG).format(gc.getTime());

                tvHebrewDate.setText(formatted);
            }

            tvDate.setText(d.hebrew);
        }
        else
        {
            if(isGregToHeb)
            {
                tvDate.setText(d.hd + " " + d.hm + ", " + d.hy);
            }
            else
            {
                GregorianCalendar gc = new GregorianCalendar(d.gy, Integer.parseInt(d.gm) - 1, d.gd);
                String formatted = DateFormat.getDateInstance(DateFormat.LONG).format(gc.getTime());

                tvDate.setText(formatted);
            }

            tvHebrewDate.setText(d.hebrew);
        }

        // In Hebrew-to-Gregorian mode, the Adar name returned by the server moves the month picker
        // to slot 12, 13 or 14. Any other month name leaves the picker unchanged.
        if(!isGregToHeb && npHebrewMonth != null)
        {
            if(d.hm.equals("Adar")) npHebrewMonth.setValue(12);
            if(d.hm.equals("Adar I")) npHebrewMonth.setValue(13);
            if(d.hm.equals("Adar II")) npHebrewMonth.setValue(14);
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------
    public static void convertGregToHebAndDisplay(boolean isAfterSundown, boolean isGregorianToHebrew, Context context)
    {
        FragmentManager mgr = ((MainActivity)context).getSupportFragmentManager();
        MainFragmnet mainFragmnet = (MainFragmnet)mgr.findFragmentByTag(MAIN_FRAGMENT_TAG);
        GentileFragment gregFragment = mainFragmnet.gentileFragment;
        TextView tvWeek = mainFragmnet.tvWeek;
        TextView tvHebrewDate = mainFragmnet.tvHebrewDate;
        TextView tvDate = mainFragmnet.tvDate;

        // Recorded so that a later reset or displayTheData call knows which direction was last
        // shown.
        isGregToHeb = isGregorianToHebrew;

        LinearLayout ll = (LinearLayout)((MainActivity)context).findViewById(R.id.ll);
        // Hides the loading row that HTTPTasker.onPreExecute shows, because this path makes no
        // request.
        ll.setVisibility(View.GONE);

        Calendar cal = Calendar.getInstance();
        // Calendar.getInstance keeps the current time of day; only the year, month and day are
        // replaced.
        cal.set(gregFragment.dp.getYear(), gregFragment.dp.getMonth(), gregFragment.dp.getDayOfMonth());
        // After sundown the Hebrew day has already begun, so the Gregorian date moves forward one
        // day first. Calendar.add carries over, so the last day of a month becomes the first day
        // of the next.
        if(isAfterSundown) cal.add(Calendar.DATE, 1);
        JewishCalendar jd = new JewishCalendar(cal.getTime());
        // JewishCalendar.toString spells the date in Latin letters, while the formatter below with
        // setHebrewFormat(true) gives Hebrew letters.
        String hebrewDateInEnglishChars = jd.toString();

        HebrewDateFormatter hdf = new HebrewDateFormatter();
        hdf.setHebrewFormat(true);
        String hebrew = hdf.format(jd);

        SimpleDateFormat sdf;
        String dayOfWeek="";

        if(isGregToHeb)
        {
            Calendar c = Calendar.getInstance();
            c.set(gregFragment.dp.getYear(), gregFragment.dp.getMonth(), gregFragment.dp.getDayOfMonth());
            sdf = new SimpleDateFormat("EEEE");
            dayOfWeek = sdf.format(c.getTime());
            tvWeek.setText(dayOfWeek);
        }
        else
        {
            GregorianCalendar c = new GregorianCalendar(2015, Calendar.MARCH, 1);
            sdf = new SimpleDateFormat("EEEE");
            dayOfWeek = sdf.format(c.getTime());
            tvWeek.setText(dayOfWeek);
        }

        String language = getLocale(context).getLanguage();
        if(language.equals("iw") || language.equals("he") || language.equals("il"))
        {
            if(isGregToHeb)
            {
                tvHebrewDate.setText(hebrewDateInEnglishChars);
            }
            else
            {
                GregorianCalendar gc = new GregorianCalendar(2015, Calendar.MARCH, 1);
                String formatted = DateFormat.getDateInstance(DateFormat.LONG).format(gc.getTime());

                tvHebrewDate.setText(formatted);
            }

            tvDate.setText(hebrew);
        }
        else
        {
            if(isGregToHeb)
            {
                tvDate.setText(hebrewDateInEnglishChars);
            }
            else
            {
                GregorianCalendar gc = new GregorianCalendar(2015, Calendar.MARCH, 1);
                String formatted = DateFormat.getDateInstance(DateFormat.LONG).format(gc.getTime());

                tvDate.setText(formatted);
            }

            tvHebrewDate.setText(hebrew);
        }

        if(!isGregToHeb)
        {
            NumberPicker npHebrewMonth = mainFragmnet.hebrewFragment.dp.npMonth;

            if(npHebrewMonth != null)
            {
                String hm="Some hebrew month";
                if(hm.equals("Adar")) npHebrewMonth.setValue(12);
                if(hm.equals("Adar I")) npHebrewMonth.setValue(13);
                if(hm.equals("Adar II")) npHebrewMonth.setValue(14);
            }
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------
    public static String buildTheLink(int day, int month, int year, Boolean isAfterSunset, Boolean isGregorianToHebrew)
    {
        // Sets the direction flag so that displayTheData, run when the response arrives, reads the
        // same direction.
        isGregToHeb = isGregorianToHebrew;

        String strSunset="";
        // The sunset flag is appended to either kind of request.
        if(isAfterSunset) strSunset="&gs=on";
        String link = "";

        // The Gregorian branch sends month unchanged, so the caller supplies the month the
        // converter expects. The Hebrew branch converts the picker slot into a month name.
        if(isGregorianToHebrew == true) //G2H
        {
            link = "http://www.hebcal.com/converter/?cfg=json"
                    + "&gy=" + Integer.toString(year) + "&gm=" + Integer.toString(month) + "&gd=" + Integer.toString(day) + "&g2h=1" + strSunset;
        }
        else //H2G
        {
            // For example, day 5 in slot 7 sends hd=5 and hm=Tishrei along with the year.
            link = "http://www.hebcal.com/converter/?cfg=json"
                    + "&hy=" + Integer.toString(year) + "&hm=" + monthToString(month) + "&hd=" + Integer.toString(day) + "&h2g=1" + strSunset;
        }

        return link;
    }
    //--------------------------------------------------------------------------------------------------------------------------
    private static String monthToString(int month)
    {
        String monthName = "";
        // Slot numbers follow MyDatePicker's order, with Nisan first. Any value outside 1 to 14
        // yields an empty string.
        switch(month)
        {
            case 1: monthName="Nisan"; break;
            case 2: monthName="Iyyar"; break;

            case 3: monthName="Sivan"; break;
            case 4: monthName="Tamuz"; break;
            case 5: monthName="Av"; break;
            case 6: monthName="Elul"; break;

            case 7: monthName="Tishrei"; break;
            case 8: monthName="Cheshvan"; break;

            case 9: monthName="Kislev"; break;
            case 10: monthName="Tevet"; break;
            case 11: monthName="Shvat"; break;
            case 12: monthName="Adar1"; break;
            case 13: monthName="Adar1"; break;
            case 14: monthName="Adar2"; break;
        }
        return monthName;
    }
    //--------------------------------------------------------------------------------------------------------------------------
    private static Locale getLocale(Context context)
    {
        Locale locale;

        // From API 24 the configuration holds a locale list whose first entry is the primary one.
        // Older versions only have the single deprecated locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        }
        else
        {
            //noinspection deprecation
            locale = context.getResources().getConfiguration().locale;
        }

        return locale;
    }
    //--------------------------------------------------------------------------------------------------------------------------
    public class Data
    {
        /**
         * Field names match the converter's JSON keys so that Gson can fill them. gm is kept as a
         * String and parsed with Integer.parseInt where it is used.
         */
        public int hy,hd,gd,gy;
        public String gm,hebrew,hm;
        public String[] events;
    }
}
