package com.elvator.thirdapp.plugin;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;

import com.elvator.phoneapp.ISpeakCallback;
import com.elvator.thirdapp.plugin.bean.MenuItem;

import java.io.File;

/**
 * Stand-in for the host app's plug-in API (the real host supplies it at run time): what the host
 * offers a plug-in. A cmd node is a JSON description of the node to find.
 */
public interface ISupport {

    Context getContext();

    AccessibilityService getAccessibilityService();

    String getLastScreenPkgName();

    AccessibilityNodeInfoCompat getAccessibilityNodeInfoCompatByCmdNode(String cmdNodeJson, boolean option);

    AccessibilityNodeInfoCompat getAccessibilityNodeInfoCompatByCmdNodes(String[] cmdNodeJsons);

    boolean clickCmdNode(String cmdNodeJson, boolean option);

    boolean clickCmdNode(String cmdNodeJson, boolean option, int index);

    boolean doSetTextAction(AccessibilityNodeInfoCompat node, String text);

    void click(int x, int y);

    void recycleNodes(AccessibilityNodeInfoCompat... nodes);

    void speak(int type, String text, int mode, ISpeakCallback callback);

    void speakNow(String text);

    void speakNowToEnd(String text);

    void stop(int type, int mode);

    void clearRemainSpeakItems();

    void launchActivityWithIntent(Intent intent, String title);

    void executeSOP(IPlugin plugin, MenuItem item, File file);
}
