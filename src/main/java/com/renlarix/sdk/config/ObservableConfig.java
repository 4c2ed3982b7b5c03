package com.renlarix.sdk.config;

import java.util.Observable;

/**
 * An ad's configuration that its components observe; events such as ad errors are published to
 * them through it.
 */
public class ObservableConfig extends Observable {

    public void publish(Object event) {
        setChanged();
        notifyObservers(event);
    }
}
