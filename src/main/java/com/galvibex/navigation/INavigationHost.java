/*
 * Lets a container report navigation items, focus its top view and expose it.
 */
package com.galvibex.navigation;

import android.view.View;

public interface INavigationHost
{

    public abstract boolean hasNavigationItems();

    public abstract void focusTopView();
    
    public abstract View getView();

}
