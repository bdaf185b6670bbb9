/*
 * Checks, for both room screens, what the live assistants read aloud: switching reading on and
 * off, which message types and filters apply, how nickname, medal level and repeats are handled,
 * the ten-message moves, and starting from the stored switch. The helpers build a host, apply
 * settings before reading is switched on, then add chat lines and scroll so the added lines come
 * before the last one. TestHost.read then lets a minute of main-looper time pass so queued speech
 * can finish, and only the spoken text is compared.
 */
package com.elvator.thirdapp.plugin.tiktok;

import static com.elvator.thirdapp.plugin.tiktok.TestHost.line;
import static com.elvator.thirdapp.plugin.tiktok.TestHost.read;
import static com.elvator.thirdapp.plugin.tiktok.TestHost.spoken;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvator.phoneapp.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The reading of both live assistants: LiveBroadcastAssistantMenuImpl in one's own live room
 * (live.json) and LivePlayingAssistantMenuImpl in another's (room.json).
 */
@RunWith(RobolectricTestRunner.class)
public class LiveAssistantTest {

    /**
     * Each test loops over both screens, so the two assistants are held to the same expectations.
     */
    private static final String[] ROOMS = {"live.json", "room.json"};

    /**
     * Settings lines run before any screen or menu exists, so they are in place by the time
     * reading is switched on from the menu.
     */
    private static Host reading(String room, String... settings) throws Exception {
        Host host = TestHost.start();
        host.run(settings);
        host.run("screen " + room, "menu", "select 打开弹幕朗读");
        return host;
    }

    /** What is read of these chat lines, which come in one scroll after the room's first two. */
    private static List<String> readLines(String room, String[] settings, String... lines) throws Exception {
        // The tail line has no desc and never appears in the expected lists; it puts every given
        // line before the last one, the part the scroll reads.
        List<String> script = new ArrayList<>(asList(lines));
        script.add("add chat {\"text\": \"尾\"}");
        // The item count is the room's first two lines, the given ones and the tail: eight given
        // lines give scroll chat 11.
        script.add("scroll chat " + (lines.length + 3));
        return read(reading(room, settings), script.toArray(new String[0]));
    }

    @Test
    public void switchTurnsReadingOnAndOff() throws Exception {
        for (String room : ROOMS) {
            Host host = TestHost.start();
            // The first item names the action it would take, so it reads 打开 while reading is off.
            assertTrue(String.join("\n", host.run("screen " + room, "menu")).contains("直播助手菜单: 打开弹幕朗读 |"));
            assertEquals(asList("speak: 弹幕朗读已打开", "stop speaking"), host.run("select 打开弹幕朗读"));
            // The scroll reads the lines before the last, the poll the last.
            assertEquals(asList("甲，一", "乙，二", "丙，三"), read(host, line("丙：三"), "scroll chat 3"));
            assertTrue(String.join("\n", host.run("menu")).contains("直播助手菜单: 关闭弹幕朗读 |"));
            assertEquals(asList("stop speaking", "speak: 弹幕朗读已关闭"), host.run("select 关闭弹幕朗读"));
            // Once reading is off, neither the scroll nor read's minute of looper time speaks 丁 or
            // 戊.
            assertEquals(emptyList(), read(host, line("丁：四"), line("戊：五"), "scroll chat 5"));
            // Switched on before the chat list shows, reading starts once the list scrolls.
            host = TestHost.start();
            host.run("screen " + room, "menu", "screen home.json", "select 打开弹幕朗读", "screen " + room);
            assertEquals(asList("甲，一", "乙，二", "丙，三"), read(host, line("丙：三"), "scroll chat 3"));
        }
    }

    @Test
    public void settingsItemOpensTheSettingsScreen() throws Exception {
        for (String room : ROOMS) {
            Host host = TestHost.start();
            host.run("screen " + room, "menu");
            assertEquals(asList("launch: com.elvator.settings.subsettings.TiktokLiveAssistantSettings (弹幕朗读设置)"),
                    host.run("select 弹幕助手设置"));
        }
    }

    @Test
    public void messageTypesFollowTheSettings() throws Exception {
        // Each line is a different message type: 子 arrives, 丑 follows, 寅 likes, 卯 shares, 辰 joins
        // the fan group, 巳 orders, 午 gives a gift and 未 is a normal message.
        String[] lines = {line("子 来了"), line("丑 关注了主播"), line("寅 点赞了"), line("卯 分享了直播"),
                line("辰 加入了粉丝团"), line("巳 下单了"), line("午 送出了玫瑰"), line("未：好")};
        for (String room : ROOMS) {
            // Normal messages are read unless switched off, so with follow, like and place_order
            // set, only 丑, 寅 and 巳 join 甲, 乙 and 未; arrivals, shares, fan group joins and gifts
            // stay silent.
            assertEquals(asList("甲，一", "乙，二", "丑，关注了主播", "寅，点赞了", "巳，下单了", "未，好"),
                    readLines(room, new String[]{"set tiktok_liveassistant_follow true", "set tiktok_liveassistant_like true",
                            "set tiktok_liveassistant_place_order true"}, lines));
            // With normal messages off, 甲, 乙 and 未 drop out and the four types switched on here
            // are read; follows, likes and orders, which are not set this time, stay silent.
            assertEquals(asList("子，来了", "卯，分享了直播", "辰，加入了粉丝团", "午，送出了玫瑰"),
                    readLines(room, new String[]{"set tiktok_liveassistant_msg false", "set tiktok_liveassistant_gift true",
                            "set tiktok_liveassistant_share true", "set tiktok_liveassistant_fans_group true",
                            "set tiktok_liveassistant_new_viewer true"}, lines));
        }
    }

