package com.dev.hebrewdateconverter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

public class MyDatePicker extends LinearLayout
{
    /**
     * Public and set in the constructor. HebrewFragment attaches the value listeners; Brain and
     * HTTPTasker set the values.
     */
    public NumberPicker npDay,npMonth,npYear;

    public MyDatePicker(Context context)
    {
        // Delegates to the two-argument constructor with no attributes.
        this(context, null);
    }

    //---------------------------------------------------------------------------------------------------------------------------------------
    public MyDatePicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, the layout's children go inside this view, so the findViewById
        // calls below find them.
        inflater.inflate(R.layout.my_date_picker, this, true);

        npDay   = (NumberPicker)findViewById(R.id.npDay);
        npMonth = (NumberPicker)findViewById(R.id.npMonth);
        npYear  = (NumberPicker)findViewById(R.id.npYear);

        Calendar calendar = Calendar.getInstance();

        //Day
        npDay.setMaxValue(30);
        // The range is set before the value so that the initial value falls inside 1 to 30.
        npDay.setMinValue(1);
        npDay.setValue(calendar.get(Calendar.DAY_OF_MONTH));

        //Month
        npMonth.setMaxValue(14);
        npMonth.setMinValue(1);
        // Starts at the current Calendar.MONTH index, which is zero-based. The reset in Brain.init
        // later sets the converted Hebrew month.
        npMonth.setValue(calendar.get(Calendar.MONTH));
        String[] values = {
            getResources().getString(R.string.nisan_string),
            getResources().getString(R.string.iyar_string),
            getResources().getString(R.string.sivan_string),
            getResources().getString(R.string.tamuz_string),
            getResources().getString(R.string.av_string),
            getResources().getString(R.string.elul_string),
            getResources().getString(R.string.tishrei_string),
            getResources().getString(R.string.heshvan_string),
            getResources().getString(R.string.kislev_string),
            getResources().getString(R.string.tevet_string),
            getResources().getString(R.string.shvat_string),
            getResources().getString(R.string.adar_string),
            getResources().getString(R.string.adar_I_string),
            getResources().getString(R.string.adar_II_string)
        };
        // One name per slot, so slot i shows entry i-1; for example, slot 7 shows Tishrei.
        npMonth.setDisplayedValues(values);

        //Year
        npYear.setMaxValue(6000);
        npYear.setMinValue(1);
        // Starts at the Gregorian year plus 3761. The reset in Brain.init sets the value taken
        // from JewishCalendar.
        npYear.setValue(calendar.get(Calendar.YEAR) + 3761);
    }
}
