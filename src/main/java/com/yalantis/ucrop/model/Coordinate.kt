/*
 * Converts between positions in a grid three columns wide and positions inside a slice of that
 * grid, and numbers the grid cells as posts. A slice starts at column 0, 1 or 2 and spans 1 to 3
 * columns without going past column 2. Post numbers count down from total, so the last cell is
 * post 1 and the first cell is post total. The free-number helpers search through those post
 * numbers.
 */
package com.yalantis.ucrop.model

/**
 * Pairs a position x, y with the bounds xMax and yMax; implementers supply all four values, and
 * total is derived from the two bounds.
 */
interface Coordinate {
    /**
     * Product of the two maxima; a 3 by 2 grid gives 6.
     */
    val total: Int
        get() = xMax * yMax

    val x: Int

    val xMax: Int

    val y: Int

    val yMax: Int
}

/**
 * Only x is shifted by offset; y and yMax carry over unchanged.
 */
fun CoordinateInImage.toCoordinateInGrid(offset: Int): CoordinateInGrid {
    // Undoes toCoordinateInImage when offset equals the slice's startX: image x 1 in a slice
    // starting at column 1 gives grid x 2. The slice's column count is not kept.
    return CoordinateInGrid(x + offset, y, yMax)
}

/**
 * Maps a grid column into a slice that starts at column startX and spans xCount columns.
 * startX plus xCount may not exceed 3, so startX 1 with xCount 3 is rejected.
 */
fun CoordinateInGrid.toCoordinateInImage(startXInGrid: Int, imageXCount: Int): CoordinateInImage {
    val startX = startXInGrid
    val xCount = imageXCount
    val imageCoordinate: CoordinateInImage
    val gridX = x
    val gridY = y
    // A column outside the slice, or a startX other than 0 to 2, throws NullPointerException
    // with the coordinate in the message. An xCount outside 1 to 3 throws
    // IllegalArgumentException.
    when (startX) {
        // A slice that starts at column 0 needs no shift, so only the column range is checked.
        0 -> {
            when (xCount) {
                3 -> {
                    // A full-width slice does no range check, so gridX passes through
                    // unchanged.
                }
                // A two-column slice holds grid columns 0 and 1.
                2 -> if (gridX < 0 || 1 < gridX) {
                    throw NullPointerException("Invalid CoordinateInGrid with startX: $startX and xMax: $xCount :: ${this}")
                }
                1 -> if (gridX != 0) {
                    throw NullPointerException("Invalid CoordinateInGrid with startX: $startX and xMax: $xCount :: ${this}")
                }
                else -> throw IllegalArgumentException("xCount is $xCount")
            }
            val imageX = gridX
            imageCoordinate = CoordinateInImage(imageX, gridY, xCount, yMax)
        }
        // From column 1 a slice can span at most two columns, since columns 1 and 2 are all that
        // remain.
        1 -> when (xCount) {
            3 -> throw IllegalArgumentException("xCount is $xCount and startX is $startX")
            2 -> {
                // Shifts into slice-local columns: gridX 2 with startX 1 gives image x 1.
                val imageX = gridX - startX
                if (imageX < 0 || 1 < imageX) {
                    throw NullPointerException("Invalid CoordinateInGrid with startX: $startX and xMax: $xCount :: ${this}")
                }
                imageCoordinate = CoordinateInImage(imageX, gridY, xCount, yMax)
            }
            1 -> {
                // gridX 1 gives image x 0 and passes; gridX 2 gives 1 and throws.
                val imageX = gridX - startX
                if (imageX != 0) {
                    throw NullPointerException("Invalid CoordinateInGrid with startX: $startX and xMax: $xCount :: ${this}")
                }
                imageCoordinate = CoordinateInImage(imageX, gridY, xCount, yMax)
            }
            else -> throw IllegalArgumentException("xCount is $xCount")
        }
        // From column 2 only a one-column slice fits.
        2 -> when (xCount) {
            3 -> throw IllegalArgumentException("xCount is $xCount and startX is $startX")
            2 -> throw IllegalArgumentException("xCount is $xCount and startX is $startX")
            1 -> {
                val imageX = gridX - startX
                if (imageX != 0) {
                    throw NullPointerException("Invalid CoordinateInGrid with startX: $startX and xMax: $xCount :: ${this}")
                }
                imageCoordinate = CoordinateInImage(imageX, gridY, xCount, yMax)
            }
            else -> throw IllegalArgumentException("xCount is $xCount")
        }
        else -> throw NullPointerException("Invalid CoordinateInGrid with startX: $startX and xMax: $xCount :: ${this}")
    }
    return imageCoordinate
}

