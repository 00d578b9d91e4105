/*
 * Static release hook with an empty body; repeated calls change nothing.
 */
package com.fentelin.preferences;

/**
 * Resources the sticker gallery holds beyond its views: its pages show resource images, so none.
 */
public class GalleryResources {

	public static void release()
	{
	}
}
