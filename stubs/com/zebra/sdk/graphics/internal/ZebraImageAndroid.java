// Stand-in for the Zebra Link-OS SDK's ZebraImageAndroid: an image to print, wrapping a Bitmap.
package com.zebra.sdk.graphics.internal;

import android.graphics.Bitmap;

public class ZebraImageAndroid {

	private final Bitmap bitmap;

	public ZebraImageAndroid(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public int getWidth() {
		return (bitmap.getWidth());
	}

	public int getHeight() {
		return (bitmap.getHeight());
	}
}
