package com.elvator.thirdapp.plugin.bean;

/**
 * Stand-in for the host app's plug-in API (the real host supplies it at run time): the kinds of
 * chat line in a live room.
 */
public enum LiveMsgType {
    Normal, Gift, Follow, Like, Share, PlaceOrder, FansGroup, HereWeGo
}