    @Test
    public void filtersDropMatchingMessagesAndGifts() throws Exception {
        for (String room : ROOMS) {
            // A filter with matchEquals false drops any line that contains its text, and one with
            // true drops only an exact match: 广告 drops 子's 看广告啦, 嗯 drops 丑 but not 寅's 嗯嗯, and the
            // gift filter drops 卯's 送出了玫瑰 but not 辰's 送出了玫瑰花.
            assertEquals(asList("甲，一", "乙，二", "寅，嗯嗯", "辰，送出了玫瑰花"),
                    readLines(room, new String[]{"set tiktok_liveassistant_gift true",
                                    "set tiktok_liveassistant_msg_filter [{\"content\": \"广告\", \"matchEquals\": false}, {\"content\": \"嗯\", \"matchEquals\": true}]",
                                    "set tiktok_liveassistant_gitf_flter [{\"content\": \"送出了玫瑰\", \"matchEquals\": true}]"},
                            line("子：看广告啦"), line("丑：嗯"), line("寅：嗯嗯"), line("卯 送出了玫瑰"), line("辰 送出了玫瑰花")));
        }
    }

    @Test
    public void nicknameAndMedalLevelFollowTheSettings() throws Exception {
        for (String room : ROOMS) {
            // With nicknames off, a line reads as content, comma, medal level; 甲 and 乙 have no
            // medal, so they end in the comma, and the third line's desc puts 荣誉等级2 before its
            // text.
            assertEquals(asList("一，", "二，", "三，荣誉等级2"),
                    readLines(room, new String[]{"set tiktok_liveassistant_user_nickname false", "set tiktok_liveassistant_medal_level true"},
                            "add chat {\"text\": \"丙：三\", \"desc\": \"荣誉等级2，丙：三\"}"));
        }
    }

    @Test
    public void aThirdRepeatAmongTheLastFiveIsSkippedWhenSet() throws Exception {
        for (String room : ROOMS) {
            // 寅's 好 is the third 好 among the last five lines, so it is skipped, while 子 and 丑
            // before it and 辰's different 完 are read.
            assertEquals(asList("甲，一", "乙，二", "子，好", "丑，好", "辰，完"),
                    readLines(room, new String[]{"set tiktok_liveassistant_ignore_same_msg true"},
                            line("子：好"), line("丑：好"), line("寅：好"), line("辰：完")));
        }
    }

    @Test
    public void movesGoTenBackTenOnOrToTheLast() throws Exception {
        for (String room : ROOMS) {
            Host host = TestHost.start();
            host.run("screen " + room, "menu");
            // Moves need reading on, so before that only the reminder is spoken and no speech is
            // stopped.
            assertEquals(asList("speak: 请先打开弹幕朗读功能"), host.run("select 朗读上十条"));
            host.run("select 打开弹幕朗读");
            // With nothing read yet, a move finds no message to read.
            assertEquals(asList("stop speaking", "speak: 没有可朗读消息"), host.run("select 朗读下十条"));
            // Eleven lines, 用户：3 to 用户：13, follow the room's two, making 13 in all.
            for (int i = 3; i <= 13; i++) {
                host.run(line("用户：" + i));
            }
            // host.run never lets time pass, so only 甲 is spoken now; in the next assertion,
            // counting 甲 as 1 and 用户k as k, the expected positions are 12, 3, 1, 13 and 13, so a
            // move back past the start lands on the first line and a move on past the end stays on
            // the last.
            assertEquals(asList("甲，一"), spoken(host.run("add chat {\"text\": \"尾\"}", "scroll chat 14")));
            // 13 messages, the first read: ten on, ten back, back past the start, the last, on past the end.
            assertEquals(asList("用户，12", "用户，3", "甲，一", "用户，13", "用户，13"),
                    spoken(host.run("select 朗读下十条", "select 朗读上十条", "select 朗读上十条", "select 朗读最新一条弹幕", "select 朗读下十条")));
        }
    }

    @Test
    public void storedSwitchStartsReadingInTheRoomUntilItIsLeft() throws Exception {
        for (String room : ROOMS) {
            Host host = TestHost.start();
            // The plug-ins keep the host's ISupport from its first ask whether they match.
            host.run("screen home.json", "menu", "screen " + room, "window com.ss.android.ugc.aweme.live.LivePlayActivity");
            // The stored switch is still off, so a new line and a second of waiting speak nothing.
            assertEquals(emptyList(), host.run(line("丙：三"), "wait 1000"));
            host.run("set tiktok_liveassistant_enable true");
            // With the switch stored on, the same window event starts reading, which first stops
            // any speech.
            assertEquals(asList("stop speaking"), host.run("window com.ss.android.ugc.aweme.live.LivePlayActivity"));
            // Lines now come in without a scroll and are read within the second waited.
            assertEquals(asList("speak: 丁，四"), host.run(line("丁：四"), "wait 1000"));
            // Gesture 3 is not taken; the assistant menu takes the first gesture 4 and stops
            // speech, and the second 4 passes through.
            assertEquals(asList("gesture 3: not consumed", "stop speaking", "gesture 4: consumed by 直播助手菜单", "gesture 4: not consumed"),
                    host.run("gesture 3", "gesture 4", "gesture 4"));
            // Leaving for the launcher stops speech within the 600 ms waited.
            assertEquals(asList("stop speaking"), host.run("screen home.json", "window com.android.launcher.Launcher", "wait 600"));
        }
    }
}
