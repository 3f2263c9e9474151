/*
 * Shows a help screen that reports the app and gateway versions. The layout is inflated into a new
 * RelativeLayout, and the version line is then filled from static PWXApplication fields. The
 * private showHomeDisplay opens ObjectListDisplay on the stored home folder and then closes this
 * screen.
 */
package com.talbebex.pulseworx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HelpMain extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        TextView svrtxt;
        RelativeLayout mainRL = new RelativeLayout(getBaseContext());
        LayoutInflater li = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout is attached to mainRL and mainRL is set as the content view, so findViewById
        // can then find textViewVersion.
        li.inflate(R.layout.helpmain, mainRL, true);
        setContentView(mainRL);

        svrtxt = (TextView) findViewById(R.id.textViewVersion);
        // Each version part must parse as a decimal integer, or parseInt throws
        // NumberFormatException.
        if(svrtxt != null)
            svrtxt.setText(String.format("App: %d.%d.%d, Gateway: %s", Integer.parseInt(PWXApplication.versionmajor), Integer.parseInt(PWXApplication.versionminor), Integer.parseInt(PWXApplication.versionbuild), PWXApplication.svrversion));
    }
    
    private void showHomeDisplay()
    {
        Intent intent;

        if (PWXApplication.appState.homeDisplayName != null)
        {
            intent = new Intent(getBaseContext(), ObjectListDisplay.class);
            // Clearing the task makes the list display the root of a fresh task instead of
            // stacking on this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("com.talbebex.pulseworx.foldername", PWXApplication.appState.homeDisplayName);
            intent.putExtra("com.talbebex.pulseworx.BaseActivity", true);
            startActivity(intent);
        }
        // This screen closes even when no home display name is set.
        finish();
    }
}
