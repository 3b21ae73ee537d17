/*
 * Converts one Gregorian date to Jalali when constructed, storing year, month and day for the
 * getters. The date becomes a day count, is reduced by whole cycles into a year, and the remaining
 * day of the year is split into months.
 */
package com.multiplatform.helper;

/**
 * Converts a Gregorian date to the Persian (Jalali) calendar. Months are 1-12 on both sides.
 */
public class DateConverter {

    private static final int[] DAYS_BEFORE_MONTH = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    private int year, month, day;

    public DateConverter(int gregorianYear, int gregorianMonth, int gregorianDay) {
        // Counts from the next year after February, so the current year's leap day is counted once
        // March has begun.
        int gy2 = (gregorianMonth > 2) ? (gregorianYear + 1) : gregorianYear;
        // Day count from a fixed origin, then split into 33-year cycles (12053 days) and 4-year groups (1461 days).
        long days = 355666 + (365L * gregorianYear) + ((gy2 + 3) / 4) - ((gy2 + 99) / 100) + ((gy2 + 399) / 400)
                + gregorianDay + DAYS_BEFORE_MONTH[gregorianMonth - 1];
        long jy = -1595 + (33 * (days / 12053));
        days %= 12053;
        // Continuing the trace: 1462 / 1461 adds 4, giving jy = 1379 with 1 day left.
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        year = (int) jy;
        // Months 1-6 have 31 days (day indexes 0-185) and months 7-12 have 30. Index 1 gives
        // 1379/1/2, index 185 gives 6/31, and index 186 gives 7/1.
        if (days < 186) {
            month = 1 + (int) (days / 31);
            day = 1 + (int) (days % 31);
        } else {
            month = 7 + (int) ((days - 186) / 30);
            day = 1 + (int) ((days - 186) % 30);
        }
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }
}
