/*
 * Wraps a list of `QuestionGroup` objects. Accessors return empty-style results (0, -1 or null)
 * when the list was never set.
 */
package com.alsarel.tulip.Type;

import java.util.ArrayList;

public class QuestionGroups implements TulipType {

    public ArrayList<QuestionGroup> groups;

    public ArrayList<QuestionGroup> getGroups(){
        return groups;
    }

    public int getGroupCount() {
        if(groups == null) return 0;
        return groups.size();
    }

    /**
     * `indexOf` relies on `equals`. `QuestionGroup` does not override it here, so this matches
     * only the same object, not an equal-looking copy.
     */
    public int indexOfGroup(QuestionGroup search) {
        if(groups == null) return -1;
        return groups.indexOf(search);
    }

    /**
     * Returns null only for a missing list. An index outside 0 to size-1 still throws from
     * `ArrayList.get`.
     */
    public QuestionGroup getGroup(int index) {
        if(groups == null) return null;
        return groups.get(index);
    }

    /**
     * Walks the groups in list order and returns the first one whose `containsQuestion` accepts
     * the id. A question found in two groups therefore yields the earlier one.
     */
    public QuestionGroup getGroupFromQuestion(int question_id) {
        if(groups == null) return null;
        for(QuestionGroup group : groups) {
            if(group.containsQuestion(question_id)) {
                return group;
            }
        }
        return null;
    }
}
