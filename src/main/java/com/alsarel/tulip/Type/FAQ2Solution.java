package com.alsarel.tulip.Type;

/**
 * The solution shown for a leaf problem, with the support type and the titles of the request
 * form it may offer.
 */
public class FAQ2Solution implements TulipType {
    public int id;
    public String keyword;
    public String title;
    public String content;
    /**
     * Kept as the number received; this class gives its values no meaning.
     */
    public int supportType;
    public String requestTitle;
    public String requestSubtitle;

    /**
     * Every argument is stored as given, with no checks.
     */
    public FAQ2Solution(int id, String keyword, String title, String content, int supportType, String requestTitle, String requestSubtitle) {
        this.id = id;
        this.keyword = keyword;
        this.title = title;
        this.content = content;
        this.supportType = supportType;
        this.requestTitle = requestTitle;
        this.requestSubtitle = requestSubtitle;
    }
}
