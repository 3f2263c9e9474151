/*
 * Shows a fixed help layout as the screen's whole content: onCreate inflates the objectmain layout
 * into a new RelativeLayout and makes that the content view.
 */
package com.talbebex.pulseworx;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

/**
 * Help for the device control page, opened from its menu.
 */
public class HelpDevice extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        RelativeLayout mainRL = new RelativeLayout(getBaseContext());
        LayoutInflater li = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With attachToRoot true, the inflated views are added straight into mainRL, so mainRL is
        // the only view that needs to be set as content.
        li.inflate(R.layout.objectmain, mainRL, true);
        setContentView(mainRL);
    }
}
