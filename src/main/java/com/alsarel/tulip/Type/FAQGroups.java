/*
 * Callers read the groups through these accessors, which treat a null list as empty: a count of 0
 * and null from getGroup.
 */
package com.alsarel.tulip.Type;

import java.util.List;

/**
 * Wrapper for the FAQ groups with null-tolerant accessors.
 */
public class FAQGroups implements TulipType {
    public List<FAQGroup> faqGroups;

    public int getGroupCount() {
        if (faqGroups == null) return 0;
        return faqGroups.size();
    }

    public FAQGroup getGroup(int index) {
        if (faqGroups == null) return null;
        return faqGroups.get(index);
    }
}
