/*
 * Inflates the result screen and keeps its three result TextViews and both picker fragments in
 * public fields, so other code can reach them through this fragment. On a fresh start it creates
 * both pickers and adds them in one transaction. After a recreation it looks up the ones the child
 * fragment manager has already restored.
 */
package com.dev.hebrewdateconverter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Holds the result lines and the two pickers as child fragments. GentileFragment is added first,
 * so it starts before HebrewFragment, whose first recalculate calls the Gregorian one.
 */
public class MainFragmnet extends Fragment
{
    /**
     * Public so that Phone and the tests can reach each picker's dp widget; null until
     * onCreateView has run.
     */
    public GentileFragment gentileFragment;
    public HebrewFragment hebrewFragment;
    public TextView tvWeek, tvHebrewDate, tvDate;
    //--------------------------------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        tvWeek       = (TextView)view.findViewById(R.id.tvWeek);
        tvHebrewDate = (TextView)view.findViewById(R.id.tvHebrewDate);
        tvDate       = (TextView)view.findViewById(R.id.tvDate);

        // Checking savedInstanceState avoids adding duplicate children, since the child manager
        // re-adds saved fragments into their containers by id.
        if(savedInstanceState == null)
        {
            gentileFragment = new GentileFragment();
            hebrewFragment = new HebrewFragment();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.gentileContainer, gentileFragment)
                    .add(R.id.hebrewContainer, hebrewFragment)
                    .commit();
        }
        else
        {
            // findFragmentById returns whatever fragment sits in that container; the casts assume
            // only these two types were ever put there.
            gentileFragment = (GentileFragment)getChildFragmentManager().findFragmentById(R.id.gentileContainer);
            hebrewFragment = (HebrewFragment)getChildFragmentManager().findFragmentById(R.id.hebrewContainer);
        }

        return view;
    }
}
