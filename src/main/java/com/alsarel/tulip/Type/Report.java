/*
 * Records one report: who filed it, against whom, its type, a comment and the created time.
 */
package com.alsarel.tulip.Type;

public class Report implements TulipType {
    public String reporter;
    public String target;
    public int reportType;
    public String comment;
    public String created;
}
