/*
 * Grid coordinate implementing Coordinate, with xMax fixed at three.
 */
package com.yalantis.ucrop.model

data class CoordinateInGrid(
        override val x: Int,
        override val y: Int,
        override val yMax: Int
) : Coordinate {

    override val xMax: Int = 3

}
