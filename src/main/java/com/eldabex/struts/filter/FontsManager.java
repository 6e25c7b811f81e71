package com.eldabex.struts.filter;

import com.eldabex.common.Storage;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * The font files of the work root's font folder, beside the glyph folders GetMetaFont serves
 * from (font/SimHei.ttf beside font/SimHei/).
 */
public class FontsManager {

	/**
	 * The regular file of the font folder whose name, less its extension, is fontName; null when
	 * there is none.
	 */
	public static String getFontFilePath(String fontName) {
		// The work root path is joined with "font" and no separator is added, so it must end with
		// one.
		File[] files = new File(Storage.getWorkRootPath() + "font").listFiles();
		if (files != null) {
			for (File file : files) {
				// A name with no dot counts as a whole, and the glyph folder font/SimHei is
				// skipped because it is not a file. listFiles has no fixed order, so with both
				// SimHei.ttf and SimHei.otf present, either may be returned.
				if (file.isFile() && StringUtils.substringBeforeLast(file.getName(), ".").equals(fontName))
					return file.getPath();
			}
		}
		return null;
	}
}
