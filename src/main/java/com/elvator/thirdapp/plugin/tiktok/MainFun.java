/*
 * Lists the nine actions of the video page menu, each a label with a null success prompt;
 * toMenuItem gives a MenuItem whose id is the ordinal, from CommendView 0 to LiveEnter 8, and
 * passes the prompt to TiktokUtil.
 */
package com.elvator.thirdapp.plugin.tiktok;

import com.elvator.thirdapp.plugin.bean.MenuItem;

/**
 * The ordinal is used as the menu item id, so reordering constants changes the ids.
 */
public enum MainFun {

    CommendView("查看评论", null),

    CommendPost("发表评论", null),

    PrivateMsgForwarding("私信转发", null),

    AuthorPageEnter("作者主页", null),

    Follow("关注作者", null),

    Like("点赞", null),

    UnLike("取消点赞", null),

    FriendsFind("找朋友", null),

    /**
     * LiveEnter is last, so a constant added after it keeps every existing id.
     */
    LiveEnter("进入直播间", null);

    private final String desc;

    private final String successPrompt;

    public String getDesc() {
        return desc;
    }

    public String getSuccessPrompt() {
        return successPrompt;
    }

    MainFun(String desc, String successPrompt) {
        this.desc = desc;
        this.successPrompt = successPrompt;
    }

    public MenuItem toMenuItem() {
        MenuItem menuItem = new MenuItem(this.ordinal(), desc);
        TiktokUtil.setMenuSuccessPrompt(menuItem, successPrompt);
        return menuItem;
    }

}
