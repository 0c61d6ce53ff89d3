/*
 * Image coordinate that carries its own x and y bounds.
 */
package com.yalantis.ucrop.model

data class CoordinateInImage(
        override val x: Int,
        override val y: Int,
        override val xMax: Int,
        override val yMax: Int
) : Coordinate
