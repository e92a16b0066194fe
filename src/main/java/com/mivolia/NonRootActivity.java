package com.mivolia;

import android.os.Bundle;

/**
 * Base class for an activity that shows the back button when it is not the task root
 */
public class NonRootActivity extends ToolbarActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The back button is only shown when another activity sits below this one. At the task
        // root it keeps the visibility set by the layout.
        if (!isTaskRoot())
        {
            // Not the task root, so show the back button
            setBackButtonVisible(true);
        }
    }
}
