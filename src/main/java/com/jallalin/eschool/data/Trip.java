package com.jallalin.eschool.data;

/**
 * Trip data: the student it carries, and their route.
 *
 * @see Route
 */
public class Trip {

    public int id;
    public String rollNumber;
    public String admissionNumber;
    public String name;
    public String className;
    public String classTeacher;
    public long contact;
    /**
     * Zero keeps the trip out of the tag id index in SchoolCache.putTrip.
     */
    public long tagId = 0;

    public Route route = new Route();
}
