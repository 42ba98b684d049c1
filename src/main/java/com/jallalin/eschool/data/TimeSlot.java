package com.jallalin.eschool.data;

/**
 * A vehicle's tracking device: its id and type.
 */
public class TimeSlot {

    /**
     * Both fields start at 0 and null until a caller fills them.
     */
    public long id;
    public String type;
}
