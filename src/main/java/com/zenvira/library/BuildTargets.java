/*
 * Holds three integer constants, 0 through 2, one for each build target name.
 */
package com.zenvira.library;

public class BuildTargets {

	public static final int TARGET_GOOGLE = 0;
	public static final int TARGET_AMAZON = 1;
	public static final int TARGET_NOOK = 2;
	
}
