/*
 * Declares an empty final class with no members or behavior.
 */
package com.zenvira.whitenoise.common.media;

public final class MediaPlaceholder {
}
