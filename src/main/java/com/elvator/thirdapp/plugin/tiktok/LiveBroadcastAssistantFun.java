/*
 * Lists menu actions, each with a label and a success prompt. toMenuItem builds a MenuItem from a
 * constant, and for the on/off entry it picks the label from TiktokUtil's current enable state.
 */
package com.elvator.thirdapp.plugin.tiktok;

import com.elvator.thirdapp.plugin.bean.MenuItem;

public enum LiveBroadcastAssistantFun {
	ReadingSwitchOnOff("打开/关闭弹幕朗读", ""),//弹幕朗读开/关，显示“打开弹幕朗读”，“关闭弹幕朗读”
	ToReadingSettings("弹幕助手设置", ""),//弹幕朗读设置。
	MoveUp("朗读上十条", null),//弹幕朗读指针向上移动10条
	MoveDown("朗读下十条", null),//弹幕朗读指针向下移动10条。
	ToLastOne("朗读最新一条弹幕", null);//将弹幕朗读指针跳到最后一条。
	
	/**
	 * 描述
	 */
	private final String desc;
	
	/**
	 * 成功提示语
	 */
	private final String successPrompt;

	LiveBroadcastAssistantFun(String desc, String successPrompt) {
		this.desc = desc;
		this.successPrompt = successPrompt;
	}

	public String getDesc() {
		return desc;
	}

	public String getSuccessPrompt() {
		return successPrompt;
	}
	
	public MenuItem toMenuItem() {
		// The ordinal serves as the item id, so reordering or inserting constants changes the ids
		// of existing items.
		MenuItem menuItem = new MenuItem(this.ordinal(), desc);
		if (this == ReadingSwitchOnOff) {
			boolean enable = TiktokUtil.isLiveAssistantEnable();
			// Replaces the combined label: while enabled it shows the "close" text, otherwise the
			// "open" text.
			menuItem.setName(enable ? "关闭弹幕朗读" : "打开弹幕朗读");
		}
		TiktokUtil.setMenuSuccessPrompt(menuItem, successPrompt);
		return menuItem;
	}
	
}
