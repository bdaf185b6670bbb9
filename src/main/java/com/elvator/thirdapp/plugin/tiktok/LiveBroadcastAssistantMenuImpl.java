/*
 * Reads chat messages from another app's screen aloud through accessibility. isMatch recognises
 * the screen by a visible node with a fixed content description. New messages are then collected
 * from a RecyclerView in two ways: from scroll events in onAccessibilityEvent, and from a
 * one-second poll of the list's last child. Each message is classified by LiveMsg.detect, filtered
 * in enqueueLiveMsg, appended to historyMsgs and spoken in order by speakLiveMsg, whose speech
 * callback chains to the next message. Menu items toggle reading, open settings and move the read
 * position, and window changes schedule a check that stops reading once isMatch fails.
 */
package com.elvator.thirdapp.plugin.tiktok;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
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

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("NewApi")
public class LiveBroadcastAssistantMenuImpl implements IPlugin {
	
	/**
	 * Created lazily in startReading, so it is bound to the looper of the first thread that starts
	 * reading; stop and checkEnable rely on it having been set by then.
	 */
	private Handler handler;

	private ISupport iSupport;

	/**
	 * The RecyclerView whose children are read; replaced whenever a scroll event comes from a
	 * different node or the item count shrinks.
	 */
	private AccessibilityNodeInfo msglistNode = null;

	// Polls the last item of the message list once per second
	private Runnable getLiveMsgrunnable = new Runnable() {
		@Override
		public void run() {
			// The poll reschedules itself only while the node still refreshes and reading is on,
			// so a stale node or stop() ends the loop without an explicit cancel.
			if (msglistNode != null && msglistNode.refresh() && liveAssistantEnable) {
				handler.postDelayed(this, 1000);
				if (msglistNode.getChildCount() > 0) {
					AccessibilityNodeInfo lastChild = msglistNode.getChild(msglistNode.getChildCount() - 1);
					if (lastChild != null) {
						try {
							final CharSequence textCs = lastChild.getText();
							final CharSequence descCs = lastChild.getContentDescription();
							if (!TextUtils.isEmpty(textCs) && !TextUtils.isEmpty(descCs)) {
								String text = textCs.toString();
								String desc = descCs.toString();
								// Polled items are checked against both the last description
								// accepted from scroll events and the last one seen by this poll,
								// so a message caught by either path is not queued twice.
								if (!TextUtils.equals(lastMsg, desc) && !TextUtils.equals(lastChildMsg, descCs)) {
									// Items whose description contains this fixed text are skipped
									// but still recorded, so they are not rechecked on the next
									// tick.
									if (!desc.contains("抖音严禁")) {
										LiveMsg liveMsg = LiveMsg.detect(text, desc);
										enqueueLiveMsg(liveMsg);
									}
									lastChildMsg = desc;
								}
							}
						} finally {
							lastChild.recycle();
						}
					}
				}
			}
		}
	};

	/**
	 * Item count from the last scroll event of the target package; its change decides how many new
	 * rows to read.
	 */
	private int itemCount = 0;
	private String lastMsg = null, lastChildMsg = null;
	/**
	 * Queue of accepted messages in arrival order; readingIndex is the position of the next one to
	 * speak, so entries before it have already been spoken or skipped.
	 */
	private final LinkedList<LiveMsg> historyMsgs = new LinkedList<LiveMsg>();
	
	private int readingIndex = 0;
	
	private boolean liveAssistantEnable = false;
	
	/**
	 * Set when the menu is built, so the enable check below ignores the window changes that happen
	 * while the menu is shown.
	 */
	private long showMenuTime = 0;
	
	private Runnable checkEnableRunable = new Runnable() {
		@Override
		public void run() {
			// Waits until 2000 ms have passed since getMenuItems, then stops reading only if the
			// screen no longer matches. The saved setting is left as it is.
			if (liveAssistantEnable && Math.abs(System.currentTimeMillis() - showMenuTime) >= 2000) {
				if (!isMatch(iSupport)) {
					stop();
				}
			}
		}
	};
	
