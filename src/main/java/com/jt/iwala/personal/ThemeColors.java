/*
 * Shared ARGB color constants: an eight-entry palette plus white, gray and mask values, all held
 * in mutable statics.
 */
package com.jt.iwala.personal;

public class ThemeColors {

	public static int[] colors = new int[]{
    	0xFFFD6882, 0xFFFFA07A, 0xFFBD8EEC, 0xFFFBD611, 
    	0xFF3FD8DE, 0xFFFF7359, 0xFF99D8D9, 0xFF39E0C9,
	};
    
    public static int white = 0xFFFFFFFF;
    
    public static int gray = 0xFF444444;
    
    public static int translucentMask = 0x0FFFFFFF;

}
