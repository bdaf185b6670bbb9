package com.elvator.thirdapp.plugin;

import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.elvator.thirdapp.plugin.bean.AutomationTask;
import com.elvator.thirdapp.plugin.bean.ExeResult;
import com.elvator.thirdapp.plugin.bean.MenuItem;

import java.util.List;

/**
 * Stand-in for the host app's plug-in API (the real host supplies it at run time): what the host
 * calls on each plug-in.
 */
public interface IPlugin {

    int getType();

    String getName();

    boolean isMatch(ISupport iSupport);

    String getPackageName();

    int getVesionCode();

    String getMenuOrderKey();

    List<MenuItem> getMenuItems();

    boolean isVisible(MenuItem item);

    void onMenuSelected(ISupport iSupport, MenuItem item);

    void onAccessibilityEvent(AccessibilityEvent event);

    boolean isRunning();

    boolean onGesture(int gestureId);

    boolean onKeyEvent(KeyEvent event);

    ExeResult executeTask(AutomationTask task, String text) throws Exception;
}
