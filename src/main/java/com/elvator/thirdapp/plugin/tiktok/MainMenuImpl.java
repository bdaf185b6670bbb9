/*
 * Provides a shortcut menu for the app named by TiktokUtil.PACKAGE_NAME, driven through the host's
 * accessibility ISupport. isMatch has to run before the other calls: it saves the ISupport and
 * records whether a like control is on screen, and isVisible and executeTask read both.
 * getMenuItems turns every MainFun constant into a menu entry, and later calls map an item id back
 * to MainFun by indexing MainFun.values(). A selection either clicks the live-room button directly
 * or passes this plugin, the item and a per-item JSON script to executeSOP, while executeTask
 * handles the named actions setComment, AuthorPageEnter, CommendPost, pluginCustom and forward.
 */
package com.elvator.thirdapp.plugin.tiktok;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.elvator.thirdapp.plugin.IPlugin;
import com.elvator.thirdapp.plugin.ISupport;
import com.elvator.thirdapp.plugin.bean.AutomationTask;
import com.elvator.thirdapp.plugin.bean.ExeResult;
import com.elvator.thirdapp.plugin.bean.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 抖音快捷方式接口的实现，功能可以自己实现也可以调用调用指令节点或者SOP。
 */
public class MainMenuImpl implements IPlugin {
    /**
     * Support handle saved by isMatch and reused by isVisible and executeTask; it stays null until
     * isMatch has been called once.
     */
    private ISupport iSupport;

    /**
     * True when the last isMatch inside the app found a visible like control, which is taken to
     * mean a video page is showing; outside the app it keeps its previous value.
     */
    private boolean isVideo;

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public String getName() {
        return "抖音快捷菜单";
    }

    /**
     * 判断当前是否在抖音中，同时记录是否处于视频页面。
     *
     * @return 不在抖音中时返回false
     */
    @Override
    public boolean isMatch(ISupport iSupport) {
        // Saved before the package check, so later calls use the newest handle even when this
        // method returns false.
        this.iSupport = iSupport;
        if (TiktokUtil.isInApp(iSupport)) {
            //判断是否是视频页面
            String likeNodeJson = "{\"childCount\":0,\"className\":\"\",\"desc\":\"点赞，喜欢\",\"index\":0,\"visibleToUser\":true}";
            // Only whether a node exists matters, so it is recycled right after the null test;
            // recycleNodes receives null when nothing matched.
            AccessibilityNodeInfoCompat likeNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(likeNodeJson, false);
            isVideo = likeNode != null;
            iSupport.recycleNodes(likeNode);
            return true;
        }
        return false;
    }

    @Override
    public String getPackageName() {
        return TiktokUtil.PACKAGE_NAME;
    }

    @Override
    public int getVesionCode() {
        return TiktokUtil.VERSION;
    }

    @Override
    public String getMenuOrderKey() {
        return "tiktop.main.menu.v1";
    }

    @Override
    public List<MenuItem> getMenuItems() {
        // Built in MainFun declaration order, so isVisible and onMenuSelected depend on the ids
        // from toMenuItem matching the index into MainFun.values().
        List<MenuItem> menuItems = new ArrayList<>();
        MainFun[] mainFuns = MainFun.values();
        for (int i = 0; i < mainFuns.length; i++) {
            MainFun mainFun = mainFuns[i];
            menuItems.add(mainFun.toMenuItem());
        }
        return menuItems;
    }

