/*
 * Builds opaque ARGB colour ints for a fixed palette and converts between colour ints, "#rrggbb"
 * and "rgb(r, g, b)" strings and r, g, b arrays. Alpha is dropped by every conversion out of an
 * int, and forced to 255 by hexToColor and the three-argument getColor. getNoiseColorString maps a
 * float wave value, truncated to one decimal, onto one of nine string resources.
 */
package com.zenvira.library.utils;

import android.content.res.Resources;
import android.graphics.Color;

import com.zenvira.library.R;

import java.util.Locale;
import java.util.Scanner;

public class ColorUtils {

	/**
	 * These are public and not final, so any caller can reassign them for the whole process.
	 */
	public static int LIGHT_BLUE = Color.argb(255, 128, 196, 255);
	public static int DARK_RED = Color.argb(255, 175, 0, 0);
	public static int BLUE_GREY = Color.argb(255, 96, 125, 139);
	public static int DRK_BLUE_GREY = Color.argb(255, 69, 90, 100);
	public static int TEAL = Color.argb(255, 0, 150, 136);
	public static int LIGHT_TEAL = Color.argb(255, 100, 255, 218);
	public static int YELLOW = Color.argb(255, 255, 255, 192);
	public static int WHITE = Color.argb(255, 255, 255, 255);
	
	public static String colorToHex(int color) {
		int r = 0;
		int g = 0;
		int b = 0;
		
		r = Color.red(color);
		g = Color.green(color);
		b = Color.blue(color);
		
		// Locale.US keeps the digits ASCII and %02x zero-pads, so red 5 becomes "05" and the
		// result is always seven characters with lowercase hex.
		return String.format(Locale.US, "#%02x%02x%02x", r, g, b);
	}
	
	public static String colorToRGB(int color) {
		int r = 0;
		int g = 0;
		int b = 0;
		
		r = Color.red(color);
		g = Color.green(color);
		b = Color.blue(color);
		
		return String.format(Locale.US, "rgb(%d, %d, %d)", r, g, b);
	}
	
	public static int getBlueBinauralColor() {
		return getColor(0, 63, 121);
	}
	
	public static int getBlueSoundColor() {
		return getColor(0, 128, 255);
	}
	
	public static int getBrownSoundColor() {
		return getColor(255, 80, 7);
	}
	
	/**
	 * Three-argument form is always fully opaque; use the four-argument form for transparency.
	 */
	public static int getColor(int r, int g, int b) {
		return Color.argb(255, r, g, b);
	}
	
	public static int getColor(int a, int r, int g, int b) {
		return Color.argb(a, r, g, b);
	}
	
	public static int[] getColorValues(int color) {
		int r = 0;
		int g = 0;
		int b = 0;
				
		r = Color.red(color);
		g = Color.green(color);
		b = Color.blue(color);
	
		// Order is red, green, blue; alpha is not included.
		return new int[] { r, g, b };
	}
	
	public static int getGreenBinauralColor() {
		return getColor(14, 98, 0);
	}
	
	public static int getGreenSoundColor() {
		return getColor(0, 255, 0);
	}
	
	public static String getNoiseColorString(Resources resources, float wave) {
		String colorName = "";
						
		// Null resources give an empty string instead of throwing.
		if(resources == null)		
			return colorName;
		
		// The int cast truncates toward zero, so 2.97 becomes 2.9 and -2.97 becomes -2.9, both
		// landing in open bands rather than on 3 or -3. Values below -6 or above 6 match no branch
		// and return the empty string.
		wave = (int)(wave * 10) / 10f;
		
		// Exact float equality works here only because the values were truncated to whole tenths
		// first.
		if(wave == -6) {
			colorName = resources.getString(R.string.generator_brown);
		}
		else if(wave > -6 && wave < -3) {
			colorName = resources.getString(R.string.generator_brown_pink);
		}
		else if(wave == -3) {
			colorName = resources.getString(R.string.generator_pink);
		}
		else if(wave > -3 && wave < 0) {
			colorName = resources.getString(R.string.generator_pink_white);
		}
		else if(wave == 0) {
			colorName = resources.getString(R.string.generator_white);
		}
		else if(wave > 0 && wave < 3) {
			colorName = resources.getString(R.string.generator_white_blue);
		}
		else if(wave == 3) {
			colorName = resources.getString(R.string.generator_blue);
		}
		else if(wave > 3 && wave < 6) {
			colorName = resources.getString(R.string.generator_blue_violet);
		}
		else if(wave == 6) {
			colorName = resources.getString(R.string.generator_violet);
		}
				
		return colorName;
	}
	
	public static int getOrangeBinauralColor() {
		return getColor(143, 70, 19);
	}
	
	public static int getOrangeSoundColor() {
		return getColor(255, 128, 0);
	}
	
	public static int getPinkSoundColor() {
		return getColor(255, 110, 207);
	}
	
	public static int getRedBinauralColor() {
		return getColor(158, 0, 0);
	}
	
	public static int getRedSoundColor() {
		return getColor(255, 0, 0);
	}
	
	public static int getVioletBinauralColor() {
		return getColor(110, 0, 110);
	}
	
	public static int getVioletSoundColor() {
		return getColor(128, 0, 255);
	}
	
	public static int getWhiteSoundColor() {
		return getColor(255, 255, 255);
	}
	
	public static int getYellowBinauralColor() {
		return getColor(144, 110, 0);
	}
	
	public static int getYellowSoundColor() {
		return getColor(255, 255, 0);
	}
	
	public static int hexToColor(String hexString) { 
		int r = 0;
		int g = 0;
		int b = 0;
		int a = 255;
		
		// Null or empty input returns opaque black.
		if(hexString == null || hexString.length() == 0)
			return Color.BLACK;
		
		Scanner scan = new Scanner(hexString);
		
		// Only a leading "#" is skipped; the rest must be hex digits or nextInt throws.
		if(hexString.startsWith("#"))
			scan.skip("#");
		
		// Eight-digit values with a high alpha byte such as "ff112233" exceed int range, so
		// nextInt throws instead of returning.
		int color = scan.nextInt(16);
		
		// Only the low 24 bits are used and alpha stays 255; "#ff8000" gives r 255, g 128, b 0.
		r = (color & 0xff0000) >> 16;
		g = (color & 0xff00) >> 8;
		b = (color & 0xff);
		
		return getColor(a, r, g, b);
	}

}
