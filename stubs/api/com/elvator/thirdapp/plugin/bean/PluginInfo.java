package com.elvator.thirdapp.plugin.bean;

/**
 * Stand-in for the host app's plug-in API (the real host supplies it at run time): one plug-in's
 * description.
 */
public class PluginInfo {
}
