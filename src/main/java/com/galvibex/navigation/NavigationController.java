/*
 * Stacks child activities inside one frame layout: each started activity's window decor view is
 * pushed as a NavigationItem, recorded by tag and added to the frame. Popping removes the top
 * item, detaches its view and destroys the activity in the LocalActivityManager, also dropping its
 * entry from the manager's own map. The methods that act on the top view expect a non-empty stack;
 * only getView checks for that.
 */
package com.galvibex.navigation;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.galvibex.R;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class NavigationController
{

    private LocalActivityManager activityManager;
    private FrameLayout          tabContent;
    private int                  actCount;
    /**
     * Maps each tag to its decor view, so finish can find the view to take out of the frame.
     */
    private HashMap<String, View> runningActivities = new HashMap<String, View>();
    private Stack<NavigationItem> navigationStack   = new Stack<NavigationItem>();

    public NavigationController(LocalActivityManager activityManager, FrameLayout tabContent)
    {
        this.activityManager = activityManager;
        this.tabContent = tabContent;
    }
    
    public void startActivity(Intent intent)
    {
        // The tag joins this controller's hash code with the current count, e.g. with two
        // activities running it ends in "_2", so tags from different controllers do not collide.
        NavigationItem item = new NavigationItem("ACTIVITY_" + hashCode() + "_" + runningActivities.size());
        Log.d("NavigationController", "Starting activity with tag " + item.getAppTag());
        Window w = activityManager.startActivity(item.getAppTag(), intent);
        View v = w.getDecorView();
        item.setAppView(v);
        navigationStack.push(item);
        runningActivities.put(item.getAppTag(), item.getAppView());
        item.getAppView().setFocusable(true);
        item.getAppView().setFocusableInTouchMode(true);
        ((ViewGroup) item.getAppView()).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // A view that already has a parent cannot be added again, because addView would throw.
        if (item.getAppView().getParent() == null)
        {
            tabContent.addView(item.getAppView());
        }

        item.getAppView().setBackgroundColor(item.getAppView().getResources().getColor(R.color.solid_black));
        item.getAppView().requestFocus(View.FOCUS_FORWARD);
    }
    
    public void finish(String tag)
    {
        Log.d("NavigationController", "Destroying " + tag);
        tabContent.removeView(runningActivities.get(tag));
        runningActivities.remove(tag);
        activityManager.destroyActivity(tag, true);

        // destroyActivity leaves the entry in the manager's private map, so drop it via reflection
        try
        {
            Field mActivitiesField = activityManager.getClass().getDeclaredField("mActivities");
            mActivitiesField.setAccessible(true);
            Map<String, Activity> mActivities = (Map<String, Activity>) mActivitiesField.get(activityManager);
            mActivities.remove(tag);
        }
        catch (SecurityException e) { e.printStackTrace(); }
        catch (NoSuchFieldException e) { e.printStackTrace(); }
        catch (IllegalArgumentException e) { e.printStackTrace(); }
        catch (IllegalAccessException e) { e.printStackTrace(); }
        
        activityManager.getCurrentActivity();
    }
    
    public void pop()
    {
        // Popping before finishing keeps the stack in step with the map and manager cleanup done
        // in finish.
        finish(navigationStack.pop().getAppTag());
    }
    
    public boolean hasItems()
    {
        return (navigationStack.size() == 0) ? false : true;
    }

    public void focusTopView()
    {
        // Requires a non-empty stack, since peek throws EmptyStackException otherwise; the same
        // holds for the key, show and hide methods below.
        navigationStack.peek().getAppView().bringToFront();
        navigationStack.peek().getAppView().requestFocus(View.FOCUS_FORWARD);
    }

    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Key events go only to the top view, not to views lower in the stack.
        return navigationStack.peek().getAppView().dispatchKeyEvent(event);
    }
    
    public void showView()
    {
        navigationStack.peek().getAppView().setVisibility(View.VISIBLE);
        navigationStack.peek().getAppView().bringToFront();
    }
    
    public void hideView()
    {
        navigationStack.peek().getAppView().setVisibility(View.GONE);
    }
    
    public View getView(){
    	if(!navigationStack.empty()){
    		return navigationStack.peek().getAppView();
    	}
    	return null;
    }

}
