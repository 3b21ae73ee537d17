/*
 * Turns a past moment into a short relative-time phrase. It compares the moment with the current
 * time, truncated to whole seconds, and buckets the gap into minutes, hours or the previous day.
 * describeRelativeDate parses a date-time string, builds fallback text from a DateConverter, then
 * delegates to describeRelativeTime. That method returns the fallback for gaps of two days or
 * more.
 */
package com.multiplatform.helper;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class RelativeTimeFormatter {

    Context context;

    public RelativeTimeFormatter(Context context)
    {
        this.context = context;
    }
    public static String describeRelativeTime(long timeStamp, String ifMoreThanTodayElse) {
        // values below this are treated as seconds rather than milliseconds
        if (timeStamp<1000000000000L)
        {
            // For example, 1,700,000,000 seconds becomes 1,700,000,000,000 milliseconds.
            timeStamp *= 1000L;
        }
        // Formatting now and parsing it back drops the milliseconds from the reference time.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        System.out.println(formatter.format(date));
        String[] array=(formatter.format(date)).split(Pattern.quote(" "));

        String[] dateParts = array[0].split(Pattern.quote("-"));
        int year = Integer.parseInt(dateParts[0].trim());
        int month = Integer.parseInt(dateParts[1].trim());
        int day = Integer.parseInt(dateParts[2].trim());

        String[] clock=array[1].split(Pattern.quote(":"));

        int hh = Integer.parseInt(clock[0].trim());
        int mm = Integer.parseInt(clock[1].trim());
        int ss = Integer.parseInt(clock[2].trim());

        Date d=new Date(year - 1900, month - 1, day, hh, mm, ss);

        // Returns null for moments after the current second, or at or before the epoch.
        if ((timeStamp> d.getTime()) || (timeStamp<=0))
            return null;
        long difference = d.getTime() - timeStamp;
        if (difference < 1*60*1000)
            return "لحظاتی پیش"; //TODO: Internationalize this
        if (difference< 2*60*1000)
            return "1 دقیقه پیش"; //TODO: Internationalize this
        if (difference< 50*60*1000)
            return difference/(60*1000) + " دقیقه پیش "; //TODO: Internationalize this
        if (difference< 90*60*1000)
            return "1 ساعت پیش"; //TODO: Internationalize this
        // Covers 90 minutes up to a day; for example, 10,800,000 ms gives 3 hours.
        if (difference< 24*60*60*1000)
            return difference/(60*60*1000) + " ساعت پیش"; //TODO: Internationalize this
        if (difference< 48*60*60*1000)
            return "دیروز"; //TODO: Internationalize this
        return ifMoreThanTodayElse;
    }
    /**
     * Expects yyyy-MM-dd HH:mm:ss; a missing space or a non-numeric field throws instead of
     * returning null.
     */
    public static String describeRelativeDate(String gregorianDate){
        String[] array=gregorianDate.split(Pattern.quote(" "));

        String[] dateParts = array[0].split(Pattern.quote("-"));
        int year = Integer.parseInt(dateParts[0].trim());
        int month = Integer.parseInt(dateParts[1].trim());
        int day = Integer.parseInt(dateParts[2].trim());

        String[] clock=array[1].split(Pattern.quote(":"));

        int hh = Integer.parseInt(clock[0].trim());
        int mm = Integer.parseInt(clock[1].trim());
        int ss = Integer.parseInt(clock[2].trim());

        DateConverter date=new DateConverter(year,month,day);

        String ifMoreThanTodayElse= date.getYear()+"-"+date.getMonth()+"-"+date.getDay();


        // The deprecated Date constructor reads these fields in the default time zone.
        Date d=new Date(year - 1900, month - 1, day, hh, mm, ss);
        return  describeRelativeTime(d.getTime(),ifMoreThanTodayElse);
    }
}
