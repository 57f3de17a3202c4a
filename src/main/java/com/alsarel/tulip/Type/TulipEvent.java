/*
 * Event record: id, date strings, target URL, image and integer type.
 */
package com.alsarel.tulip.Type;

public class TulipEvent implements TulipType
{
    public int id;
    public String start_date;
    public String end_date;
    public String target_url;
    public String event_image;
    public int type;
}
