/*
 * Exposes one fixed model code string as a shared constant.
 */
package com.cylalix.audio.config.dovila4;

public class ModelConstants {
	public static final String modelCode = "B1172";

}