    /**
     * 功能是否可用，默认true，依据当前页面上的节点判断
     */
    @Override
    public boolean isVisible(MenuItem item) {
        int id = item.getId();
        // An id outside 0 to values().length - 1 throws ArrayIndexOutOfBoundsException.
        MainFun mainFun = MainFun.values()[id];
        // Video-only items reuse the cached isVideo, Follow and LiveEnter query the screen on
        // every call, and FriendsFind and any unlisted constant end at the final return true.
        switch (mainFun) {
            case CommendView:
            case CommendPost:
            case PrivateMsgForwarding:
            case AuthorPageEnter:
                return isVideo;
            case Follow:
                String followNodeJson = "{\"childCount\":0,\"className\":\"android.widget.Button\",\"desc\":\"关注\",\"index\":-1,\"matcheWithEquals\":true,\"visibleToUser\":true}";
                AccessibilityNodeInfoCompat followNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(followNodeJson, true);
                if (followNode != null) {
                    iSupport.recycleNodes(followNode);
                    return true;
                }
                return false;
            case Like:
            case UnLike:
                if (isVideo) {
                    String likeNodeJson;
                    // Like looks for the not-yet-liked description and UnLike for the liked one,
                    // so the pair switches with the state of the like control.
                    if (mainFun == MainFun.Like) {
                        likeNodeJson = "{\"childCount\":0,\"className\":\"\",\"desc\":\"未点赞，喜欢\",\"index\":0,\"visibleToUser\":true}";
                    } else {
                        likeNodeJson = "{\"childCount\":0,\"className\":\"\",\"desc\":\"已点赞，喜欢\",\"index\":0,\"visibleToUser\":true}";
                    }
                    AccessibilityNodeInfoCompat likeNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(likeNodeJson, false);
                    boolean isVisible = likeNode != null;
                    iSupport.recycleNodes(likeNode);
                    return isVisible;
                }
                return false;
            case FriendsFind:
                // Renames the item from MainFun's description on each check, then breaks out to
                // the default true.
                item.setName(mainFun.getDesc());
                break;
            case LiveEnter:
                String liveEnterNodeJson = "{\"childCount\":0,\"className\":\"android.view.View\",\"desc\":\"点击进入直播间按钮\",\"index\":-1,\"visibleToUser\":true}";
                AccessibilityNodeInfoCompat liveEnterNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(liveEnterNodeJson, true);
                boolean isVisible = liveEnterNode != null;
                iSupport.recycleNodes(liveEnterNode);
                return isVisible;
        }
        return true;
    }

    @Override
    public void onMenuSelected(ISupport iSupport, MenuItem item) {
        int id = item.getId();
        MainFun mainFun = MainFun.values()[id];
        // LiveEnter is carried out inline with the same node query isVisible uses, and the outcome
        // is spoken to the user; every other item runs a script file.
        if (mainFun == MainFun.LiveEnter) {
            String liveEnterNodeJson = "{\"childCount\":0,\"className\":\"android.view.View\",\"desc\":\"点击进入直播间按钮\",\"index\":-1,\"visibleToUser\":true}";
            boolean success = iSupport.clickCmdNode(liveEnterNodeJson, true);
            iSupport.speakNowToEnd(success ? "已为您打开：" + mainFun.getDesc() : "打开出错");
        } else {
            Context context = iSupport.getContext();
            //自动执行实现
            //文件读取的方式，规则就是/files/plugin/packagName/name.json
            File file = new File(context.getFilesDir(), "plugin/" + getPackageName() + "/" + item.getName().replace("/", "") + ".json");
            iSupport.executeSOP(this, item, file);
        }
    }

    /**
     * Events are ignored; page state is only read when isMatch runs.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    /**
     * 没有长时间执行的动作，直接返回false
     */
    @Override
    public boolean isRunning() {
        return false;
    }

    /**
     * 手势事件，不处理
     */
    @Override
    public boolean onGesture(int gestureId) {
        return false;
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        return false;
    }

