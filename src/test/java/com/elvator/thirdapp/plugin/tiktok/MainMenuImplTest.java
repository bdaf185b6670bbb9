/*
 * Checks the main menu on the video page: that its items follow the page's state, that 进入直播间
 * clicks the entry or says it is missing, and that the other items run their SOP files, with 发表评论
 * and 私信转发 typing the input line. The SOP run prints each step the host performs, so a failing
 * step shows as sop failed after the steps that worked.
 */
package com.elvator.thirdapp.plugin.tiktok;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.elvator.phoneapp.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainMenuImplTest {

    @Test
    public void menuFollowsThePage() throws Exception {
        Host host = TestHost.start();
        // This first menu call is thrown away; the one asserted is the second on the same screen.
        host.run("screen video.json", "menu");
        assertEquals(asList("menu 抖音快捷菜单: 查看评论 | 发表评论 | 私信转发 | 作者主页 | 关注作者 | 点赞 | 找朋友 | 进入直播间"),
                host.run("screen video.json", "menu"));
        // On the liked page 取消点赞 replaces 点赞, and 关注作者 and 进入直播间 are gone.
        assertEquals(asList("menu 抖音快捷菜单: 查看评论 | 发表评论 | 私信转发 | 作者主页 | 取消点赞 | 找朋友"),
                host.run("screen liked.json", "menu"));
        // On one's own live screen only 找朋友 is left, printed first, ahead of other plug-ins'
        // menus.
        assertEquals("menu 抖音快捷菜单: 找朋友", host.run("screen live.json", "menu").get(0));
        // On home.json no plug-in matches, so not even an empty menu line is printed.
        assertEquals(Collections.emptyList(), host.run("screen home.json", "menu"));
    }

    @Test
    public void liveEnterClicksTheEntryOrSaysItIsGone() throws Exception {
        Host host = TestHost.start();
        host.run("screen video.json", "menu");
        assertEquals(asList("click: 点击进入直播间按钮", "speak: 已为您打开：进入直播间"), host.run("select 进入直播间"));
        // liked.json has no live entry to click.
        assertEquals(asList("speak: 打开出错"), host.run("screen liked.json", "select 进入直播间"));
    }

    @Test
    public void itemsRunTheirSopFiles() throws Exception {
        Host host = TestHost.start();
        host.run("screen video.json", "menu");
        // Each item's SOP file is named after it and clicks one node, labelled by its desc or
        // text.
        assertEquals(asList("sop: 查看评论.json", "click: 评论", "sop: 关注作者.json", "click: 关注",
                        "sop: 点赞.json", "click: 未点赞，喜欢", "sop: 找朋友.json", "click: 朋友"),
                host.run("select 查看评论", "select 关注作者", "select 点赞", "select 找朋友"));
        host.run("screen liked.json", "menu");
        // 取消点赞 shows only on the liked page, so the menu is rebuilt there first.
        assertEquals(asList("sop: 取消点赞.json", "click: 已点赞，喜欢"), host.run("select 取消点赞"));
    }

    @Test
    public void commentPostSetsTheTextAndSends() throws Exception {
        Host host = TestHost.start();
        host.run("screen video.json", "menu");
        // The input line is the comment text that the set-text step writes.
        assertEquals(asList("sop: 发表评论.json", "click: 评论", "click: 说点什么", "focus: android.widget.EditText",
                        "set text: android.widget.EditText = 你好", "click: 发送"),
                host.run("input 你好", "select 发表评论"));
        // Without a text field the CommendPost step fails.
        assertEquals(asList("sop: 发表评论.json", "click: 评论", "click: 说点什么", "sop failed: 发表评论.json"),
                host.run("screen liked.json", "add root {\"desc\": \"评论\"}", "add root {\"text\": \"说点什么\"}", "select 发表评论"));
    }

    @Test
    public void forwardTapsThePrivateMessageEntry() throws Exception {
        Host host = TestHost.start();
        host.run("screen video.json", "menu");
        // The SOP taps a screen point rather than a node before typing the input and sending.
        assertEquals(asList("sop: 私信转发.json", "click: 分享", "tap: 200,300",
                        "set text: android.widget.EditText = 看看这个", "click: 发送"),
                host.run("input 看看这个", "select 私信转发"));
    }

    @Test
    public void authorPageClicksTheNodeAfterTheFollowButton() throws Exception {
        Host host = TestHost.start();
        host.run("screen video.json", "menu");
        // The node clicked is the one after the follow button, here @作者.
        assertEquals(asList("sop: 作者主页.json", "click: @作者"), host.run("select 作者主页"));
        // A follow button with nothing after it leaves nothing to click.
        assertEquals(asList("sop: 作者主页.json", "sop failed: 作者主页.json"),
                host.run("screen liked.json", "add root {\"className\": \"android.widget.Button\", \"desc\": \"关注\"}", "select 作者主页"));
    }
}
