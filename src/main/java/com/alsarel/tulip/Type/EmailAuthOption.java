package com.alsarel.tulip.Type;

/**
 * One selectable name offered during email authentication; isSelect is kept on the client.
 */
public class EmailAuthOption implements TulipType {
    public int id;
    public String name;
    /**
     * False until the client marks the option as selected.
     */
    public boolean isSelect;
}
