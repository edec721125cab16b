/*
 * Holds a single model code string as a shared constant.
 */
package com.cylalix.audio.config.dovila3;

public class ModelCodes {

	public static final String MODEL_CODE="B1172";
}
