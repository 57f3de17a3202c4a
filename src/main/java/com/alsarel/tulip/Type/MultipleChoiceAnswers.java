/*
 * Wraps a list of multiple-choice answers and offers a lookup by id and a count.
 */
package com.alsarel.tulip.Type;

import java.util.ArrayList;

public class MultipleChoiceAnswers implements TulipType {

    public ArrayList<MultipleChoiceAnswer> answers;

    /**
     * Scans the list in order and returns the first answer whose id matches, or null when none
     * does.
     */
    public MultipleChoiceAnswer getAnswerFromId(int answer_id) {
        for (MultipleChoiceAnswer answer : answers) {
            if (answer.id == answer_id) {
                return answer;
            }
        }
        return null;
    }

    /**
     * Returns 0 when the list was never set, so callers need no null check of their own.
     */
    public int getAnswersCount() {
        if (answers == null) return 0;
        return answers.size();
    }
}
