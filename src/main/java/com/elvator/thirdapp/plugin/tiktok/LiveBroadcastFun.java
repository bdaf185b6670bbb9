/*
 * Lists three reading modes for a live broadcast, each a menu label and the prompt spoken once it
 * is on; toMenuItem gives a MenuItem whose id is the ordinal (CommendsReading 0, GiftsReading 1,
 * AllReading 2) and passes the prompt to TiktokUtil.
 */
package com.elvator.thirdapp.plugin.tiktok;

import com.elvator.thirdapp.plugin.bean.MenuItem;

/**
 * The ordinal is used as the menu item id, so reordering constants changes the ids.
 */
public enum LiveBroadcastFun {

    CommendsReading("弹幕播报", "已开启弹幕播报"),

    GiftsReading("礼物播报", "已开启礼物播报"),

    AllReading("弹幕和礼物播报", "已开启弹幕和礼物播报");

    private final String desc;

    private final String successPrompt;

    public String getDesc() {
        return desc;
    }

    public String getSuccessPrompt() {
        return successPrompt;
    }

    LiveBroadcastFun(String desc, String successPrompt) {
        this.desc = desc;
        this.successPrompt = successPrompt;
    }

    public MenuItem toMenuItem() {
        MenuItem menuItem = new MenuItem(this.ordinal(), desc);
        TiktokUtil.setMenuSuccessPrompt(menuItem, successPrompt);
        return menuItem;
    }

}
