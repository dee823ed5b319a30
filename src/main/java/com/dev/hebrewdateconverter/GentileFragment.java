/*
 * Hosts the Gregorian DatePicker and reruns the Gregorian-to-Hebrew conversion whenever the date
 * or the sunset checkbox changes, and once when the fragment starts. The conversion itself is done
 * locally by Brain.convertGregToHebAndDisplay, with no network request.
 */
package com.dev.hebrewdateconverter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;

public class GentileFragment extends Fragment
{
    /**
     * Assigned in onStart, so it is null until the fragment first starts. Brain reads it directly.
     */
    public DatePicker dp;
    //--------------------------------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_gentile, container, false);
    }
    /**
     * Called when the Fragment is visible to the user.  This is generally
     * tied to Activity.onStart() of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Looked up through the activity rather than this fragment's view, so it is found only
        // after this layout is attached to the activity.
        dp = (DatePicker) getActivity().findViewById(R.id.datePickerGentile);
        // Blocking descendant focus stops the picker's inner text fields from taking focus and
        // being typed into.
        dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        // init is given the picker's own current values only so that the change listener can be
        // attached.
        dp.init(dp.getYear(),dp.getMonth(),dp.getDayOfMonth(),  new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                recalculate();
            }
        });

        CheckBox checkBox = (CheckBox)getActivity().findViewById(R.id.checkBoxSunset);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                recalculate();
            }
        });

        // Initial run, so a result shows before the user touches anything.
        recalculate();
    }
    //--------------------------------------------------------------------------------------------------------------------------
    public void recalculate()
    {
        // Cancels a request still running for the Hebrew side, so that its late response cannot
        // overwrite this locally computed result.
        if(((MainActivity)getActivity()).hTTPTasker != null)((MainActivity)getActivity()).hTTPTasker.cancel(true);
        ((MainActivity)getActivity()).hTTPTasker = new HTTPTasker(null,getActivity());

        Boolean isSunset = ((CheckBox)getActivity().findViewById(R.id.checkBoxSunset)).isChecked();
        // true selects the Gregorian-to-Hebrew direction.
        Brain.convertGregToHebAndDisplay(isSunset, true, getActivity());
    }
}
