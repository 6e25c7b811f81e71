package com.eldabex.download;

/**
 * content type as picture, video text etc.
 *
 */
final class ContentType {

	/**
	 * image picture
	 */
	public static final int IMAGE = 1;

	/**
	 * video
	 */
	public static final int VIDEO = 2;
	
	/**
	 * text
	 */
	public static final int TEXT = 3;

	/**
	 * user custom source
	 */
	public static final int CUSTOM_SOURCE = 4;

	/**
	 * system built-in source
	 */
	public static final int SYSTEM_SOURCE = 5;

	protected ContentType() {
	}
	
	/**
	 * Accepts only 1 through 5, IMAGE to SYSTEM_SOURCE inclusive. This relies on the type
	 * constants staying contiguous.
	 */
	public static boolean validType(int type) {
		if(ContentType.IMAGE <= type && type <= ContentType.SYSTEM_SOURCE) {
			return true;
		}
		return false;
	}
	
}
