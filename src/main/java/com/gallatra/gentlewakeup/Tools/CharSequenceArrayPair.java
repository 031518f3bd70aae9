/*
 * Pairs display entries with their values, matched by index, as list preferences need.
 */
package com.gallatra.gentlewakeup.Tools;

public class CharSequenceArrayPair {
    public CharSequence[] entries;
    public CharSequence[] entryValues;

    public CharSequenceArrayPair(CharSequence[] entries, CharSequence[] entryValues) {
        this.entries = entries;
        this.entryValues = entryValues;
    }
}
