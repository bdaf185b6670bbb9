/*
 * Lists the live-playing assistant menu functions, each with a spoken description and a success
 * prompt that may be text, empty or null. toMenuItem turns a constant into a MenuItem whose id is
 * its ordinal.
 */
package com.elvator.thirdapp.plugin.tiktok;

import com.elvator.thirdapp.plugin.bean.MenuItem;

public enum LivePlayingAssistantFun {

    ReadingSwitchOnOff("打开/关闭弹幕朗读", ""),

    ToReadingSettings("弹幕助手设置", ""),

    MoveUp("朗读上十条", null),

    MoveDown("朗读下十条", null),

    ToLastOne("朗读最新一条弹幕", null),

    SaySomething("说点什么", "已为您发送想说的内容"),

    MoreEnter("打开更多", "已为您打开更多"),

    ShoppingEnter("打开小黄车或连接申请", "已为您打开小黄车或连接申请"),

    RedHeartGiving("点红心", "已送出小红心"),

    GiftsGiving("送礼物", null),

    Follow("点击关注", "已关注"),

    JoinFanGroup("加入粉丝团", null),

    AuthorPageEnter("主播主页", null),

    MoreLivesEnter("进入更多直播", "已为您打开更多直播"),

    BackHome("回到首页", "已回到首页");

    private final String desc;

    private final String successPrompt;

    public String getDesc() {
        return desc;
    }

    public String getSuccessPrompt() {
        return successPrompt;
    }

    LivePlayingAssistantFun(String desc, String successPrompt) {
        this.desc = desc;
        this.successPrompt = successPrompt;
    }

    /**
     * The ordinal becomes the menu id, so reordering or inserting constants changes the ids of
     * existing items. The on/off item's name follows TiktokUtil.isLiveAssistantEnable at build
     * time.
     */
    public MenuItem toMenuItem() {
        MenuItem menuItem = new MenuItem(this.ordinal(), desc);
        if (this == ReadingSwitchOnOff) {
            boolean enabled = TiktokUtil.isLiveAssistantEnable();
            menuItem.setName(enabled ? "关闭弹幕朗读" : "打开弹幕朗读");
        }
        TiktokUtil.setMenuSuccessPrompt(menuItem, successPrompt);
        return menuItem;
    }

}
