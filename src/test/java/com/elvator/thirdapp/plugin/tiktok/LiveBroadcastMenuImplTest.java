/*
 * Checks the live broadcast menu in one's own room: which of chat and gifts each item reads, how
 * chat scrolls decide the one line spoken, that each gift is read once among the last five, and
 * which gestures the menu takes while a mode is on. Chat arrives by scroll events with an item
 * count, and gifts by content changes of a container; TestHost.spoken picks out the spoken text,
 * and chat lines end in "; ".
 */
package com.elvator.thirdapp.plugin.tiktok;

import static com.elvator.thirdapp.plugin.tiktok.TestHost.line;
import static com.elvator.thirdapp.plugin.tiktok.TestHost.spoken;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.elvator.phoneapp.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LiveBroadcastMenuImplTest {

    /**
     * Adds an ImageView gift to the gifts node; its desc is what gift reading speaks.
     */
    private static final String GIFT = "add gifts {\"className\": \"android.widget.ImageView\", \"desc\": \"%s\"}";

    @Test
    public void itemsChooseWhatIsRead() throws Exception {
        Host host = TestHost.start();
        host.run("screen live.json", "menu");
        // In chat mode the scroll from 2 to 3 speaks 乙, the line before the last, and the gift 甲送花
        // is not read.
        assertEquals(asList("已开启弹幕播报", "乙：二; "),
                spoken(host.run("select 弹幕播报", "scroll chat 2", String.format(GIFT, "甲送花"), "content gifts", line("丙：三"), "scroll chat 3")));
        // In gift mode the chat scroll says nothing, and the content change speaks 甲送花, which was
        // added while only chat was read.
        assertEquals(asList("已开启礼物播报", "甲送花"), spoken(host.run("select 礼物播报", line("丁：四"), "scroll chat 4", "content gifts")));
        assertEquals(asList("已开启弹幕和礼物播报", "丁：四; ", "乙送草"),
                spoken(host.run("select 弹幕和礼物播报", line("戊：五"), "scroll chat 4", String.format(GIFT, "乙送草"), "content gifts")));
    }

    @Test
    public void aOneItemScrollSpeaksTheLineNotYetSpoken() throws Exception {
        Host host = TestHost.start();
        host.run("screen live.json", "menu", "select 弹幕播报", "scroll chat 2");
        // The $ at the end of 丙's text does not appear in what is spoken for it on the next
        // scroll.
        assertEquals(asList("乙：二; "), spoken(host.run(line("丙：三$"), "scroll chat 3")));
        assertEquals(asList("丙：三; "), spoken(host.run(line("丁：四"), "scroll chat 4")));
        // A jump of two items is not read; its count is kept.
        assertEquals(Collections.emptyList(), spoken(host.run(line("戊：五"), line("己：六"), "scroll chat 6")));
        // A 抖音严禁 line is passed over but remembered.
        assertEquals(Collections.emptyList(), spoken(host.run(line("抖音严禁刷屏"), line("庚：七"), "scroll chat 7")));
        // One item on from the kept count of 7, 庚, now before the last line, is spoken.
        assertEquals(asList("庚：七; "), spoken(host.run(line("辛：八"), "scroll chat 8")));
        // With the line before the last already read, the last one is read; a repeat of it is not.
        assertEquals(asList("辛：八; "), spoken(host.run("scroll chat 9")));
        // The same text again after 辛：八 is not spoken, though the count moves on by one.
        assertEquals(Collections.emptyList(), spoken(host.run(line("辛：八"), "scroll chat 10")));
    }

    @Test
    public void giftsAreReadOnceAmongTheLastFive() throws Exception {
        Host host = TestHost.start();
        host.run("screen live.json", "menu", "select 礼物播报");
        // Five gifts are added before any change event, so a single event reads all five.
        for (String gift : new String[]{"甲送一", "乙送二", "丙送三", "丁送四", "戊送五"}) {
            host.run(String.format(GIFT, gift));
        }
        // Neither a TextView gift nor an ImageView whose desc is only 送 is among what is spoken.
        host.run("add gifts {\"className\": \"android.widget.TextView\", \"desc\": \"己送六\"}", String.format(GIFT, "送"));
        assertEquals(asList("甲送一", "乙送二", "丙送三", "丁送四", "戊送五"), spoken(host.run("content gifts")));
        // A second change over the same nodes speaks nothing new.
        assertEquals(Collections.emptyList(), spoken(host.run("content gifts")));
        // Only the new 庚送七 is spoken; the five before it are still among the last five.
        assertEquals(asList("庚送七"), spoken(host.run(String.format(GIFT, "庚送七"), "content gifts")));
        // 甲送一 has left the last five, so it is read again.
        assertEquals(asList("甲送一"), spoken(host.run("add root {\"id\": \"more\", \"className\": \"android.widget.FrameLayout\"}",
                "add more {\"className\": \"android.widget.ImageView\", \"desc\": \"甲送一\"}", "content more")));
    }

    @Test
    public void gesturesAndLeavingTheAppStopReading() throws Exception {
        Host host = TestHost.start();
        // Before any mode is selected, gesture 4 is not taken.
        assertEquals(asList("gesture 4: not consumed"), host.run("screen live.json", "gesture 4"));
        host.run("menu", "select 弹幕和礼物播报");
        // Gesture 5 is not taken even with a mode on.
        assertEquals(asList("gesture 5: not consumed"), host.run("gesture 5"));
        assertEquals(asList("stop speaking", "gesture 4: consumed by 直播快捷菜单"), host.run("gesture 4"));
        // Gesture 3 is also taken and stops speech, after which a second 3 passes through.
        assertEquals(asList("stop speaking", "gesture 3: consumed by 直播快捷菜单"), host.run("gesture 3"));
        assertEquals(asList("gesture 3: not consumed"), host.run("gesture 3"));
        host.run("select 弹幕播报");
        // Leaving the app for the launcher stops speech, and gesture 4 is not taken afterwards,
        // though 弹幕播报 was selected just before.
        assertEquals(asList("stop speaking"), host.run("window com.ss.android.ugc.aweme.live.LivePlayActivity", "screen home.json", "window com.android.launcher.Launcher"));
        assertEquals(asList("gesture 4: not consumed"), host.run("gesture 4"));
    }
}