	@Override
	public boolean onGesture(int action) {
		boolean result = false;
		if (isRunning()) {
			// Action 3 only schedules a delayed check. Action 4 discards all queued messages and
			// silences speech, and it reports the gesture as consumed only when something was
			// being spoken.
			if (action == 3) {
				checkEnable();
			} else if (action == 4) {
				if (speaking) {
					readingIndex = 0;
					historyMsgs.clear();
					speaking = false;
					TiktokUtil.independentStop(iSupport);
					result = true;
				}
			}
		}
		return result;
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		return false;
	}

	@Override
	public ExeResult executeTask(AutomationTask automationTask, String keyword) throws Exception {
		return null;
	}
	
	private boolean speaking = false;
	
	private Runnable speakLiveMsgRunnable = new Runnable() {
		@Override
		public void run() {
			speakLiveMsg();
		}
	};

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
		if (TiktokUtil.isInApp(iSupport)) {
			String[] cmdNodeJsons = new String[] {
					"{\"childCount\":0,\"className\":\"android.widget.Button\",\"desc\":\"粉丝团\",\"index\":-1,\"matcheWithEquals\":true,\"visibleToUser\":true}",
					"{\"childCount\":1,\"className\":\"android.widget.RelativeLayout\",\"desc\":\"粉丝团\",\"index\":-1,\"matcheWithEquals\":true,\"visibleToUser\":true}"
			};
			AccessibilityNodeInfoCompat fansGroupNode = iSupport.getAccessibilityNodeInfoCompatByCmdNodes(cmdNodeJsons);
			if (fansGroupNode != null) {
				iSupport.recycleNodes(fansGroupNode);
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
		return "tiktok.livebroadcast.assistant.menu";
	}

	@Override
	public List<MenuItem> getMenuItems() {
		showMenuTime = System.currentTimeMillis();
		List<MenuItem> menuItems = new ArrayList<MenuItem>();
		for (LiveBroadcastAssistantFun assistantFun : LiveBroadcastAssistantFun.values()) {
			menuItems.add(assistantFun.toMenuItem());
		}
		return menuItems;
	}

	@Override
	public boolean isVisible(MenuItem menuItem) {
		int id = menuItem.getId();
		// The menu id is used as the enum ordinal, matching the order getMenuItems builds; an id
		// outside that range throws ArrayIndexOutOfBoundsException.
		LiveBroadcastAssistantFun assistantFun = LiveBroadcastAssistantFun.values()[id];
		return isLiveBroadcastAssistantFunValid(assistantFun);
	}
	
	private boolean isLiveBroadcastAssistantFunValid(LiveBroadcastAssistantFun assistantFun) {
		return true;
	}

	@Override
	public void onMenuSelected(ISupport iSupport, MenuItem menuItem) {
		int id = menuItem.getId();
		LiveBroadcastAssistantFun assistantFun = LiveBroadcastAssistantFun.values()[id];
		switch(assistantFun) {
		case ReadingSwitchOnOff:
			boolean enable = TiktokUtil.isLiveAssistantEnable();
			TiktokUtil.setLiveAssistantEnable(!enable);
			// stop() runs while liveAssistantEnable still holds the old value, so turning reading
			// off actually tears it down; the flag is set afterwards.
			stop();
			liveAssistantEnable = !enable;
			iSupport.speakNow(!enable ? "弹幕朗读已打开" : "弹幕朗读已关闭");
			if (liveAssistantEnable) {
				String cmdNodeJson = "{\"childCount\":2147483647,\"className\":\"androidx.recyclerview.widget.RecyclerView\",\"index\":-1}";
				AccessibilityNodeInfoCompat msgsNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson, true);
				msglistNode = msgsNode == null ? null : (AccessibilityNodeInfo) msgsNode.getInfo();
				startReading();
			}
			break;
		case ToReadingSettings:
			Intent intent = new Intent();
			intent.setClassName(iSupport.getContext(), 
					"com.elvator.settings.subsettings.TiktokLiveAssistantSettings");
			iSupport.launchActivityWithIntent(intent, "弹幕朗读设置");
			break;
		case MoveUp:
		case MoveDown:
		case ToLastOne:
			// Clears pending announcements before the position change, so the jump takes effect at
			// once.
			iSupport.clearRemainSpeakItems();
			if (!liveAssistantEnable) {
				iSupport.speakNow("请先打开弹幕朗读功能");
				return;
			}
			TiktokUtil.independentStop(iSupport);
			if (historyMsgs.size() > 0) {
				if (assistantFun == LiveBroadcastAssistantFun.MoveUp) {
					// Jumps are ten messages, clamped to the queue: with 30 messages and
					// readingIndex 25, MoveDown gives min(29, 35) = 29; with readingIndex 7,
					// MoveUp gives max(0, -3) = 0.
					readingIndex = Math.max(0, readingIndex - 10);
				} else if (assistantFun == LiveBroadcastAssistantFun.MoveDown) {
					readingIndex = Math.min(historyMsgs.size() - 1, readingIndex + 10);
				} else {
					readingIndex = historyMsgs.size() - 1;
				}
				speakLiveMsg();
			} else {
				iSupport.speakNow("没有可朗读消息");
			}
			break;
		}
	}

