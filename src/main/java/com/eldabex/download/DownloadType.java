/*
 * Integer codes for download kinds. validType accepts 1 through 6 and rejects DOWNLOAD_NULL (0)
 * and any other value.
 */
package com.eldabex.download;

final class DownloadType {
	public static final int DOWNLOAD_NULL = 0;
	public static final int DOWNLOAD_CONTENTS = 1;
	public static final int DOWNLOAD_APP = 2;
	public static final int DOWNLOAD_KERNEL = 3;
	public static final int DOWNLOAD_METAFILE = 4;
	public static final int DOWNLOAD_METAFONT = 5;
	public static final int DOWNLOAD_TTSFILE = 6;
	
	/**
	 * For example, validType(4) is true and validType(7) is false.
	 */
	public static boolean validType(int type) {
		if (DOWNLOAD_CONTENTS == type || DOWNLOAD_APP == type || DOWNLOAD_KERNEL == type
				|| DOWNLOAD_METAFILE == type || DOWNLOAD_METAFONT == type || DOWNLOAD_TTSFILE == type)
			return true;
		return false;
	}
}
