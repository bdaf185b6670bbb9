package com.elvator.thirdapp.plugin.bean;

/**
 * Stand-in for the host app's plug-in API (the real host supplies it at run time): a filter from
 * the settings, read from JSON like {"content":"广告","matchEquals":false}.
 */
public class LiveMsgFilter {

    private String content;

    private boolean matchEquals;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isMatchEquals() {
        return matchEquals;
    }

    public void setMatchEquals(boolean matchEquals) {
        this.matchEquals = matchEquals;
    }
}
