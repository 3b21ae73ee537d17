/*
 * Holds a count and two nullable boxed Double values, exposed only through final getters that
 * subclasses cannot override.
 */
package com.multiplatform.helper;

public class ValuePair {

  private int count;
  private Double secondValue;
  private Double firstValue;

    public final int getCount() {
        return count;
    }

    public final Double getFirstValue() {
        return firstValue;
    }

    public final Double getSecondValue() {
        return secondValue;
    }

    
}
