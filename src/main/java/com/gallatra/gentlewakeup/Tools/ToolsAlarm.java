package com.gallatra.gentlewakeup.Tools;

/** Part of Tools (see Tools.java); merged into Tools.java. */
public abstract class ToolsAlarm extends ToolsPrefs {
}
