// Stand-in for the JPEG codec that older JDKs shipped and current ones no longer have: the
// quality, from 0 to 1, that JPEGImageEncoder writes at.
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {
	float quality = 0.75f;

	/**
	 * forceBaseline is ignored in this stub.
	 */
	public void setQuality(float quality, boolean forceBaseline) {
		this.quality = quality;
	}
}
