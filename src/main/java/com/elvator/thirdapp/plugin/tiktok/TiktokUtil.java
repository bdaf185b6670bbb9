/*
 * Shared constants and helpers for the plugin: the target package name and version, a check of the
 * most recently seen package, wrappers around ISupport speech and MenuItem calls that swallow any
 * Throwable, and getters over Config for the live-assistant settings. Each setting has its own
 * key; boolean getters return a fixed default when nothing is stored, and the two filter getters
 * parse a stored JSON array with fastjson.
 */
package com.elvator.thirdapp.plugin.tiktok;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.elvator.phoneapp.Config;
import com.elvator.phoneapp.ISpeakCallback;
import com.elvator.thirdapp.plugin.ISupport;
import com.elvator.thirdapp.plugin.bean.LiveMsgFilter;
import com.elvator.thirdapp.plugin.bean.MenuItem;
import com.elvator.thirdapp.plugin.bean.PPluginInfo;
import com.elvator.thirdapp.plugin.bean.PluginInfo;

import java.util.ArrayList;
import java.util.List;

public class TiktokUtil {

    /**
     * This value is reported by each plug-in's getVesionCode.
     */
    public final static int VERSION = 0x1;

    public static final String PACKAGE_NAME = "com.ss.android.ugc.aweme";


    public static boolean isInApp(ISupport iSupport) {
        // Uses the package the host recorded for the last screen rather than querying live; a null
        // name gives false.
        return TextUtils.equals(PACKAGE_NAME, iSupport.getLastScreenPkgName());
    }

    /**
     * Any Throwable from setSuccessPrompt is swallowed, so the prompt is simply not set and the
     * caller continues.
     */
    public static void setMenuSuccessPrompt(MenuItem item, String prompt) {
        try {
            item.setSuccessPrompt(prompt);
        } catch (Throwable throwable) {
            //ignore
        }
    }

    /**
     * Passes the same fixed numeric arguments as the callback overload, with a null callback;
     * failures are silently dropped.
     */
    public static void independentAddSpeak(ISupport iSupport, String string) {
        try {
            iSupport.speak(1, string, 1, null);
        } catch (Throwable throwable) {
            //ignore
        }
    }

    /**
     * If speak throws, the error is dropped and the callback is not invoked from here.
     */
    public static void independentAddSpeak(ISupport iSupport, String string, ISpeakCallback callback) {
        try {
            iSupport.speak(1, string, 1, callback);
        } catch (Throwable throwable) {
            //ignore
        }
    }

    /**
     * Failures while stopping are ignored, matching the speech wrappers.
     */
    public static void independentStop(ISupport iSupport) {
        try {
            iSupport.stop(1, 2);
        } catch (Throwable throwable) {
            //ignore
        }
    }

    /**
     * The plugin list is created empty, so no PluginInfo entries are declared for the package.
     */
    public static PPluginInfo getPPluginInfo() {
        List<PluginInfo> pluginInfo = new ArrayList<>();
        PPluginInfo pPluginInfo = new PPluginInfo();
        pPluginInfo.setPackageName(TiktokUtil.PACKAGE_NAME);
        pPluginInfo.setPluginInfos(pluginInfo);
        return pPluginInfo;
    }

    private static final String PRE_TIKTOK_LIVEASSISTANT_ENABLE = "tiktok_liveassistant_enable";

    /**
     * Off by default; setLiveAssistantEnable writes the same key and returns whatever PBool
     * reports.
     */
    public static boolean isLiveAssistantEnable() {
        return Config.getInstance().GBool(PRE_TIKTOK_LIVEASSISTANT_ENABLE, false);
    }

    public static boolean setLiveAssistantEnable(boolean enable) {
        return Config.getInstance().PBool(PRE_TIKTOK_LIVEASSISTANT_ENABLE, enable);
    }

    private static final String PRE_TIKTOK_LIVEASSISTANT_MSG = "tiktok_liveassistant_msg";

    /**
     * Defaults to on, as does the nickname switch; the other switches in this class default to
     * off.
     */
    public static boolean isLiveAssistantMsgEnable() {
        return Config.getInstance().GBool(PRE_TIKTOK_LIVEASSISTANT_MSG, true);
    }

    private static final String PRE_TIKTOK_LIVEASSISTANT_MSG_FILTER = "tiktok_liveassistant_msg_filter";

