/*
 * Declares an activity that adds nothing to the platform Activity.
 */
package com.galvibex.activity;

import android.app.Activity;

public class InlineActionsActivity extends Activity
{
}
