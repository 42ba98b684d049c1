package com.jallalin.eschool.data;

/**
 * A time and a display string.
 */
public class TimeSlot {

    /**
     * Both fields start at 0 and null until a caller fills them.
     */
    public long id;
    public String type;
}