    /**
     * Returns null, not an empty list, when the stored value is missing or empty; otherwise the
     * JSON array is parsed into LiveMsgFilter objects.
     */
    public static List<LiveMsgFilter> getLiveAssistantMsgFilters() {
        String string = Config.getInstance().GString(PRE_TIKTOK_LIVEASSISTANT_MSG_FILTER, null);
        if (!TextUtils.isEmpty(string)) {
            return JSON.parseArray(string, LiveMsgFilter.class);
        }
        return null;
    }

    private static final String PRE_TIKTOK_LIVEASSISTANT_GIFT = "tiktok_liveassistant_gift";

    public static boolean isLiveAssistantGiftEnable() {
        return Config.getInstance().GBool(PRE_TIKTOK_LIVEASSISTANT_GIFT, false);
    }

    private static final String PRE_TIKTOK_LIVEASSISTANT_GIFT_FILTER = "tiktok_liveassistant_gitf_flter";

    /**
     * Same LiveMsgFilter type as the message filters but a separate key, so the two lists are
     * stored independently; also null when unset.
     */
    public static List<LiveMsgFilter> getLiveAssistantGiftFilters() {
        String string = Config.getInstance().GString(PRE_TIKTOK_LIVEASSISTANT_GIFT_FILTER, null);
        if (!TextUtils.isEmpty(string)) {
            return JSON.parseArray(string, LiveMsgFilter.class);
        }
        return null;
    }

    private static final String PRE_TIKTOK_LIVEASSISTANT_NEW_VIEWER = "tiktok_liveassistant_new_viewer";

    public static boolean isLiveAssistantNewViewerEnable() {
        return Config.getInstance().GBool(PRE_TIKTOK_LIVEASSISTANT_NEW_VIEWER, false);
    }

    private static final String PRE_TIKTOK_LIVEASSISTANT_FOLLOW = "tiktok_liveassistant_follow";

    public static boolean isLiveAssistantFollowEnable() {
        return Config.getInstance().GBool(PRE_TIKTOK_LIVEASSISTANT_FOLLOW, false);
    }

    private static final String PRE_TIKTOK_LIVEASSISTANT_SHARE = "tiktok_liveassistant_share";

    public static boolean isLiveAssistantShareEnable() {
        return Config.getInstance().GBool(PRE_TIKTOK_LIVEASSISTANT_SHARE, false);
    }

    private static final String PRE_TIKTOK_LIVEASSISTANT_FANS_GROUP = "tiktok_liveassistant_fans_group";

    public static boolean isLiveAssistantFansGroupEnable() {
        return Config.getInstance().GBool(PRE_TIKTOK_LIVEASSISTANT_FANS_GROUP, false);
    }

    private static final String PRE_TIKTOK_LIVEASSISTANT_MEDAL_LEVEL = "tiktok_liveassistant_medal_level";

    public static boolean isLiveAssistantMedalLevelEnable() {
        return Config.getInstance().GBool(PRE_TIKTOK_LIVEASSISTANT_MEDAL_LEVEL, false);
    }

    private static final String PRE_TIKTOK_LIVEASSISTANT_LIKE = "tiktok_liveassistant_like";

    public static boolean isLiveAssistantLikeEnable() {
        return Config.getInstance().GBool(PRE_TIKTOK_LIVEASSISTANT_LIKE, false);
    }

    private static final String PRE_TIKTOK_LIVEASSISTANT_IGNORE_SAME_MSG = "tiktok_liveassistant_ignore_same_msg";

    public static boolean isLiveAssistantIgnoreSameMsgEnable() {
        return Config.getInstance().GBool(PRE_TIKTOK_LIVEASSISTANT_IGNORE_SAME_MSG, false);
    }

    private static final String PRE_TIKTOK_LIVEASSISTANT_USER_NICKNAME = "tiktok_liveassistant_user_nickname";

    /**
     * Defaults to on when the setting has never been stored.
     */
    public static boolean isLiveAssistantNickNameEnable() {
        return Config.getInstance().GBool(PRE_TIKTOK_LIVEASSISTANT_USER_NICKNAME, true);
    }

    private static final String PRE_TIKTOK_LIVEASSISTANT_PLACE_ORDER = "tiktok_liveassistant_place_order";

    public static boolean isLiveAssistantPlaceOrderEnable() {
        return Config.getInstance().GBool(PRE_TIKTOK_LIVEASSISTANT_PLACE_ORDER, false);
    }
}
