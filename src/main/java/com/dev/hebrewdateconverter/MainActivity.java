/*
 * Sets up the single activity: inflates its layout, gives HTTPTasker a ProgressDialog built on
 * this activity, adds a MainFragmnet only on a fresh start and then calls Brain.init.
 */
package com.dev.hebrewdateconverter;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The app's one screen. It holds the reset button and the progress layout, hosts MainFragmnet
 * under Brain.MAIN_FRAGMENT_TAG and keeps the latest hebcal request in hTTPTasker.
 */
public class MainActivity extends AppCompatActivity
{
    public HTTPTasker hTTPTasker;
    //--------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // mProgressDialog is static on HTTPTasker and is replaced on every onCreate, so after a
        // recreation it is bound to the current activity.
        HTTPTasker.mProgressDialog = new ProgressDialog(this);

        // On recreation the fragment manager restores the old MainFragmnet itself; adding another
        // here would stack a second one under the same tag.
        if(savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.mainContainer, new MainFragmnet(), Brain.MAIN_FRAGMENT_TAG)
                    .commit();
        }

        // commit() only schedules the transaction, so MainFragmnet's onCreateView has not run yet
        // when Brain.init is called.
        Brain.init(this);
    }
}
