/*
 * Turns the target app's live-room screen into a spoken menu and a comment reader, both driven by
 * accessibility events. Menu choices either click on-screen controls located through JSON node
 * descriptors, run bundled SOP files, or toggle the reader. While the reader is on, new
 * comment-list entries come from two sources: scroll events, and a once-a-second poll of the
 * list's last child. Each entry is classified by LiveMsg.detect, filtered by the settings that
 * initLiveAssistantConfig loads, and appended to historyMsgs. speakLiveMsg walks historyMsgs from
 * readingIndex, chaining each utterance's finish callback to the next, and the speaking flag keeps
 * enqueueLiveMsg from starting a second chain. stop, startReading and gesture 4 all reset the
 * index, the history and any speech.
 */
package com.elvator.thirdapp.plugin.tiktok;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.elvator.phoneapp.ISpeakCallback;
import com.elvator.thirdapp.plugin.IPlugin;
import com.elvator.thirdapp.plugin.ISupport;
import com.elvator.thirdapp.plugin.bean.AutomationTask;
import com.elvator.thirdapp.plugin.bean.ExeResult;
import com.elvator.thirdapp.plugin.bean.LiveMsg;
import com.elvator.thirdapp.plugin.bean.LiveMsgFilter;
import com.elvator.thirdapp.plugin.bean.LiveMsgType;
import com.elvator.thirdapp.plugin.bean.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("NewApi")
public class LivePlayingAssistantMenuImpl implements IPlugin {

    // 直播弹幕相关定义
    private AccessibilityNodeInfo msglistNode = null;

