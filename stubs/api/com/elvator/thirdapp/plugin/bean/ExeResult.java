package com.elvator.thirdapp.plugin.bean;

/**
 * Stand-in for the host app's plug-in API (the real host supplies it at run time): the result of
 * one SOP step.
 */
public class ExeResult {

    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
