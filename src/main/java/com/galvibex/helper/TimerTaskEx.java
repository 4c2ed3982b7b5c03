/*
 * Abstract TimerTask that also requires subclasses to supply a runTask method.
 */
package com.galvibex.helper;

import java.util.TimerTask;

public abstract class TimerTaskEx extends TimerTask {
    public abstract void runTask();
}