	@Override
	public boolean isRunning() {
		return liveAssistantEnable;
	}
	
	/**
	 * Settings snapshot reloaded by initLiveAssistantConfig on each startReading; changes in the
	 * settings screen apply only after reading restarts.
	 */
	private boolean	followEnable;
	private boolean	shareEnable;
	private boolean	fansGroupEnable;
	private boolean	newViewerEnable;
	private boolean	ignoreSameMsgEnable;
	private boolean	nickNameEnable;
	private boolean	medalLevelEnable;
	private boolean	giftEnable;
	private boolean	msgEnable;
	private boolean	placeOrderEnable;
	private boolean	likeEnable;
	
	private List<LiveMsgFilter> msgFilters, giftFilters;
	
	private void startReading() {
		if (handler == null) {
			handler = new Handler();
		}
		// Removes any earlier poll before resetting the queue, so only one poll loop runs after a
		// restart.
		handler.removeCallbacks(getLiveMsgrunnable);
		readingIndex = 0;
		historyMsgs.clear();
		speaking = false;
		TiktokUtil.independentStop(iSupport);
		initLiveAssistantConfig();
		handler.postDelayed(getLiveMsgrunnable, 1000);
	}
	
	// Skips a message whose content already appeared at least twice among the previous five normal messages
	private boolean ignoreSameMsg(LiveMsg liveMsg) {
		if (ignoreSameMsgEnable) {
			// Relies on LiveMsg equality; a message not found in the queue counts as a repeat and
			// is skipped.
			int index = historyMsgs.indexOf(liveMsg);
			if (index != -1) {
				int len = 5, curlen = 0, eqcount = 0;
				// Walks backward from the message and counts only Normal messages, at most five.
				// If earlier Normal contents were A, B, A and the message is A, eqcount reaches 2
				// and it is skipped.
				for (int i = index - 1; i >= 0; --i) {
					final LiveMsg hliveMsg = historyMsgs.get(i);
					if (hliveMsg.getLiveMsgType() == LiveMsgType.Normal) {
						curlen++;
						if (TextUtils.equals(hliveMsg.getContent(), liveMsg.getContent())) {
							eqcount++;
						}
						if (curlen >= len) {
							break;
						}
					}
				}
				return (eqcount >= 2);
			} else {
				return true;
			}
		}
		return false;
	}
	
