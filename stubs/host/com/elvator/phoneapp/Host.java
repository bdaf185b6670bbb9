/*
 * Plays the host from script lines over four plug-ins: screens become Robolectric accessibility
 * nodes, menus and events go to each plug-in in list order, and what a plug-in asks of the host is
 * printed rather than done, so tests compare printed lines.
 */
package com.elvator.phoneapp;

import static android.view.accessibility.AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvator.thirdapp.plugin.IPlugin;
import com.elvator.thirdapp.plugin.ISupport;
import com.elvator.thirdapp.plugin.bean.AutomationTask;
import com.elvator.thirdapp.plugin.bean.ExeResult;
import com.elvator.thirdapp.plugin.bean.MenuItem;
import com.elvator.thirdapp.plugin.tiktok.LiveBroadcastAssistantMenuImpl;
import com.elvator.thirdapp.plugin.tiktok.LiveBroadcastMenuImpl;
import com.elvator.thirdapp.plugin.tiktok.LivePlayingAssistantMenuImpl;
import com.elvator.thirdapp.plugin.tiktok.MainMenuImpl;
import com.elvator.thirdapp.plugin.tiktok.TiktokUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowAccessibilityWindowInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the screen-reader host app, which loads the four plug-ins while the target app is
 * in front. It plays the host's part from a script (see the README): a screen built from JSON, the
 * menu, events, gestures, speech, settings and SOP runs. Run one script with
 * {@code mvn -q test -Dtest=Host -Dscript=FILE}.
 */
@RunWith(RobolectricTestRunner.class)
public class Host implements ISupport {

    private static final Object SPEECH = new Object();

    /** The folder that paths in the script are relative to. */
    public File dir = new File(".");

    private final List<IPlugin> plugins = Arrays.asList(new MainMenuImpl(), new LiveBroadcastMenuImpl(),
            new LiveBroadcastAssistantMenuImpl(), new LivePlayingAssistantMenuImpl());
    private final Map<String, AccessibilityNodeInfo> nodes = new HashMap<>();
    private final Map<AccessibilityNodeInfo, List<AccessibilityNodeInfo>> children = new IdentityHashMap<>();
    private final List<Object[]> menu = new ArrayList<>();
    /** Every line printed so far. */
    public final List<String> printed = new ArrayList<>();
    private AccessibilityNodeInfo root;
    private String screenPackage;
    private String input = "";
    private int utteranceId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AccessibilityService service;

    @Test
    public void script() throws Exception {
        File file = new File(System.getProperty("script")).getAbsoluteFile();
        dir = file.getParentFile();
        run(Files.readAllLines(file.toPath()).toArray(new String[0]));
    }

