package com.elvator.thirdapp.plugin.bean;

import java.util.List;

/**
 * Stand-in for the host app's plug-in API (the real host supplies it at run time): the plug-ins of
 * one package.
 */
public class PPluginInfo {

    private String packageName;

    private List<PluginInfo> pluginInfos;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPluginInfos(List<PluginInfo> pluginInfos) {
        this.pluginInfos = pluginInfos;
    }
}
