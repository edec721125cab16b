/*
 * Maps each named baud rate to a code from 0 to 3; callers pass the code on, not the rate itself.
 */
package com.cylalix.audio.manage.model;

public class Baudrate {
	public static final int BAUD_RATE_3675 = 0;
	public static final int BAUD_RATE_4900 = 1;
	public static final int BAUD_RATE_8820 = 2;
	public static final int BAUD_RATE_14700 = 3;
}
