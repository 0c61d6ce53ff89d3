package com.yalantis.ucrop.model;

public interface Coordinate {
    final class DefaultImpls {
        /**
         * Product of the two maxima; a 3 by 2 grid gives 6.
         */
        public static int getTotal(Coordinate coordinate) {
            return coordinate.getXMax() * coordinate.getYMax();
        }
    }

    int getTotal();

    int getX();

    int getXMax();

    int getY();

    int getYMax();
}
