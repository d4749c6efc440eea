/*
 * An abstract class that declares no fields, constructors or methods.
 */
package com.zenvira.whitenoise.library;

public abstract class AbstractLibraryBase
{

}
