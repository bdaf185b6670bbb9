package com.elvator.thirdapp.plugin.bean;

/**
 * Stand-in for the host app's plug-in API (the real host supplies it at run time): one SOP step,
 * its action and its params (a cmd node).
 */
public class AutomationTask {

    private final String action;

    private final String params;

    public AutomationTask(String action, String params) {
        this.action = action;
        this.params = params;
    }

    public String getAction() {
        return action;
    }

    public String getParams() {
        return params;
    }
}
