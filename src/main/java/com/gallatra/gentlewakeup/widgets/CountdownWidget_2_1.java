/*
 * Separate widget receiver inheriting everything from CountdownWidget without changes.
 */
package com.gallatra.gentlewakeup.widgets;

public class CountdownWidget_2_1 extends CountdownWidget {
}
