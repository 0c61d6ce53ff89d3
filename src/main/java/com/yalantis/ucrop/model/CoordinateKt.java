package com.yalantis.ucrop.model;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;
import java.util.Iterator;

public final class CoordinateKt {
    /**
     * Only x is shifted by offset; y and yMax carry over unchanged.
     */
    public static final CoordinateInGrid toCoordinateInGrid(CoordinateInImage receiver, int offset) {
        Intrinsics.checkParameterIsNotNull(receiver, "receiver$0");
        return new CoordinateInGrid(receiver.getX() + offset, receiver.getY(), receiver.getYMax());
    }

    /**
     * Maps a grid column into a slice that starts at column startX and spans xCount columns.
     * startX plus xCount may not exceed 3, so startX 1 with xCount 3 is rejected.
     */
    public static final CoordinateInImage toCoordinateInImage(CoordinateInGrid receiver, int startX, int xCount) {
        CoordinateInImage imageCoordinate;
        Intrinsics.checkParameterIsNotNull(receiver, "receiver$0");
        int gridX = receiver.getX();
        int gridY = receiver.getY();
        // A column outside the slice, or a startX other than 0 to 2, throws NullPointerException
        // with the coordinate in the message. An xCount outside 1 to 3 throws
        // IllegalArgumentException.
        switch (startX) {
            case 0:
                switch (xCount) {
                    case 3:
                        // A full-width slice does no range check, so gridX passes through
                        // unchanged.
                        break;
                    case 2:
                        if (gridX < 0 || 1 < gridX) {
                            StringBuilder append = new StringBuilder().append("Invalid CoordinateInGrid with startX: ").append(startX).append(" and xMax: ").append(xCount).append(" :: ");
                            String coordinate = receiver.toString();
                            throw new NullPointerException(append.append(coordinate).toString());
                        }
                        break;
                    case 1:
                        if (gridX != 0) {
                            StringBuilder append2 = new StringBuilder().append("Invalid CoordinateInGrid with startX: ").append(startX).append(" and xMax: ").append(xCount).append(" :: ");
                            String coordinate2 = receiver.toString();
                            throw new NullPointerException(append2.append(coordinate2).toString());
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("xCount is " + xCount);
                }
                int xMax = xCount;
                int x = gridX;
                imageCoordinate = new CoordinateInImage(x, gridY, xMax, receiver.getYMax());
                break;
            case 1:
                switch (xCount) {
                    case 3:
                        throw new IllegalArgumentException("xCount is " + xCount + " and startX is " + startX);
                    case 2:
                        int xMax2 = xCount;
                        // Shifts into slice-local columns: gridX 2 with startX 1 gives image x 1.
                        int x2 = gridX - startX;
                        if (x2 < 0 || 1 < x2) {
                            StringBuilder append3 = new StringBuilder().append("Invalid CoordinateInGrid with startX: ").append(startX).append(" and xMax: ").append(xCount).append(" :: ");
                            String coordinate3 = receiver.toString();
                            throw new NullPointerException(append3.append(coordinate3).toString());
                        }
                        imageCoordinate = new CoordinateInImage(x2, gridY, xMax2, receiver.getYMax());
                        break;
                    case 1:
                        int xMax3 = xCount;
                        int x3 = gridX - startX;
                        if (x3 != 0) {
                            StringBuilder append4 = new StringBuilder().append("Invalid CoordinateInGrid with startX: ").append(startX).append(" and xMax: ").append(xCount).append(" :: ");
                            String coordinate4 = receiver.toString();
                            throw new NullPointerException(append4.append(coordinate4).toString());
                        }
                        imageCoordinate = new CoordinateInImage(x3, gridY, xMax3, receiver.getYMax());
                        break;
                    default:
                        throw new IllegalArgumentException("xCount is " + xCount);
                }
                break;
            case 2:
                switch (xCount) {
                    case 3:
                        throw new IllegalArgumentException("xCount is " + xCount + " and startX is " + startX);
                    case 2:
                        throw new IllegalArgumentException("xCount is " + xCount + " and startX is " + startX);
                    case 1:
                        int xMax4 = xCount;
                        int x4 = gridX - startX;
                        if (x4 != 0) {
                            StringBuilder append5 = new StringBuilder().append("Invalid CoordinateInGrid with startX: ").append(startX).append(" and xMax: ").append(xCount).append(" :: ");
                            String coordinate5 = receiver.toString();
                            throw new NullPointerException(append5.append(coordinate5).toString());
                        }
                        imageCoordinate = new CoordinateInImage(x4, gridY, xMax4, receiver.getYMax());
                        break;
                    default:
                        throw new IllegalArgumentException("xCount is " + xCount);
                }
                break;
            default:
                StringBuilder append6 = new StringBuilder().append("Invalid CoordinateInGrid with startX: ").append(startX).append(" and xMax: ").append(xCount).append(" :: ");
                String coordinate6 = receiver.toString();
                throw new NullPointerException(append6.append(coordinate6).toString());
        }
        return imageCoordinate;
    }

    /**
     * Row-major index over 3 columns: x 2 and y 1 give 5.
     */
    public static final int getPositionInGrid(CoordinateInGrid receiver) {
        Intrinsics.checkParameterIsNotNull(receiver, "receiver$0");
        return receiver.getX() + (receiver.getY() * 3);
    }

    /**
     * Counts down from the total: in a 3 by 3 grid, position 5 gives post 4 and position 0 gives
     * post 9.
     */
    public static final int getNumberOfPost(CoordinateInGrid receiver) {
        Intrinsics.checkParameterIsNotNull(receiver, "receiver$0");
        return receiver.getTotal() - getPositionInGrid(receiver);
    }

    /**
     * True only at position 0, that is x 0 and y 0.
     */
    public static final boolean isLastPost(CoordinateInGrid receiver) {
        Intrinsics.checkParameterIsNotNull(receiver, "receiver$0");
        int numberOfPost = getNumberOfPost(receiver);
        return numberOfPost == receiver.getTotal();
    }

    /**
     * Uses the same slice rules as toCoordinateInImage. A column outside the slice or an unknown
     * startX answers false instead of throwing, but a bad xCount or an overflowing startX and
     * xCount pair still throws IllegalArgumentException.
     */
    public static final boolean isSlice(CoordinateInGrid receiver, int startX, int xCount) {
        boolean z;
        Intrinsics.checkParameterIsNotNull(receiver, "receiver$0");
        int gridX = receiver.getX();
        switch (startX) {
            case 0:
                switch (xCount) {
                    case 3:
                        z = true;
                        break;
                    case 2:
                        z = false;
                        if (0 <= gridX ? gridX <= 1 : false) {
                            z = true;
                            break;
                        }
                        break;
                    case 1:
                        z = gridX == 0;
                        break;
                    default:
                        throw new IllegalArgumentException("xCount is " + xCount);
                }
                break;
            case 1:
                switch (xCount) {
                    case 3:
                        throw new IllegalArgumentException("xCount is " + xCount + " and startX is " + startX);
                    case 2:
                        z = false;
                        int x = gridX - startX;
                        if (0 <= x ? x <= 1 : false) {
                            z = true;
                            break;
                        }
                        break;
                    case 1:
                        z = gridX - startX == 0;
                        break;
                    default:
                        throw new IllegalArgumentException("xCount is " + xCount);
                }
                break;
            case 2:
                switch (xCount) {
                    case 3:
                        throw new IllegalArgumentException("xCount is " + xCount + " and startX is " + startX);
                    case 2:
                        throw new IllegalArgumentException("xCount is " + xCount + " and startX is " + startX);
                    case 1:
                        z = gridX - startX == 0;
                        break;
                    default:
                        throw new IllegalArgumentException("xCount is " + xCount);
                }
                break;
            default:
                z = false;
                break;
        }
        return z;
    }

    /**
     * Throws NullPointerException when every number from 1 to the total is already taken or the
     * total is below 1.
     */
    public static final int findFirstSliceNumberNotShared(Collection<CoordinateInGrid> receiver) throws NullPointerException {
        Intrinsics.checkParameterIsNotNull(receiver, "receiver$0");
        Integer firstSliceNumberNotSharedOrNull = findFirstSliceNumberNotSharedOrNull(receiver);
        if (firstSliceNumberNotSharedOrNull == null) {
            Intrinsics.throwNpe();
        }
        return firstSliceNumberNotSharedOrNull.intValue();
    }

    // First number in 1..total that no coordinate of the collection has as its post number.
    public static final Integer findFirstSliceNumberNotSharedOrNull(Collection<CoordinateInGrid> receiver) {
        boolean z;
        Intrinsics.checkParameterIsNotNull(receiver, "receiver$0");
        // With no coordinates there is no total to read, so 1 is returned.
        if (receiver.isEmpty()) {
            return 1;
        }
        // The total comes from the first element only, so all elements are expected to share it.
        int sliceNumber = CollectionsKt.first(receiver).getTotal();
        Integer num = null;
        int first = 1;
        int last = sliceNumber;
        if (first <= last) {
            // Each candidate is checked against every coordinate, so the cost grows with the total
            // times the collection size. Duplicate post numbers do no harm.
            while (true) {
                if (receiver.isEmpty()) {
                    z = true;
                } else {
                    Iterator it = receiver.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            z = true;
                            break;
                        } else if (getNumberOfPost((CoordinateInGrid) it.next()) == first) {
                            z = false;
                            break;
                        }
                    }
                }
                if (z) {
                    num = Integer.valueOf(first);
                    break;
                } else if (first != last) {
                    first++;
                } else {
                    break;
                }
            }
        }
        // Stays null when every number up to the total is taken.
        return num;
    }

    public static final boolean isFirstCoordinateNotShared(Collection<CoordinateInGrid> receiver, CoordinateInGrid coordinate) {
        Intrinsics.checkParameterIsNotNull(receiver, "receiver$0");
        Intrinsics.checkParameterIsNotNull(coordinate, "coordinate");
        boolean z = false;
        Integer firstSliceNumberNotSharedOrNull = findFirstSliceNumberNotSharedOrNull(receiver);
        if (firstSliceNumberNotSharedOrNull != null) {
            if (firstSliceNumberNotSharedOrNull.intValue() == getNumberOfPost(coordinate)) {
                z = true;
            }
        } else {
            // When every number is taken, only a coordinate with post number 1 counts as the first
            // one not shared.
            z = getNumberOfPost(coordinate) == 1;
        }
        return z;
    }
}
