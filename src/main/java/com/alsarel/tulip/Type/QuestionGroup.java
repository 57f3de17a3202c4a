/*
 * Groups questions under one name and url. It can return them sorted by id and test whether a
 * given id is present.
 */
package com.alsarel.tulip.Type;

import java.util.ArrayList;
import java.util.Collections;

import app.util.Constants;

public class QuestionGroup implements TulipType {
    public String name;
    public String url;
    public ArrayList<Question> questions;

    /**
     * Sorts the stored list in place on every call and returns that same list, so earlier holders
     * of the list see the new order. A null list is not guarded here.
     */
    public ArrayList<Question> getQuestions() {
        Collections.sort(questions, Constants.byQuestionId);
        return questions;
    }

    /**
     * Linear search by id. A missing list gives false.
     */
    public boolean containsQuestion(int question_id) {
        if (questions == null) return false;
        for (Question question: questions) {
            if (question.id == question_id) {
                return true;
            }
        }
        return false;
    }
}