    /** Starts the host: the settings are new and the built-in SOP files are put where the plug-ins look. */
    public Host() throws Exception {
        Config.getInstance().values.clear();
        File[] packages = new File("src/main/assets/plugin").listFiles();
        for (File from : packages) {
            File to = new File(getContext().getFilesDir(), "plugin/" + from.getName());
            to.mkdirs();
            for (File sop : from.listFiles()) {
                Files.copy(sop.toPath(), new File(to, sop.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        print("plugin: " + TiktokUtil.getPPluginInfo().getPackageName());
    }

    /** Runs script lines and returns what they printed. */
    public List<String> run(String... lines) throws Exception {
        int from = printed.size();
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+", 3);
            String rest = line.substring(words[0].length()).trim();
            switch (words[0]) {
                case "screen":
                    screen(JSON.parseObject(new String(Files.readAllBytes(new File(dir, rest).toPath()), "UTF-8")));
                    break;
                case "add":
                    attach(nodes.get(words[1]), node(JSON.parseObject(words[2])));
                    break;
                case "menu":
                    showMenu();
                    break;
                case "select":
                    for (Object[] entry : menu) {
                        if (((MenuItem) entry[1]).getName().equals(rest)) {
                            ((IPlugin) entry[0]).onMenuSelected(this, (MenuItem) entry[1]);
                            break;
                        }
                    }
                    break;
                case "input":
                    input = rest;
                    break;
                case "scroll":
                    event(AccessibilityEvent.TYPE_VIEW_SCROLLED, nodes.get(words[1]), Integer.parseInt(words[2]), null);
                    break;
                case "content":
                    event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, nodes.get(words[1]), 0, null);
                    break;
                case "window":
                    event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, null, 0, rest);
                    break;
                case "gesture":
                    gesture(Integer.parseInt(rest));
                    break;
                case "wait":
                    Thread.sleep(Long.parseLong(rest));
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(rest)));
                    break;
                case "set":
                    String value = words.length > 2 ? words[2] : "";
                    if (value.equals("true") || value.equals("false")) {
                        Config.getInstance().PBool(words[1], Boolean.parseBoolean(value));
                    } else {
                        Config.getInstance().PString(words[1], value);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("unknown command: " + line);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return new ArrayList<>(printed.subList(from, printed.size()));
    }

    private void print(String line) {
        System.out.println(line);
        printed.add(line);
    }

    private void screen(JSONObject json) {
        nodes.clear();
        children.clear();
        screenPackage = json.containsKey("package") ? json.getString("package") : TiktokUtil.PACKAGE_NAME;
        root = node(json);
    }

    private AccessibilityNodeInfo node(JSONObject json) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName(screenPackage);
        node.setClassName(json.getString("className"));
        node.setText(json.getString("text"));
        node.setContentDescription(json.getString("desc"));
        node.setVisibleToUser(!Boolean.FALSE.equals(json.getBoolean("visible")));
        JSONArray bounds = json.getJSONArray("bounds");
        if (bounds != null) {
            node.setBoundsInScreen(new Rect(bounds.getIntValue(0), bounds.getIntValue(1), bounds.getIntValue(2), bounds.getIntValue(3)));
        }
        shadowOf(node).setOnPerformActionListener((action, arguments) -> perform(node, action, arguments));
        if (json.containsKey("id")) {
            nodes.put(json.getString("id"), node);
        }
        children.put(node, new ArrayList<>());
        JSONArray kids = json.getJSONArray("children");
        for (int i = 0; kids != null && i < kids.size(); i++) {
            attach(node, node(kids.getJSONObject(i)));
        }
        return node;
    }

    private void attach(AccessibilityNodeInfo parent, AccessibilityNodeInfo child) {
        shadowOf(parent).addChild(child);
        children.get(parent).add(child);
    }

    private static String label(AccessibilityNodeInfo node) {
        CharSequence label = !TextUtils.isEmpty(node.getContentDescription()) ? node.getContentDescription()
                : !TextUtils.isEmpty(node.getText()) ? node.getText() : node.getClassName();
        return String.valueOf(label);
    }

    private boolean perform(AccessibilityNodeInfo node, int action, Bundle arguments) {
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            print("click: " + label(node));
        } else if (action == AccessibilityNodeInfo.ACTION_FOCUS) {
            print("focus: " + label(node));
        } else if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
            print("set text: " + label(node) + " = " + arguments.getCharSequence(ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
        } else {
            return false;
        }
        return true;
    }

    private AccessibilityNodeInfo find(AccessibilityNodeInfo node, JSONObject cmd) {
        if (node == null || matches(node, cmd)) {
            return node;
        }
        for (AccessibilityNodeInfo child : children.get(node)) {
            AccessibilityNodeInfo found = find(child, cmd);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean matches(AccessibilityNodeInfo node, JSONObject cmd) {
        String className = cmd.getString("className");
        boolean equals = cmd.getBooleanValue("matcheWithEquals");
        return (TextUtils.isEmpty(className) || TextUtils.equals(className, node.getClassName()))
                && matches(cmd.getString("desc"), node.getContentDescription(), equals)
                && matches(cmd.getString("text"), node.getText(), equals)
                && (!cmd.getBooleanValue("visibleToUser") || node.isVisibleToUser());
    }

    private static boolean matches(String wanted, CharSequence actual, boolean equals) {
        return TextUtils.isEmpty(wanted) || actual != null && (equals ? wanted.contentEquals(actual) : actual.toString().contains(wanted));
    }

    private void showMenu() {
        menu.clear();
        for (IPlugin plugin : plugins) {
            if (plugin.isMatch(this)) {
                List<String> names = new ArrayList<>();
                for (MenuItem item : plugin.getMenuItems()) {
                    if (plugin.isVisible(item)) {
                        menu.add(new Object[]{plugin, item});
                        names.add(item.getName());
                    }
                }
                print("menu " + plugin.getName() + ": " + String.join(" | ", names));
            }
        }
    }

    private void event(int type, AccessibilityNodeInfo source, int itemCount, String className) {
        AccessibilityEvent event = new AccessibilityEvent(type);
        event.setPackageName(screenPackage);
        event.setItemCount(itemCount);
        event.setClassName(source != null ? source.getClassName() : className);
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(source);
        for (IPlugin plugin : plugins) {
            plugin.onAccessibilityEvent(event);
        }
    }

    private void gesture(int gestureId) {
        boolean consumed = false;
        for (IPlugin plugin : plugins) {
            if (plugin.onGesture(gestureId)) {
                print("gesture " + gestureId + ": consumed by " + plugin.getName());
                consumed = true;
            }
        }
        if (!consumed) {
            print("gesture " + gestureId + ": not consumed");
        }
    }

    @Override
    public Context getContext() {
        return RuntimeEnvironment.getApplication();
    }

    @Override
    public AccessibilityService getAccessibilityService() {
        if (service == null) {
            service = new AccessibilityService() {
                @Override
                public void onAccessibilityEvent(AccessibilityEvent event) {
                }

                @Override
                public void onInterrupt() {
                }

                // A real service lists the windows on screen; this one always gives a single
                // application window rooted at the current screen.
                @Override
                public List<AccessibilityWindowInfo> getWindows() {
                    AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
                    ShadowAccessibilityWindowInfo shadow = Shadow.extract(window);
                    shadow.setType(AccessibilityWindowInfo.TYPE_APPLICATION);
                    shadow.setRoot(root);
                    return Collections.singletonList(window);
                }
            };
        }
        return service;
    }

    @Override
    public String getLastScreenPkgName() {
        return screenPackage;
    }

    @Override
    public AccessibilityNodeInfoCompat getAccessibilityNodeInfoCompatByCmdNode(String cmdNodeJson, boolean option) {
        AccessibilityNodeInfo node = find(root, JSON.parseObject(cmdNodeJson));
        return node == null ? null : AccessibilityNodeInfoCompat.wrap(node);
    }

    @Override
    public AccessibilityNodeInfoCompat getAccessibilityNodeInfoCompatByCmdNodes(String[] cmdNodeJsons) {
        for (String cmdNodeJson : cmdNodeJsons) {
            AccessibilityNodeInfoCompat node = getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson, true);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    @Override
    public boolean clickCmdNode(String cmdNodeJson, boolean option) {
        AccessibilityNodeInfoCompat node = getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson, option);
        return node != null && node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
    }

    @Override
    public boolean clickCmdNode(String cmdNodeJson, boolean option, int index) {
        return clickCmdNode(cmdNodeJson, option);
    }

    @Override
    public boolean doSetTextAction(AccessibilityNodeInfoCompat node, String text) {
        Bundle arguments = new Bundle();
        arguments.putCharSequence(ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
        return node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
    }

    @Override
    public void click(int x, int y) {
        print("tap: " + x + "," + y);
    }

    @Override
    public void recycleNodes(AccessibilityNodeInfoCompat... nodes) {
    }

    /**
     * Nothing is voiced: the text is printed, and a given callback gets cmd 0 one second later on
     * the main looper, tagged SPEECH so that stop and clearRemainSpeakItems can drop it.
     */
    @Override
    public void speak(int type, String text, int mode, ISpeakCallback callback) {
        print("speak: " + text);
        if (callback != null) {
            int id = ++utteranceId;
            handler.postDelayed(() -> {
                try {
                    callback.onFinished(id, 0);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }, SPEECH, 1000);
        }
    }

    @Override
    public void speakNow(String text) {
        print("speak: " + text);
    }

    @Override
    public void speakNowToEnd(String text) {
        print("speak: " + text);
    }

    @Override
    public void stop(int type, int mode) {
        print("stop speaking");
        clearRemainSpeakItems();
    }

    @Override
    public void clearRemainSpeakItems() {
        handler.removeCallbacksAndMessages(SPEECH);
    }

    @Override
    public void launchActivityWithIntent(Intent intent, String title) {
        print("launch: " + intent.getComponent().getClassName() + " (" + title + ")");
    }

    @Override
    public void executeSOP(IPlugin plugin, MenuItem item, File file) {
        try {
            JSONArray steps = JSON.parseArray(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            print("sop: " + file.getName());
            for (int i = 0; i < steps.size(); i++) {
                String action = steps.getJSONObject(i).getString("action");
                String params = steps.getJSONObject(i).getString("params");
                boolean success;
                if ("click".equals(action)) {
                    success = clickCmdNode(params, true);
                } else {
                    ExeResult result = plugin.executeTask(new AutomationTask(action, params), input);
                    success = result != null && result.isSuccess();
                }
                if (!success) {
                    print("sop failed: " + file.getName());
                    return;
                }
            }
            if (!TextUtils.isEmpty(item.getSuccessPrompt())) {
                speakNowToEnd(item.getSuccessPrompt());
            }
        } catch (Exception e) {
            print("sop failed: " + file.getName());
        }
    }
}
