package com.amazon.device.ads;

/**
 * 
 * The interface for AdSize.
 */
interface IAdSize {
    /**
     * Returns the AdSize as a string.
     * 
     * @return The AdSize as a string
     */
    public String getSizeString();
}
