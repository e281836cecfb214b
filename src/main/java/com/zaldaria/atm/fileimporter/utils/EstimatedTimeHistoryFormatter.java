/*
 * Formats an Integer millisecond count as hours:minutes, so 5400000 becomes 01:30; other objects
 * use toString, and null stays null.
 */
package com.zaldaria.atm.fileimporter.utils;

public class EstimatedTimeHistoryFormatter {

    public static String format(Object input){

        if (null == input) return null;

        if (input instanceof Integer){

            Long mn = Long.valueOf(((Integer) input).intValue());

            // Leftover seconds are dropped, and hours above 99 print in full.
            mn /= 1000;
            mn /= 60;
            Long hr = mn / 60;
            mn = mn % 60;

            return lpad(hr) + ":" + lpad(mn);
        }

        else return input.toString();

    }

    private static String lpad(Long time){

        return time<10 ? "0" + time.toString() : time.toString();
    }

}