    /**
     * Dispatches on task.getAction(); an unknown action, or a lookup that finds no node, returns
     * the ExeResult as constructed. For setComment, CommendPost and forward, task.getParams()
     * carries the node-matching JSON.
     */
    @SuppressLint("InlinedApi")
    @Override
    public ExeResult executeTask(AutomationTask task, String text) throws Exception {
        ExeResult result = new ExeResult();
        if (TextUtils.equals(task.getAction(), "setComment")) {
            AccessibilityNodeInfoCompat node = iSupport.getAccessibilityNodeInfoCompatByCmdNode(task.getParams(), false);
            if (node != null) {
                result.setSuccess(iSupport.doSetTextAction(node, text));
                iSupport.recycleNodes(node);
            }
        } else if (TextUtils.equals(task.getAction(), "AuthorPageEnter")) {
            // The author entry is found through the follow button: the sibling directly after it
            // under the same parent is the one clicked.
            String followNodeJson = "{\"childCount\":0,\"className\":\"android.widget.Button\",\"desc\":\"关注\",\"index\":-1,\"matcheWithEquals\":true,\"visibleToUser\":true}";
            AccessibilityNodeInfoCompat followNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(followNodeJson, true);
            if (followNode != null) {
                AccessibilityNodeInfoCompat parentNode = followNode.getParent();
                // Every child fetched is recycled in the finally block, including when the loop
                // breaks.
                for (int i = 0; i < parentNode.getChildCount(); i++) {
                    AccessibilityNodeInfoCompat child = parentNode.getChild(i);
                    if (child != null) {
                        try {
                            if (TextUtils.equals("android.widget.Button", child.getClassName()) && TextUtils.equals("关注", child.getContentDescription())) {
                                // When the follow button is the last child, nothing is clicked and
                                // success is left unset.
                                if (i + 1 < parentNode.getChildCount()) {
                                    //点击关注按钮后面的节点
                                    AccessibilityNodeInfoCompat authorNode = parentNode.getChild(i + 1);
                                    boolean b = authorNode.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                                    result.setSuccess(b);
                                    iSupport.recycleNodes(authorNode);
                                }
                                break;
                            }
                        } finally {
                            iSupport.recycleNodes(child);
                        }
                    }
                }
                iSupport.recycleNodes(parentNode, followNode);
            }
        } else if (TextUtils.equals(task.getAction(), "CommendPost")) {
            AccessibilityNodeInfoCompat node = iSupport.getAccessibilityNodeInfoCompatByCmdNode(task.getParams(), false);
            if (node != null) {
                Bundle arguments = new Bundle();
                arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
                // Focus is requested before the text is set; the send button is only searched for
                // after a successful set, and its click result then replaces b.
                node.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
                boolean b = node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
                if (b) {
                    String sendNodeJson = "{\"childCount\":0,\"className\":\"android.widget.ImageView\",\"desc\":\"发送\"}";
                    AccessibilityNodeInfoCompat send = iSupport.getAccessibilityNodeInfoCompatByCmdNode(sendNodeJson, true);
                    // If the text was set but no send button is found, b stays true and the task
                    // reports success.
                    if (send != null) {
                        b = send.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                        iSupport.recycleNodes(send);
                    }
                }
                result.setSuccess(b);
                iSupport.recycleNodes(node);
            }
        } else if (TextUtils.equals(task.getAction(), "pluginCustom")) {
            // Performs nothing and reports success.
            result.setSuccess(true);
        } else if (TextUtils.equals(task.getAction(), "forward")) {
            AccessibilityNodeInfoCompat nodeInfoCompat = iSupport.getAccessibilityNodeInfoCompatByCmdNode(task.getParams(), false);
            if (nodeInfoCompat != null) {
                // From API 24 (N) a tap at the node's on-screen centre goes through iSupport.click
                // and success is reported without checking; older versions click the parent node
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Rect rect = new Rect();
                    nodeInfoCompat.getBoundsInScreen(rect);
                    iSupport.click(rect.centerX(), rect.centerY());
                    result.setSuccess(true);
                } else {
                    AccessibilityNodeInfoCompat parent = nodeInfoCompat.getParent();
                    if (parent != null) {
                        //点击parent节点分享
                        boolean b = parent.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                        result.setSuccess(b);
                        iSupport.recycleNodes(parent);
                    }
                }
                iSupport.recycleNodes(nodeInfoCompat);
            }
        }
        return result;
    }
}
