package com.alsarel.tulip.Type;

import java.util.ArrayList;

/**
 * A named group of FAQs with null-tolerant accessors.
 */
public class FAQGroup implements TulipType {
    public String name;
    public ArrayList<FAQ> faqs;

    public int getFAQCount() {
        if (faqs == null) return 0;
        return faqs.size();
    }

    public FAQ getFAQ(int index) {
        if (faqs == null) return null;
        // With no list this gives null; with a list, a bad index still throws.
        return faqs.get(index);
    }
}