    /**
     * Polls the comment list once a second as a second source next to scroll events. It
     * reschedules itself only while refresh succeeds and the reader is on, so a stale node or a
     * stop ends the loop.
     */
    private Runnable getLiveMsgrunnable = new Runnable() {
        @Override
        public void run() {
            if (msglistNode != null && msglistNode.refresh()) {
                if (liveAssistantEnable) {
                    // Rescheduling happens before the child is read, so the early return on an
                    // already-seen entry still keeps the poll alive.
                    handler.postDelayed(this, 1000);

                    if (msglistNode.getChildCount() > 0) {
                        // Only the newest child is read here; any earlier ones that arrived within
                        // the same second reach the queue only through the scroll-event path.
                        AccessibilityNodeInfo lastChild = msglistNode.getChild(msglistNode.getChildCount() - 1);

                        if (lastChild != null) {
                            try {
                                CharSequence textCs = lastChild.getText();
                                CharSequence descCs = lastChild.getContentDescription();
                                if (!TextUtils.isEmpty(textCs) && !TextUtils.isEmpty(descCs)) {
                                    String text = textCs.toString();
                                    String desc = descCs.toString();
                                    // Skips text either path has already seen: lastMsg is written
                                    // by the scroll handler and lastChildMsg by this poll, so the
                                    // same newest entry is not queued twice.
                                    if (TextUtils.equals(lastMsg, desc) || TextUtils.equals(lastChildMsg, descCs)) {
                                        return;
                                    }

                                    // Entries whose description contains this phrase are not
                                    // queued, but they are still recorded as seen below.
                                    if (!desc.contains("抖音严禁")) {
                                        LiveMsg liveMsg = LiveMsg.detect(text, desc);
                                        enqueueLiveMsg(liveMsg);
                                    }

                                    lastChildMsg = desc;
                                }
                            } finally {
                                // The child came from getChild, so it is recycled here on every
                                // path, including the early return inside the try.
                                lastChild.recycle();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Item count from the last scroll event that changed it; the next event's count minus this
     * value is the number of new entries, e.g. 40 then 43 gives 3.
     */
    private int itemCount = 0;
    private String lastMsg = null;
    private String lastChildMsg = null;

    /**
     * Accepted messages in arrival order; readingIndex is the position of the next one to speak.
     */
    private final LinkedList<LiveMsg> historyMsgs = new LinkedList<>();
    private int readingIndex = 0;
    private boolean liveAssistantEnable = false;
    /**
     * Time the menu was last built. checkEnableRunable will not stop the reader within 2000 ms of
     * it, so opening the menu cannot switch reading off.
     */
    private long showMenuTime = 0;

    /**
     * Runs 500 ms after a window change or gesture 3. If the gift button can no longer be found
     * and the menu was not shown in the last two seconds, the reader stops.
     */
    private Runnable checkEnableRunable = new Runnable() {
        @Override
        public void run() {
            if (liveAssistantEnable) {
                if (Math.abs(System.currentTimeMillis() - showMenuTime) >= 2000 && !isMatch(iSupport)) {
                    stop();
                }
            }
        }
    };

    /**
     * True while a speak chain is in progress; enqueueLiveMsg starts speakLiveMsg only when this
     * is false.
     */
    private boolean speaking = false;
    /**
     * Lets speakLiveMsg step past a skipped message through the handler queue instead of calling
     * itself directly.
     */
    private Runnable speakLiveMsgRunnable = new Runnable() {
        @Override
        public void run() {
            speakLiveMsg();
        }
    };

    /**
     * Reader settings are copied by initLiveAssistantConfig on each startReading, so changes made
     * in settings apply only from the next start.
     */
    private boolean msgEnable;
    private List<LiveMsgFilter> msgFilters;
    private boolean giftEnable;
    private List<LiveMsgFilter> giftFilters;
    private boolean newViewerEnable;
    private boolean followEnable;
    private boolean shareEnable;
    private boolean fansGroupEnable;
    private boolean medalLevelEnable;
    private boolean likeEnable;
    private boolean ignoreSameMsgEnable;
    private boolean nickNameEnable;
    private boolean placeOrderEnable;
    /**
     * Last support object passed to isMatch; stop, the reader and executeTask use this copy, so
     * isMatch must have run before them.
     */
    private ISupport iSupport;
    /**
     * Created lazily in startReading, bound to the calling thread's looper; checkEnable does
     * nothing while it is still null.
     */
    private Handler handler;

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String getName() {
        return "直播助手菜单";
    }

    @Override
    public boolean isMatch(ISupport iSupport) {
        this.iSupport = iSupport;
        // Treats the screen as a live room only when the app is in front and a visible Button
        // whose description equals the gift label exists. The found node is recycled at once,
        // since only its presence matters.
        if (TiktokUtil.isInApp(iSupport)) {
            String giftNodeJson = "{\"childCount\":0,\"className\":\"android.widget.Button\",\"desc\":\"礼物\",\"index\":-1,\"matcheWithEquals\":true,\"visibleToUser\":true}";
            AccessibilityNodeInfoCompat giftNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(giftNodeJson, true);

            if (giftNode != null) {
                iSupport.recycleNodes(giftNode);
                return true;
            }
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
        return "tiktok.liveplaying.assistant.menu";
    }

    @Override
    public List<MenuItem> getMenuItems() {
        // This stamp gives checkEnableRunable its two-second grace period.
        showMenuTime = System.currentTimeMillis();
        List<MenuItem> menuItems = new ArrayList<>();

        // Items are built in enum order. isVisible and onMenuSelected map an item back with
        // values()[id], so each item's id must equal its enum ordinal.
        LivePlayingAssistantFun[] livePlayingFuns = LivePlayingAssistantFun.values();
        for (int i = 0; i < livePlayingFuns.length; i++) {
            LivePlayingAssistantFun livePlayingFun = livePlayingFuns[i];
            menuItems.add(livePlayingFun.toMenuItem());
        }
        return menuItems;
    }

    @Override
    public boolean isVisible(MenuItem menuItem) {
        int id = menuItem.getId();
        LivePlayingAssistantFun livePlayingFun = LivePlayingAssistantFun.values()[id];
        return isLivePlayingAssistantFunValid(livePlayingFun);
    }

    @Override
    public void onMenuSelected(ISupport iSupport, MenuItem menuItem) {
        int funId = menuItem.getId();
        LivePlayingAssistantFun livePlayingFun = LivePlayingAssistantFun.values()[funId];
        boolean success = false;
        switch (livePlayingFun) {
            case ReadingSwitchOnOff:
                // Toggles the persisted flag. stop runs before the field is set, because stop only
                // acts while liveAssistantEnable is still true; this way it clears the old run
                // before the new state is stored and announced.
                boolean enable = TiktokUtil.isLiveAssistantEnable();
                TiktokUtil.setLiveAssistantEnable(!enable);
                stop();
                liveAssistantEnable = !enable;
                iSupport.speakNow(!enable ? "弹幕朗读已打开" : "弹幕朗读已关闭");
                if (liveAssistantEnable) {
                    // If no RecyclerView matches, msglistNode becomes null. The poll then ends on
                    // its first run, and the list is picked up later from scroll events.
                    AccessibilityNodeInfoCompat msgsNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode("{\"childCount\":2147483647,\"className\":\"androidx.recyclerview.widget.RecyclerView\",\"index\":-1}", true);
                    msglistNode = msgsNode == null ? null : (AccessibilityNodeInfo) msgsNode.getInfo();
                    startReading();
                }
                return;
            case ToReadingSettings:
                Intent intent = new Intent();
                intent.setClassName(iSupport.getContext(), "com.elvator.settings.subsettings.TiktokLiveAssistantSettings");
                iSupport.launchActivityWithIntent(intent, "弹幕朗读设置");
                return;

            case MoveUp:
            case MoveDown:
            case ToLastOne:
                // Pending speech is cleared before the check, so even the refusal prompt is heard
                // at once.
                iSupport.clearRemainSpeakItems();

                if (!liveAssistantEnable) {
                    iSupport.speakNow("请先打开弹幕朗读功能");
                    return;
                }

                // The current utterance is stopped, and speakLiveMsg below starts a new chain from
                // the chosen index.
                TiktokUtil.independentStop(iSupport);

                if (historyMsgs.size() > 0) {
                    if (livePlayingFun == LivePlayingAssistantFun.MoveUp) {
                        // Jumps 10 messages. With 25 messages and readingIndex 7, MoveUp gives 0,
                        // MoveDown gives 17 and ToLastOne gives 24; MoveDown from 20 is capped at
                        // 24.
                        readingIndex = Math.max(0, readingIndex - 10);
                    } else if (livePlayingFun == LivePlayingAssistantFun.MoveDown) {
                        readingIndex = Math.min(historyMsgs.size() - 1, readingIndex + 10);
                    } else {
                        readingIndex = historyMsgs.size() - 1;
                    }

                    // speakLiveMsg reads the message at readingIndex and then advances the index,
                    // so reading continues forward from the chosen spot.
                    speakLiveMsg();
                } else {
                    iSupport.speakNow("没有可朗读消息");
                }
                return;
            case SaySomething:
                // 内置sop
                Context context = iSupport.getContext();
                // The SOP file is looked up under the app's files directory at plugin/<package
                // name>/; this case then returns, leaving any spoken result to the SOP run.
                File file = new File(context.getFilesDir(), "plugin/" + getPackageName() + "/" + "LiveSaySomething.json");
                iSupport.executeSOP(this, menuItem, file);
                return;
            case MoreEnter:
                String cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.RelativeLayout\",\"desc\":\"更多面板\",\"index\":-1,\"matcheWithEquals\":true,\"visibleToUser\":true}";
                // Clicking cases set success and fall through to the shared prompt below; cases
                // that return earlier announce themselves or defer to their SOP.
                success = iSupport.clickCmdNode(cmdNodeJson, false);
                break;
            case ShoppingEnter:
                AccessibilityNodeInfoCompat shoppingNode = getShoppingNode();
                if (shoppingNode != null) {
                    // If no shopping node is found, success stays false and the error prompt is
                    // spoken.
                    success = shoppingNode.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                    iSupport.recycleNodes(shoppingNode);
                }
                break;
            case RedHeartGiving:
                cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.ImageView\",\"desc\":\"小心心\",\"index\":-1,\"matcheWithEquals\":true,\"visibleToUser\":true}";
                success = iSupport.clickCmdNode(cmdNodeJson, true);
                break;
            case GiftsGiving:
                cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.Button\",\"desc\":\"礼物\",\"index\":-1,\"matcheWithEquals\":true,\"visibleToUser\":true}";
                success = iSupport.clickCmdNode(cmdNodeJson, true);
                break;
            case Follow:
                cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":0,\"text\":\"关注\"}";
                // Follow and MoreLivesEnter call the three-argument clickCmdNode with -1; the
                // other clicks use the two-argument form.
                success = iSupport.clickCmdNode(cmdNodeJson, true, -1);
                break;
            case JoinFanGroup:
                cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.Button\",\"desc\":\"加入粉丝团\",\"index\":-1}";
                success = iSupport.clickCmdNode(cmdNodeJson, true);
                break;
            case AuthorPageEnter:
                // 内置sop
                context = iSupport.getContext();
                file = new File(context.getFilesDir(), "plugin/" + getPackageName() + "/" + "Live主播主页.json");
                iSupport.executeSOP(this, menuItem, file);
                return;
            case MoreLivesEnter:
                cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.Button\",\"index\":0,\"matcheWithEquals\":true,\"text\":\"更多直播\",\"visibleToUser\":true}";
                success = iSupport.clickCmdNode(cmdNodeJson, true, -1);
                break;

            case BackHome:
                context = iSupport.getContext();
                file = new File(context.getFilesDir(), "plugin/" + getPackageName() + "/" + "Home.json");
                iSupport.executeSOP(this, menuItem, file);
                return;
        }

        // A non-empty success prompt from the enum wins. Otherwise the generic opened-text with
        // the item description is spoken, or the error text when the click failed.
        if (success && !TextUtils.isEmpty(livePlayingFun.getSuccessPrompt())) {
            iSupport.speakNowToEnd(livePlayingFun.getSuccessPrompt());
        } else {
            iSupport.speakNowToEnd(success ? "已为您打开：" + livePlayingFun.getDesc() : "打开出错");
        }
    }

    @Override
    public boolean isRunning() {
        return liveAssistantEnable;
    }

    /**
     * Debounces: each call cancels the pending check and reschedules it, so a burst of window
     * changes leads to a single check 500 ms after the last one.
     */
    private void checkEnable() {
        if (liveAssistantEnable && handler != null) {
            handler.removeCallbacks(checkEnableRunable);
            handler.postDelayed(checkEnableRunable, 500);
        }
    }

    @Override
    public boolean onGesture(int gestureId) {
        boolean handled = false;
        if (isRunning()) {
            // Gesture 3 schedules a delayed live-room check. Gesture 4, only while a chain is
            // speaking, drops all history, stops speech and returns true; in every other case
            // false is returned.
            if (gestureId == 3) {
                checkEnable();
            } else if (gestureId == 4) {
                if (speaking) {
                    readingIndex = 0;
                    historyMsgs.clear();
                    speaking = false;
                    TiktokUtil.independentStop(iSupport);
                    handled = true;
                }
            }
        }
        return handled;
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        return false;
    }

    /**
     * Works in two phases. While the reader is off, it watches for signs of a live room and
     * switches itself on. Once on, scroll events feed new comments and window changes schedule a
     * check.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
            if (!isRunning()) {
                // Switching on by itself requires the persisted reader setting to be on.
                if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED
                        && TextUtils.equals(TiktokUtil.PACKAGE_NAME, event.getPackageName())
                        && TiktokUtil.isLiveAssistantEnable()) {
                    try {
                        AccessibilityNodeInfo nodeInfo = event.getSource();
                        Rect r = new Rect();
                        nodeInfo.getBoundsInScreen(r);
                        // Accepts a scrolled node whose height is under half its bottom edge. For
                        // example, bounds 1500–2000 give height 500 < 1000 and pass, while bounds
                        // 0–2000 give 2000 ≥ 1000 and fail.
                        if (r.height() < r.bottom / 2) {
                            if (isMatch(iSupport)) {
                                // Only the flag is set here. The same event continues below, where
                                // a changed item count makes this node the list and calls
                                // startReading.
                                liveAssistantEnable = true;
                            }
                        }

                        // A null source or any other failure ends in the ignored catch, leaving
                        // the reader off.
                        nodeInfo.recycle();
                    } catch (Exception ignored) {
                    }
                } else if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                        && TextUtils.equals("com.ss.android.ugc.aweme.live.LivePlayActivity", event.getClassName())
                        && TiktokUtil.isLiveAssistantEnable()) {
                    if (isMatch(iSupport)) {
                        liveAssistantEnable = true;
                        // Unlike the scroll path, opening the live activity locates the list right
                        // away and starts the poll.
                        AccessibilityNodeInfoCompat msgsNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode("{\"childCount\":2147483647,\"className\":\"androidx.recyclerview.widget.RecyclerView\",\"index\":-1}", true);
                        msglistNode = msgsNode == null ? null : (AccessibilityNodeInfo) msgsNode.getInfo();
                        startReading();
                    }
                }

                // Still off after both checks, so the event is not used further.
                if (!liveAssistantEnable) {
                    return;
                }
            }

            if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED && TextUtils.equals(event.getPackageName(), TiktokUtil.PACKAGE_NAME)) {
                // 监听弹幕 msgbox
                if (itemCount != event.getItemCount()) {
                    int len = event.getItemCount() - itemCount;
                    itemCount = event.getItemCount();
                    AccessibilityNodeInfo nodeInfo = event.getSource();
                    int childCount = nodeInfo.getChildCount();
                    // A shrinking count or a different source node is treated as a new list.
                    // obtain gives msglistNode its own copy, which survives the recycle of
                    // nodeInfo below, and startReading resets the history and restarts the poll.
                    if (len < 0 || !nodeInfo.equals(msglistNode)) {
                        msglistNode = AccessibilityNodeInfo.obtain(nodeInfo);
                        startReading();
                    }

                    // More than two children are required because the single-item path reads the
                    // last two.
                    if (len > 0 && childCount > 2) {
                        if (len == 1) {
                            // For one new entry, tries the second-to-last child and then the last
                            // one. It stops after the first child that has text and description
                            // and is not already seen; skipped children are recycled by the
                            // finally.
                            for (int i = 2; i >= 1; i--) {
                                AccessibilityNodeInfo lastChild = nodeInfo.getChild(childCount - i);

                                if (lastChild != null) {
                                    try {
                                        CharSequence textCs = lastChild.getText();
                                        CharSequence descCs = lastChild.getContentDescription();
                                        if (TextUtils.isEmpty(textCs) || TextUtils.isEmpty(descCs)) {
                                            continue;
                                        }
                                        String text = textCs.toString();
                                        String desc = descCs.toString();
                                        if (TextUtils.equals(lastMsg, desc) || TextUtils.equals(lastChildMsg, descCs)) {
                                            continue;
                                        }

                                        if (!desc.contains("抖音严禁")) {
                                            LiveMsg liveMsg = LiveMsg.detect(text, desc);
                                            enqueueLiveMsg(liveMsg);
                                        }

                                        // Recorded as seen even when the phrase filter kept it out
                                        // of the queue.
                                        lastMsg = desc;
                                    } finally {
                                        lastChild.recycle();
                                    }
                                    break;
                                }
                            }

                        } else {
                            String lastDesc = null;
                            // Reads the new entries, excluding the last child. For example,
                            // childCount 10 and len 3 read children 6 to 8; when len exceeds the
                            // list, the start is clamped to 0.
                            for (int i = Math.max(0, childCount - 1 - len); i < childCount - 1; i++) {
                                AccessibilityNodeInfo lastChild = nodeInfo.getChild(i);

                                if (lastChild != null) {
                                    try {
                                        CharSequence textCs = lastChild.getText();
                                        CharSequence descCs = lastChild.getContentDescription();
                                        if (TextUtils.isEmpty(textCs) || TextUtils.isEmpty(descCs)) {
                                            continue;
                                        }
                                        String text = textCs.toString();
                                        String desc = descCs.toString();
                                        if (TextUtils.equals(lastMsg, desc) || TextUtils.equals(lastChildMsg, descCs)) {
                                            continue;
                                        }
                                        if (!desc.contains("抖音严禁")) {
                                            LiveMsg liveMsg = LiveMsg.detect(text, desc);
                                            enqueueLiveMsg(liveMsg);
                                        }

                                        lastDesc = desc;
                                    } finally {
                                        lastChild.recycle();
                                    }

                                }
                            }

                            // lastMsg takes the last description processed in this batch and is
                            // left unchanged if every child was skipped.
                            if (lastDesc != null) {
                                lastMsg = lastDesc;
                            }
                        }
                    }

                    // The event's source is recycled here; msglistNode holds its own copy when it
                    // was replaced above.
                    nodeInfo.recycle();
                }
            } else if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                checkEnable();
            }
        } catch (Exception e) {
            // Any failure is printed and dropped; state already changed earlier in the event stays
            // as it is.
            e.printStackTrace();
        }
    }

    /**
     * Acts only while running: cancels the poll, clears history and speech, and turns the reader
     * off. The persisted setting, msglistNode and itemCount are left as they are.
     */
    private void stop() {
        if (liveAssistantEnable) {
            handler.removeCallbacks(getLiveMsgrunnable);
            liveAssistantEnable = false;
            readingIndex = 0;
            historyMsgs.clear();
            speaking = false;
            TiktokUtil.independentStop(iSupport);
        }
    }

    @Override
    public ExeResult executeTask(AutomationTask automationTask, String keyword) throws Exception {
        ExeResult exeResult = new ExeResult();
        if (TextUtils.equals(automationTask.getAction(), "setComment")) {
            AccessibilityNodeInfoCompat editNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(automationTask.getParams(), false);
            if (editNode != null) {
                boolean textSeted = iSupport.doSetTextAction(editNode, keyword);
                iSupport.recycleNodes(editNode);
                exeResult.setSuccess(textSeted);
            }
        } else if (TextUtils.equals(automationTask.getAction(), "SaySomething")) {
            AccessibilityNodeInfoCompat editNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(automationTask.getParams(), false);
            if (editNode != null) {
                Bundle arguments = new Bundle();
                boolean textSeted = false;
                arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, keyword);
                editNode.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
                textSeted = editNode.performAction(AccessibilityNodeInfoCompat.ACTION_SET_TEXT, arguments);

                String sendJson = "{\"childCount\":0,\"className\":\"android.widget.Button\",\"desc\":\"发送\",\"index\":-1,\"matcheWithEquals\":false,\"msTimeout\":0,\"needTryScroll\":false,\"text\":\"发送\",\"visibleToUser\":true}";
                // The send button is clicked only when setting the text succeeded, because of the
                // && short-circuit.
                textSeted = textSeted && iSupport.clickCmdNode(sendJson, true);
                exeResult.setSuccess(textSeted);
            }
        }
        return exeResult;
    }

    /**
     * ShoppingEnter, Follow, JoinFanGroup and MoreLivesEnter are shown only while their on-screen
     * node exists; every other item is always visible.
     */
    private boolean isLivePlayingAssistantFunValid(LivePlayingAssistantFun livePlayingFun) {
        boolean exist = true;
        switch (livePlayingFun) {
            case ShoppingEnter:
                AccessibilityNodeInfoCompat shoppingNode = getShoppingNode();
                exist = shoppingNode != null;
                iSupport.recycleNodes(shoppingNode);
                break;
            case Follow:
                String cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":0,\"text\":\"关注\"}";
                AccessibilityNodeInfoCompat targetNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson, true);
                exist = targetNode != null;
                iSupport.recycleNodes(targetNode);
                break;

            case JoinFanGroup:
                cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.Button\",\"desc\":\"加入粉丝团\",\"index\":-1}";
                targetNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson, true);
                exist = targetNode != null;
                iSupport.recycleNodes(targetNode);
                break;

            case MoreLivesEnter:
                cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.Button\",\"index\":0,\"matcheWithEquals\":true,\"text\":\"更多直播\",\"visibleToUser\":true}";
                targetNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson, true);
                exist = targetNode != null;
                iSupport.recycleNodes(targetNode);
                break;
        }

        return exist;
    }

    private AccessibilityNodeInfoCompat getShoppingNode() {
        AccessibilityNodeInfoCompat shoppingNode = null;
        try {
            String[] cmdNodeJsons = {
                    "{\"childCount\":0,\"className\":\"android.widget.FrameLayout\",\"desc\":\"小房子，按钮\",\"index\":0}",
                    "{\"childCount\":0,\"className\":\"android.widget.Button\",\"desc\":\"商品列表\",\"index\":-1}",
                    "{\"childCount\":0,\"className\":\"android.widget.Button\",\"desc\":\"观众连线\",\"index\":-1}"
            };
            // Three alternative descriptors go to a single lookup. An exception leaves null, so
            // callers treat the failure as a missing node; a found node belongs to the caller, who
            // recycles it.
            shoppingNode = iSupport.getAccessibilityNodeInfoCompatByCmdNodes(cmdNodeJsons);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return shoppingNode;
    }

    /**
     * Resets every reader variable, stops speech and reloads settings before the poll's first run,
     * one second later. Cancelling first keeps a second poll loop from running alongside the old
     * one.
     */
    private void startReading() {
        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacks(getLiveMsgrunnable);

        // reset local live assistant var
        readingIndex = 0;
        historyMsgs.clear();
        speaking = false;
        TiktokUtil.independentStop(iSupport);

        initLiveAssistantConfig();
        handler.postDelayed(getLiveMsgrunnable, 1000);
    }

    /**
     * Returns true when the message should be skipped. With the option off, nothing is skipped.
     */
    private boolean ignoreSameMsg(LiveMsg liveMsg) {
        if (ignoreSameMsgEnable) {
            int index = historyMsgs.indexOf(liveMsg);
            // Looks back over up to 5 earlier Normal messages, passing other types without
            // counting them, and skips the message if at least 2 of them have the same content.
            // For example, earlier contents A, B, A, C, A give 3 matches for a new A, so it is
            // skipped.
            if (index != -1) {
                int checkCount = 0;
                int sameCount = 0;
                for (int i = index - 1; i >= 0; i--) {
                    LiveMsg hliveMsg = historyMsgs.get(i);
                    if (hliveMsg.getLiveMsgType() == LiveMsgType.Normal) {
                        checkCount++;
                        if (TextUtils.equals(hliveMsg.getContent(), liveMsg.getContent())) {
                            sameCount++;
                        }

                        if (checkCount >= 5) {
                            break;
                        }
                    }
                }

                return sameCount >= 2;
            }

            // A message not found in the history is skipped.
            return true;
        }

        return false;
    }

    private void speakLiveMsg() {
        // Once the index reaches the end, speaking turns false, so the next enqueued message
        // starts a new chain.
        if (readingIndex < historyMsgs.size()) {
            speaking = true;
            LiveMsg liveMsg = historyMsgs.get(readingIndex);
            // The index advances before speaking, so the finish callback continues with the next
            // message.
            readingIndex++;
            if (ignoreSameMsg(liveMsg)) {
                // A skipped message continues the chain through the handler rather than by direct
                // recursion, so a long run of duplicates does not deepen the stack.
                handler.post(speakLiveMsgRunnable);
            } else {
                // The spoken text is built as nickname, content and medal level, each part joined
                // by a comma, with the nickname and medal level included only when their settings
                // are on.
                StringBuilder sb = new StringBuilder();
                if (nickNameEnable) {
                    sb.append(liveMsg.getNickName()).append("，");
                }
                sb.append(liveMsg.getContent());
                if (medalLevelEnable) {
                    sb.append("，").append(liveMsg.getMedalLevel());
                }
                TiktokUtil.independentAddSpeak(iSupport, sb.toString(), new ISpeakCallback() {
                    @Override
                    public IBinder asBinder() {
                        return null;
                    }

                    @Override
                    public void onFinished(int utteranceId, int finishType) throws RemoteException {
                        // Finish type 0 continues with the next message; any other value ends the
                        // chain without advancing further.
                        if (finishType == 0) {
                            speakLiveMsg();
                        } else {
                            speaking = false;
                        }
                    }
                });
            }
        } else {
            speaking = false;
        }
    }

    /**
     * Takes a snapshot of every reader setting; the values stay fixed until the next startReading.
     */
    private void initLiveAssistantConfig() {
        msgEnable = TiktokUtil.isLiveAssistantMsgEnable();
        msgFilters = TiktokUtil.getLiveAssistantMsgFilters();
        giftEnable = TiktokUtil.isLiveAssistantGiftEnable();
        giftFilters = TiktokUtil.getLiveAssistantGiftFilters();
        newViewerEnable = TiktokUtil.isLiveAssistantNewViewerEnable();
        followEnable = TiktokUtil.isLiveAssistantFollowEnable();
        shareEnable = TiktokUtil.isLiveAssistantShareEnable();
        fansGroupEnable = TiktokUtil.isLiveAssistantFansGroupEnable();
        medalLevelEnable = TiktokUtil.isLiveAssistantMedalLevelEnable();
        likeEnable = TiktokUtil.isLiveAssistantLikeEnable();
        ignoreSameMsgEnable = TiktokUtil.isLiveAssistantIgnoreSameMsgEnable();
        nickNameEnable = TiktokUtil.isLiveAssistantNickNameEnable();
        placeOrderEnable = TiktokUtil.isLiveAssistantPlaceOrderEnable();
    }

    /**
     * Normal and Gift messages pass a block list: a message is queued unless a filter matches it,
     * using exact equality when isMatchEquals is set and substring search otherwise. A null filter
     * list lets everything through. For example, a substring filter "666" blocks "666666". Other
     * types depend on one flag each, and types not listed are never queued.
     */
    private void enqueueLiveMsg(LiveMsg liveMsg) {
        if (liveMsg != null) {
            boolean canAddToQueue = false;
            LiveMsgType liveMsgType = liveMsg.getLiveMsgType();
            String msgContent = liveMsg.getContent();
            switch (liveMsgType) {
                case Normal:
                    if (msgEnable) {
                        if (msgFilters != null) {
                            boolean isMatch = false;
                            for (LiveMsgFilter filter : msgFilters) {
                                if (filter.isMatchEquals()) {
                                    isMatch = TextUtils.equals(filter.getContent(), msgContent);
                                } else {
                                    isMatch = msgContent.contains(filter.getContent());
                                }
                                if (isMatch) {
                                    break;
                                }
                            }

                            if (!isMatch) {
                                canAddToQueue = true;
                            }
                        } else {
                            canAddToQueue = true;
                        }
                    }
                    break;
                case Gift:
                    if (giftEnable) {
                        if (giftFilters != null) {
                            boolean isMatch = false;
                            for (LiveMsgFilter filter : giftFilters) {
                                if (filter.isMatchEquals()) {
                                    isMatch = TextUtils.equals(filter.getContent(), msgContent);
                                } else {
                                    isMatch = msgContent.contains(filter.getContent());
                                }
                                if (isMatch) {
                                    break;
                                }
                            }

                            if (!isMatch) {
                                canAddToQueue = true;
                            }
                        } else {
                            canAddToQueue = true;
                        }
                    }
                    break;
                case HereWeGo:
                    canAddToQueue = newViewerEnable;
                    break;
                case Follow:
                    canAddToQueue = followEnable;
                    break;
                case Share:
                    canAddToQueue = shareEnable;
                    break;
                case FansGroup:
                    canAddToQueue = fansGroupEnable;
                    break;
                case Like:
                    canAddToQueue = likeEnable;
                    break;
                case PlaceOrder:
                    canAddToQueue = placeOrderEnable;
                    break;
            }

            // A chain that is already speaking reads the size on each step, so it reaches this
            // message without being restarted.
            if (canAddToQueue) {
                historyMsgs.add(liveMsg);
                if (!speaking) {
                    speakLiveMsg();
                }
            }
        }
    }
}
