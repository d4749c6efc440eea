/*
 * A final class that declares no fields or methods.
 */
package com.zenvira.whitenoise.library;

public final class LibraryConstants
{

}
