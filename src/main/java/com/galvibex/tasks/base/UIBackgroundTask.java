/*
 * Base for AsyncTasks that take TaskParams, report Integer progress and return a String; the
 * execute overload stores the UI listener before starting.
 */
package com.galvibex.tasks.base;

import android.os.AsyncTask;

public abstract class UIBackgroundTask extends AsyncTask<TaskParams,Integer,String> {
    protected UIInteractionListener uiInteractionListener;

    public void execute(UIInteractionListener uiInteractionListener, TaskParams ... params){
        this.uiInteractionListener = uiInteractionListener;
        execute(params);
    }



}
