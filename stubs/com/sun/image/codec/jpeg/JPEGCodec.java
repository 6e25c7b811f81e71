// Stand-in for the JPEG codec that older JDKs shipped and current ones no longer have; only the
// members UploadScreen calls, encoding through javax.imageio.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

public class JPEGCodec {
	private JPEGCodec() {}

	/**
	 * The image is ignored here, unlike the JDK codec.
	 */
	public static JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image) {
		return new JPEGEncodeParam();
	}

	public static JPEGImageEncoder createJPEGEncoder(OutputStream stream, JPEGEncodeParam param) {
		return new JPEGImageEncoder(stream, param);
	}
}
