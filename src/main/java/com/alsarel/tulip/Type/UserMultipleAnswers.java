/*
 * Keeps a user's chosen multiple-choice answers, at most one per question as long as entries are
 * added only through setAnswer or setUserAnswer. Every lookup is a linear scan that matches either
 * the answer id or the answer's question id and returns the first hit, with 0, null or false when
 * nothing matches.
 */
package com.alsarel.tulip.Type;

import java.util.ArrayList;

public class UserMultipleAnswers implements TulipType
{
    public ArrayList<UserMultipleAnswer> userAnswers = new ArrayList<>();

    public Boolean containsAnswer(int id){
        for (UserMultipleAnswer answer : userAnswers) {
            if (answer.answer.id==id) return true;
        }
        return false;
    }

    public Boolean containsQuestion(int id){
        for (UserMultipleAnswer answer : userAnswers) {
            if (answer.answer.question.id==id) return true;
        }
        return false;
    }

    public int getAnswerCount(){
        // Only this method treats a null list as empty; the other methods iterate it directly.
        return userAnswers==null? 0 : userAnswers.size();
    }

    public int getAnswerIDfromQuestion(int id){
        for (UserMultipleAnswer answer : userAnswers) {
            if (answer.answer.question.id==id) return answer.answer.id;
        }
        return 0;
    }

    public UserMultipleAnswer getFromQuestion(int id){
        for (UserMultipleAnswer answer : userAnswers) {
            if (answer.answer.question.id==id) return answer;
        }
        return null;
    }

    public int getQuestionIDfromAnswer(int id){
        for (UserMultipleAnswer answer : userAnswers) {
            if (answer.answer.id==id) return answer.answer.question.id;
        }
        return 0;
    }
    public void setAnswer(MultipleChoiceAnswer answer)
    {
        // Removing the old entry for the same question before adding keeps one answer per
        // question; e.g. if question 4 holds answer 10, setting answer 11 leaves only 11, now at
        // the end of the list.
        if (containsQuestion(answer.question.id)) userAnswers.remove(getFromQuestion(answer.question.id));
        // The new wrapper carries only the answer; its id and user keep their default values.
        UserMultipleAnswer userMultipleAnswer = new UserMultipleAnswer();
        userMultipleAnswer.answer = answer;
        userAnswers.add(userMultipleAnswer);
    }

    public void setUserAnswer(UserMultipleAnswer answer)
    {
        if (containsQuestion(answer.answer.question.id)) userAnswers.remove(getFromQuestion(answer.answer.question.id));
        userAnswers.add(answer);
    }
}
