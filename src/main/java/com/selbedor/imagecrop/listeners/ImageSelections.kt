/*
 * Contract for components that can rotate an image left or right.
 */
package com.selbedor.imagecrop.listeners

interface ImageSelections {
    fun rotateLeft()
    fun rotateRight()
}
