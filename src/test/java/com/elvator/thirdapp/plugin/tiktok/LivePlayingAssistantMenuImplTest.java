/*
 * Checks the assistant menu in another's live room: which items show, what each one clicks and
 * speaks, and the SOP runs behind 说点什么, 主播主页 and 回到首页. Items tied to a node show only while that
 * node is on screen, and selecting one whose node has gone makes the plug-in say 打开出错.
 */
package com.elvator.thirdapp.plugin.tiktok;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.elvator.phoneapp.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LivePlayingAssistantMenuImplTest {

    /**
     * The items shown on room.json whatever else it holds; the tests append the rest to this
     * prefix.
     */
    private static final String ITEMS = "menu 直播助手菜单: 打开弹幕朗读 | 弹幕助手设置 | 朗读上十条 | 朗读下十条 | 朗读最新一条弹幕 | 说点什么 | ";

    /**
     * Four nodes that room.json lacks; each one brings one more item into the menu.
     */
    private static final String[] OPTIONAL_NODES = {
            "add root {\"className\": \"android.widget.FrameLayout\", \"desc\": \"小房子，按钮\"}",
            "add root {\"className\": \"android.widget.TextView\", \"text\": \"关注\"}",
            "add root {\"className\": \"android.widget.Button\", \"desc\": \"加入粉丝团\"}",
            "add root {\"className\": \"android.widget.Button\", \"text\": \"更多直播\"}"};

    @Test
    public void itemsClickTheirNodeAndShowOnlyWithIt() throws Exception {
        Host host = TestHost.start();
        // get(1) is this plug-in's line; the line before it comes from a plug-in earlier in the
        // host's list.
        assertEquals(ITEMS + "打开更多 | 点红心 | 送礼物 | 主播主页 | 回到首页", host.run("screen room.json", "menu").get(1));
        host.run(OPTIONAL_NODES);
        assertEquals(ITEMS + "打开更多 | 打开小黄车或连接申请 | 点红心 | 送礼物 | 点击关注 | 加入粉丝团 | 主播主页 | 进入更多直播 | 回到首页",
                host.run("menu").get(1));
        // Each item clicks its node, labelled by desc or else text, then speaks its own
        // confirmation; 点红心 clicks 小心心 and 送礼物 clicks 礼物, both from room.json.
        assertEquals(asList("click: 更多面板", "speak: 已为您打开更多", "click: 小房子，按钮", "speak: 已为您打开小黄车或连接申请",
                        "click: 小心心", "speak: 已送出小红心", "click: 礼物", "speak: 已为您打开：送礼物", "click: 关注", "speak: 已关注",
                        "click: 加入粉丝团", "speak: 已为您打开：加入粉丝团", "click: 更多直播", "speak: 已为您打开更多直播"),
                host.run("select 打开更多", "select 打开小黄车或连接申请", "select 点红心", "select 送礼物", "select 点击关注",
                        "select 加入粉丝团", "select 进入更多直播"));
        // Reloading room.json drops the added nodes but not the menu, so the three items can still
        // be selected, and each finds no node.
        assertEquals(asList("speak: 打开出错", "speak: 打开出错", "speak: 打开出错"),
                host.run("screen room.json", "select 打开小黄车或连接申请", "select 点击关注", "select 进入更多直播"));
    }

    @Test
    public void saySomethingSendsTheInput() throws Exception {
        Host host = TestHost.start();
        host.run("screen room.json", "menu");
        // The input line supplies the text that the SOP's set-text step writes.
        assertEquals(asList("sop: LiveSaySomething.json", "click: 说点什么", "focus: android.widget.EditText",
                        "set text: android.widget.EditText = 主播好", "click: 发送", "speak: 已为您发送想说的内容"),
                host.run("input 主播好", "select 说点什么"));
        // Without the send button the SaySomething step fails.
        assertEquals(asList("sop: LiveSaySomething.json", "click: 说点什么", "focus: android.widget.EditText",
                        "set text: android.widget.EditText = 主播好", "sop failed: LiveSaySomething.json"),
                host.run("screen video.json", "select 说点什么"));
    }

    @Test
    public void authorPageAndBackHomeRunTheirSopFiles() throws Exception {
        Host host = TestHost.start();
        host.run("screen room.json", "menu");
        // Each item runs its own SOP file; Home.json clicks 关闭 and then 首页 before the prompt is
        // spoken.
        assertEquals(asList("sop: Live主播主页.json", "click: 主播头像", "sop: Home.json", "click: 关闭", "click: 首页", "speak: 已回到首页"),
                host.run("select 主播主页", "select 回到首页"));
    }
}