/**
 * Row-major index over 3 columns: x 2 and y 1 give 5.
 */
fun CoordinateInGrid.getPositionInGrid(): Int {
    return x + y * 3
}

/**
 * Counts down from the total: in a 3 by 3 grid, position 5 gives post 4 and position 0 gives
 * post 9.
 */
fun CoordinateInGrid.getNumberOfPost(): Int {
    // In a 3 by 3 grid the last cell, position 8, is post 1.
    return total - getPositionInGrid()
}

/**
 * True only at position 0, that is x 0 and y 0.
 */
fun CoordinateInGrid.isLastPost(): Boolean {
    val numberOfPost = getNumberOfPost()
    return numberOfPost == total
}

/**
 * Uses the same slice rules as toCoordinateInImage. A column outside the slice or an unknown
 * startX answers false instead of throwing, but a bad xCount or an overflowing startX and
 * xCount pair still throws IllegalArgumentException.
 */
fun CoordinateInGrid.isSlice(startX: Int, imageXCount: Int): Boolean {
    val xCount = imageXCount
    val gridX = x
    return when (startX) {
        0 -> when (xCount) {
            // A full-width slice holds every column, even one outside 0 to 2, just as
            // toCoordinateInImage lets any column through.
            3 -> true
            2 -> gridX in 0..1
            1 -> gridX == 0
            else -> throw IllegalArgumentException("xCount is $xCount")
        }
        1 -> when (xCount) {
            3 -> throw IllegalArgumentException("xCount is $xCount and startX is $startX")
            // Grid x 2 with startX 1 gives 1, which is inside 0..1, so the answer is true; grid x
            // 0 gives -1, so the answer is false.
            2 -> gridX - startX in 0..1
            1 -> gridX - startX == 0
            else -> throw IllegalArgumentException("xCount is $xCount")
        }
        2 -> when (xCount) {
            3 -> throw IllegalArgumentException("xCount is $xCount and startX is $startX")
            2 -> throw IllegalArgumentException("xCount is $xCount and startX is $startX")
            1 -> gridX - startX == 0
            else -> throw IllegalArgumentException("xCount is $xCount")
        }
        else -> false
    }
}

/**
 * Throws NullPointerException when every number from 1 to the total is already taken or the
 * total is below 1.
 */
fun findFirstSliceNumberNotShared(coordinates: Collection<CoordinateInGrid>): Int {
    // With posts 1 and 2 taken in a 3 by 3 grid, this returns 3.
    return findFirstSliceNumberNotSharedOrNull(coordinates)!!
}

// First number in 1..total that no coordinate of the collection has as its post number.
fun findFirstSliceNumberNotSharedOrNull(coordinates: Collection<CoordinateInGrid>): Int? {
    // With no coordinates there is no total to read, so 1 is returned.
    if (coordinates.isEmpty()) {
        return 1
    }
    // The total comes from the first element only, so all elements are expected to share it.
    // Each candidate is checked against every coordinate, so the cost grows with the total
    // times the collection size. Duplicate post numbers do no harm.
    // Stays null when every number up to the total is taken.
    return (1..coordinates.first().total).firstOrNull { number -> coordinates.none { it.getNumberOfPost() == number } }
}

/**
 * True when the coordinate's post number is the first free one, and the coordinate need not be in
 * the collection. With posts 1 and 2 taken in a 3 by 3 grid, x 0 and y 2 is position 6 and post 3,
 * so the answer is true. With an empty collection, only post 1 qualifies.
 */
fun isFirstCoordinateNotShared(coordinates: Collection<CoordinateInGrid>, coordinate: CoordinateInGrid): Boolean {
    val firstSliceNumberNotSharedOrNull = findFirstSliceNumberNotSharedOrNull(coordinates)
    return if (firstSliceNumberNotSharedOrNull != null) {
        firstSliceNumberNotSharedOrNull == coordinate.getNumberOfPost()
    } else {
        // When every number is taken, only a coordinate with post number 1 counts as the first
        // one not shared.
        coordinate.getNumberOfPost() == 1
    }
}