	private void speakLiveMsg() {
		if (readingIndex < historyMsgs.size()) {
			speaking = true;
			final LiveMsg liveMsg = historyMsgs.get(readingIndex);
			// The index advances before speaking, so a jump made by the menu while this message is
			// spoken still resumes from the new position.
			++readingIndex;
			if (!ignoreSameMsg(liveMsg)) {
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
					public void onFinished(int id, int cmd) throws RemoteException {
						// A callback with cmd 0 continues with the next queued message; any other
						// value ends the chain, and the next enqueueLiveMsg restarts it.
						if (cmd == 0) {
							speakLiveMsg();
						} else {
							speaking = false;
						}
					}
					@Override
					public IBinder asBinder() {
						return null;
					}
				});
			} else {
				// A skipped message is handled by posting rather than recursing, so a long run of
				// repeats does not nest calls on the stack.
				handler.post(speakLiveMsgRunnable);
			}
		} else {
			// Reaching the end of the queue clears speaking, which lets enqueueLiveMsg start
			// speech again when a new message arrives.
			speaking = false;
		}
	}
	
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
	
	private void enqueueLiveMsg(LiveMsg liveMsg) {
		if (liveMsg != null) {
			boolean enable = true;
			final LiveMsgType liveMsgType = liveMsg.getLiveMsgType();
			final String msgContent = liveMsg.getContent();
			switch(liveMsgType) {
			case Normal:
				if (!msgEnable) {
					return;
				}
				if (msgFilters != null) {
					for (LiveMsgFilter filter : msgFilters) {
						// A matching filter drops the message: an equals-filter needs identical
						// content, otherwise containment is enough. For example, a filter "hi"
						// blocks "hi there".
						enable = filter.isMatchEquals() ? TextUtils.equals(filter.getContent(), msgContent) : msgContent.contains(filter.getContent());
						if (enable) {
							return;
						}
					}
				}
				break;
			case Gift:
				if (!giftEnable) {
					return;
				} else if (giftFilters != null) {
					for (LiveMsgFilter filter : giftFilters) {
						enable = filter.isMatchEquals() ? TextUtils.equals(filter.getContent(), msgContent) : msgContent.contains(filter.getContent());
						if (enable) {
							return;
						}
					}
				}
				break;
			case Follow:
				if (!followEnable) {
					return;
				}
				break;
			case Like:
				if (!likeEnable) {
					return;
				}
				break;
			case Share:
				if (!shareEnable) {
					return;
				}
				break;
			case PlaceOrder:
				if (!placeOrderEnable) {
					return;
				}
				break;
			case FansGroup:
				if (!fansGroupEnable) {
					return;
				}
				break;
			case HereWeGo:
				if (!newViewerEnable) {
					return;
				}
				break;
			}
			historyMsgs.add(liveMsg);
			// Speech starts only when idle; otherwise the running callback chain reaches the new
			// entry by itself.
			if (!speaking) {
				speakLiveMsg();
			}
		}
	}
	
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		try {
			if (!isRunning()) {
				// While not running, a scroll in the target package whose source is shorter than
				// half its bottom coordinate, with the saved setting on, re-enables reading if
				// isMatch passes. It does this without calling startReading.
				if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED &&
						TextUtils.equals(TiktokUtil.PACKAGE_NAME, event.getPackageName())) {
					if (TiktokUtil.isLiveAssistantEnable()) {
						try {
							final AccessibilityNodeInfo nodeInfo = event.getSource();
							Rect rect = new Rect();
							nodeInfo.getBoundsInScreen(rect);
							if (rect.height() < rect.bottom / 2) {
								if (isMatch(iSupport)) {
									liveAssistantEnable = true;
								}
							}
							nodeInfo.recycle();
						} catch (Exception e) {
						}
					}
				} else if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED &&
						TextUtils.equals("com.ss.android.ugc.aweme.live.LivePlayActivity", event.getClassName())) {
					if (TiktokUtil.isLiveAssistantEnable() && isMatch(iSupport)) {
						liveAssistantEnable = true;
						String cmdNodeJson = "{\"childCount\":2147483647,\"className\":\"androidx.recyclerview.widget.RecyclerView\",\"index\":-1}";
						AccessibilityNodeInfoCompat msgsNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson, true);
						msglistNode = msgsNode == null ? null : (AccessibilityNodeInfo) msgsNode.getInfo();
						startReading();
					}
				}
				// Events are ignored until one of the paths above has turned reading on.
				if (!liveAssistantEnable) {
					return;
				}
			}
			if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED &&
					TextUtils.equals(event.getPackageName(), TiktokUtil.PACKAGE_NAME)) {
				if (itemCount != event.getItemCount()) {
					final int len = event.getItemCount() - itemCount;
					itemCount = event.getItemCount();
					AccessibilityNodeInfo nodeInfo = event.getSource();
					int childCount = nodeInfo.getChildCount();
					// A shrinking count or a different source node means a new list: a copy is
					// kept with obtain because the event node is recycled below, and the queue is
					// reset.
					if (len < 0 || !nodeInfo.equals(msglistNode)) {
						msglistNode = AccessibilityNodeInfo.obtain(nodeInfo);
						startReading();
					}
					if (len > 0 && childCount > 2) {
						if (len == 1) {
							// For one new row, the child at childCount-2 is read first, and the
							// last child only when that one is null. With 10 children, child 8 is
							// read, or child 9 as a fallback.
							for (int i = 2; i >= 1; --i) {
								AccessibilityNodeInfo lastChild = nodeInfo.getChild(childCount - i);
								if (lastChild != null) {
									try {
										final CharSequence textCs = lastChild.getText();
										final CharSequence descCs = lastChild.getContentDescription();
										if (!TextUtils.isEmpty(textCs) && !TextUtils.isEmpty(descCs)) {
											String text = textCs.toString();
											String desc = descCs.toString();
											if (!TextUtils.equals(lastMsg, desc) && !TextUtils.equals(lastChildMsg, descCs)) {
												if (!desc.contains("抖音严禁")) {
													LiveMsg liveMsg = LiveMsg.detect(text, desc);
													enqueueLiveMsg(liveMsg);
												}
												lastMsg = desc;
											}
										}
									} finally {
										lastChild.recycle();
									}
									break;
								}
							}
						} else {
							String lastDesc = null;
							// For several new rows, the len children before the last are read:
							// with 10 children and len 3, children 6, 7 and 8.
							for (int i = Math.max(0, childCount - 1 - len); i < childCount - 1; ++i) {
								AccessibilityNodeInfo lastChild = nodeInfo.getChild(i);
								if (lastChild != null) {
									try {
										final CharSequence textCs = lastChild.getText();
										final CharSequence descCs = lastChild.getContentDescription();
										if (!TextUtils.isEmpty(textCs) && !TextUtils.isEmpty(descCs)) {
											String text = textCs.toString();
											String desc = descCs.toString();
											if (!TextUtils.equals(lastMsg, desc) && !TextUtils.equals(lastChildMsg, descCs)) {
												if (!desc.contains("抖音严禁")) {
													LiveMsg liveMsg = LiveMsg.detect(text, desc);
													enqueueLiveMsg(liveMsg);
												}
												lastDesc = desc;
											}
										}
									} finally {
										lastChild.recycle();
									}
								}
							}
							// Only the newest accepted description is remembered, for the
							// duplicate check on later events.
							if (lastDesc != null) {
								lastMsg = lastDesc;
							}
						}
					}
					nodeInfo.recycle();
				}
			} else if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
				checkEnable();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	private void checkEnable() {
		if (liveAssistantEnable && handler != null) {
			// Re-posting after removal collapses bursts of window changes into one check 500 ms
			// after the last one.
			handler.removeCallbacks(checkEnableRunable);
			handler.postDelayed(checkEnableRunable, 500);
		}
	}

	/**
	 * Clears the runtime flag and queue only; the stored preference stays on, so later
	 * accessibility events can turn reading back on.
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
	

}
