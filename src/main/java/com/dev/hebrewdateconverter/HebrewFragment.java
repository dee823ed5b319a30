/*
 * Hosts the three-wheel Hebrew date picker and sends a Hebrew-to-Gregorian request through
 * HTTPTasker whenever any wheel changes, and once on start. The reply is shown by Brain when it
 * arrives. The first call also asks the sibling Gregorian fragment to recalculate, so both sides
 * are computed at startup.
 */
package com.dev.hebrewdateconverter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

public class HebrewFragment extends Fragment
{
    /**
     * Set in onStart; HTTPTasker and Brain read its pickers directly.
     */
    public MyDatePicker dp;
    /**
     * Ensures the Gregorian side is triggered only by the first recalculate.
     */
    Boolean isFirstTime = true;
    //--------------------------------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_hebrew, container, false);
    }
    //--------------------------------------------------------------------------------------------------------------------------
    /**
     * Called when the Fragment is visible to the user.  This is generally
     * tied to Activity.onStart() of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Looked up through the activity, so this layout must already be attached.
        dp = (MyDatePicker) getActivity().findViewById(R.id.datePickerHebrew);
        dp.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        dp.npDay.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                recalculate();
            }
        });

        dp.npMonth.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                recalculate();
            }
        });

        dp.npYear.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                recalculate();
            }
        });

        recalculate();
    }
    //--------------------------------------------------------------------------------------------------------------------------
    public void recalculate()
    {
        // Cancelling the previous task means only the response for the latest selection is
        // displayed.
        if(((MainActivity)getActivity()).hTTPTasker != null) ((MainActivity)getActivity()).hTTPTasker.cancel(true);
        ((MainActivity)getActivity()).hTTPTasker = new HTTPTasker(dp.npDay,getActivity());
        ((MainActivity)getActivity()).hTTPTasker.execute(Brain.buildTheLink(dp.npDay.getValue(), dp.npMonth.getValue(), dp.npYear.getValue(), false, false));

        if(isFirstTime) //to calculate both the direction of calendars
        {
            isFirstTime = false;
            ((MainFragmnet)getParentFragment()).gentileFragment.recalculate();
        }
    }
}
