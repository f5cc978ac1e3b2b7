package com.music.arabic.song;

/**
 * Styleable attribute arrays read by index. aapt orders R.styleable arrays by attr id, and
 * res/values/attrs.xml declares the attrs in the index order that the readers use.
 */
final class AttrIds {
	static final class styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
