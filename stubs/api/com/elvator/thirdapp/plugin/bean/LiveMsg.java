package com.elvator.thirdapp.plugin.bean;

import android.text.TextUtils;

/**
 * Stand-in for the host app's plug-in API (the real host supplies it at run time): one chat line
 * of a live room, parsed from the text and description of its node.
 */
public class LiveMsg {

    private final LiveMsgType liveMsgType;

    private final String nickName;

    private final String content;

    private final String medalLevel;

    private LiveMsg(LiveMsgType liveMsgType, String nickName, String content, String medalLevel) {
        this.liveMsgType = liveMsgType;
        this.nickName = nickName;
        this.content = content;
        this.medalLevel = medalLevel;
    }

    /**
     * "昵称：内容" is a normal message; any other line is "昵称 动作", typed by its action. The
     * medal level is what desc holds before the text.
     */
    public static LiveMsg detect(String text, String desc) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        int at = desc == null ? -1 : desc.indexOf(text);
        String medalLevel = at > 0 ? desc.substring(0, at).replaceAll("[，,\\s]+$", "") : "";
        int colon = text.indexOf('：');
        if (colon >= 0) {
            return new LiveMsg(LiveMsgType.Normal, text.substring(0, colon), text.substring(colon + 1), medalLevel);
        }
        int space = text.indexOf(' ');
        String nickName = space < 0 ? "" : text.substring(0, space);
        String content = text.substring(space + 1).trim();
        return new LiveMsg(typeOf(content), nickName, content, medalLevel);
    }

    private static LiveMsgType typeOf(String action) {
        if (action.contains("来了")) {
            return LiveMsgType.HereWeGo;
        } else if (action.contains("关注了")) {
            return LiveMsgType.Follow;
        } else if (action.contains("点赞")) {
            return LiveMsgType.Like;
        } else if (action.contains("分享")) {
            return LiveMsgType.Share;
        } else if (action.contains("加入了粉丝团")) {
            return LiveMsgType.FansGroup;
        } else if (action.contains("下单") || action.contains("去买")) {
            return LiveMsgType.PlaceOrder;
        } else if (action.contains("送")) {
            return LiveMsgType.Gift;
        }
        return LiveMsgType.Normal;
    }

    public LiveMsgType getLiveMsgType() {
        return liveMsgType;
    }

    public String getNickName() {
        return nickName;
    }

    public String getContent() {
        return content;
    }

    public String getMedalLevel() {
        return medalLevel;
    }
}
