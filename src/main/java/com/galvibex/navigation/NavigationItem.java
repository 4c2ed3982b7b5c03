/*
 * Holds one navigation entry: the tag under which its activity was started, the window view shown
 * for it, and an optional caption that stays null until set.
 */
package com.galvibex.navigation;

import android.view.View;

public class NavigationItem
{
    /**
     * Key into the controller's map and the activity manager.
     */
    private String    appTag;
    private View      appView;
    private String    caption = null;
    
    public NavigationItem(String tag)
    {
        appTag = tag;
    }

    public String getAppTag()
    {
        return appTag;
    }

    public void setAppTag(String appTag)
    {
        this.appTag = appTag;
    }

    public View getAppView()
    {
        return appView;
    }

    public void setAppView(View appView)
    {
        this.appView = appView;
    }

    public String getCaption()
    {
        return caption;
    }

    public void setCaption(String caption)
    {
        this.caption = caption;
    }
}
