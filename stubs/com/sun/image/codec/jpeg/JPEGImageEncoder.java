// Stand-in for the JPEG codec that older JDKs shipped and current ones no longer have: writes the
// image as a JPEG at the parameter's quality through javax.imageio.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JPEGImageEncoder {
	private final OutputStream stream;
	private final JPEGEncodeParam param;

	JPEGImageEncoder(OutputStream stream, JPEGEncodeParam param) {
		this.stream = stream;
		this.param = param;
	}

	public void encode(BufferedImage image) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam writeParam = writer.getDefaultWriteParam();
		writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		writeParam.setCompressionQuality(param.quality);
		ImageOutputStream output = ImageIO.createImageOutputStream(stream);
		try {
			writer.setOutput(output);
			writer.write(null, new IIOImage(image, null, null), writeParam);
		} finally {
			writer.dispose();
			output.flush();
		}
	}
}
