/*
 * Fetches one converter URL off the UI thread, then either hands the body to Brain or shows an
 * error dialog. onPreExecute shows the loading row ll, and doInBackground performs a GET that
 * returns the trimmed body or null. onProgressUpdate drives the shared static mProgressDialog, and
 * onPostExecute routes the result. Bodies of both 200 and 400 replies are read, so an error
 * message from the server can reach showErrorDialog. mProgressDialog must be assigned before the
 * task publishes progress or finishes.
 */
package com.dev.hebrewdateconverter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

class HTTPTasker extends AsyncTask<String, Integer, String>
{
    /**
     * Used both as a Context and cast to AppCompatActivity and MainActivity, so it must be the
     * MainActivity.
     */
    private final Context activity;
    /**
     * May be null, and is whenever GentileFragment creates the task; the out-of-range retry in
     * showErrorDialog then does nothing.
     */
    private final NumberPicker npDay;
    public static ProgressDialog mProgressDialog;
    /**
     * Shown in onPreExecute; hidden in onPostExecute or when an error dialog is cancelled.
     */
    LinearLayout ll;
    //--------------------------------------------------------------------------------------------------------------------------
    public HTTPTasker(NumberPicker npDayValue, Context contextValue)
    {
        this.activity = contextValue;
        this.npDay = npDayValue;
    }
    //--------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        ll = (LinearLayout)((AppCompatActivity)activity).findViewById(R.id.ll);
        ll.setVisibility(View.VISIBLE);
    }
    //---------------------------------------------------------------------------------------------------------------------------
    @Override
    protected String doInBackground(String... uri) {
        // Progress values are fixed checkpoints, not bytes read.
        publishProgress(10);
        String line = null;
        InputStream inputStream=null;
        char[] buffer = null;

        publishProgress(20);
        try
        {
            publishProgress(30);
            URL url = new URL(uri[0]);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // A 10 s read timeout and a 15 s connect timeout; either one expiring throws into the
            // catch and returns null.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            conn.connect();
            publishProgress(50);
            int resCode=conn.getResponseCode();

            // A 400 reply still has a body, read from the error stream, so the server's error JSON
            // is passed on. Any other status goes straight to the catch.
            if(resCode == HttpURLConnection.HTTP_OK || resCode == HttpURLConnection.HTTP_BAD_REQUEST)
            {
                publishProgress(60);
                if(resCode==HttpURLConnection.HTTP_OK)inputStream = conn.getInputStream();
                if(resCode==HttpURLConnection.HTTP_BAD_REQUEST)inputStream = conn.getErrorStream();
                // The loop also stops once the buffer is full, because read with a length of 0
                // returns 0. A longer body is therefore cut at 99999 chars.
                buffer = new char[99999];
                Reader rd = new InputStreamReader(inputStream, "UTF-8");
                // read returns what has arrived so far, so it runs until the body has ended.
                int length = 0, count;
                while((count = rd.read(buffer, length, buffer.length - length)) > 0) length += count;
                // The whole buffer becomes the string, with unfilled slots as '\0'. trim removes
                // them because it strips every char up to and including a space.
                line = new String(buffer);
                line = line.trim();
                inputStream.close();
                publishProgress(70);
            }
            else throw new IOException("Something bas has happened...");

            publishProgress(90);
        }
        catch (IOException e) {line = null;}
        catch (Exception e) {line = null;}

        // Both catches turn any failure, including a malformed URL, into null, which onPostExecute
        // reports with the generic message.
        return line;
    }
    //--------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        super.onProgressUpdate(progress);

        // Each update switches the dialog to a determinate bar that runs from 0 to 100.
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgress(progress[0]);
    }
    //--------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onPostExecute(String result)
    {
        mProgressDialog.dismiss();

        // A null result shows the generic message and then falls through to hide ll.
        if(result == null)
        {
            showErrorDialog("");
        }
        else
        {
            // Any body containing "error" is parsed as JSON. If parsing fails, the generic message
            // is shown. This path returns before ll is hidden; cancelling the dialog hides it.
            if(result.contains("error"))
            {
                try
                {
                    JSONObject jo = new JSONObject(result);
                    String errorString = jo.getString("error");

                    showErrorDialog(errorString);
                }
                catch(Exception e){showErrorDialog("");}

                return;
            }

            // A body containing "<head>" is HTML rather than JSON, so it is reported with the
            // generic message.
            if(result.contains("<head>")) //server error
            {
                showErrorDialog("");
                return;
            }

            Brain.hereIsTheString(result, activity);
        }

        // Reached after a successful display or a null result. The two early returns leave hiding
        // ll to the dialog's cancel handler.
        ll.setVisibility(View.GONE);
    }
    //--------------------------------------------------------------------------------------------------------------------------
    private void showErrorDialog(String errorString)
    {
        // An empty errorString keeps the localized generic text; otherwise the server's own
        // message is shown.
        String errString = activity.getResources().getString(R.string.error_des_string);
        if(!errorString.isEmpty()) errString = errorString;

        new AlertDialog.Builder(activity)
                .setTitle(R.string.error_string)
                .setMessage(errString)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Because the dialog is cancelable, onCancel runs when the user dismisses
                        // it by back press or an outside tap.
                        ll.setVisibility(View.GONE);
                        //date out of range -> go back one month, set day to 29
                        if(errorString.contains("range") && npDay != null)
                        {
                            MainFragmnet mainFragmnet = (MainFragmnet)((MainActivity)activity).getSupportFragmentManager().findFragmentByTag(Brain.MAIN_FRAGMENT_TAG);
                            NumberPicker npHebrewMonth = mainFragmnet.hebrewFragment.dp.npMonth;
                            HebrewFragment hebFragment = mainFragmnet.hebrewFragment;
                            
                            npDay.setValue(29);
                            // Steps the month slot back by one, wrapping slot 1 to 12. For
                            // example, slot 8 becomes 7 and Nisan in slot 1 becomes 12. The change
                            // then triggers a fresh request through recalculate.
                            int month = npHebrewMonth.getValue() - 1;
                            if(month == 0) month = 12;
                            npHebrewMonth.setValue(month);
                            hebFragment.recalculate();
                        }
                    }
                })
                .show();
    }
}
