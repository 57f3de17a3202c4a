/*
 * Holds app-wide constants fixed at class load: server addresses picked from a system property and
 * the debug flag, fixed id and label lists, plan names, and comparators that sort domain objects
 * by numeric id. Every field is static final, so no value changes once the class is loaded.
 */
package app.util;

import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.Invitation;
import com.alsarel.tulip.Type.MannerComment;
import com.alsarel.tulip.Type.MultipleChoiceAnswer;
import com.alsarel.tulip.Type.Question;
import com.alsarel.tulip.Type.UserMultipleAnswer;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class Constants {
    /**
     * Local development hosts. The system property tulip.server (host:port) replaces the local
     * server's address. staticUrlFormat is built on the local server, not on baseUrl.
     */
    public static final String localServerAddress = System.getProperty("tulip.server", "10.210.210.43:9000");
    /**
     * Text before the first colon is taken as the host; a value without a colon becomes the host
     * as a whole.
     */
    public static final String localServerHost = localServerAddress.split(":")[0];
    public static final String localServerUrl = "http://" + localServerAddress;
    /**
     * Uses a fixed host, so tulip.server does not move the web address.
     */
    public static final String localWebUrl = String.format("http://%s:3000", "10.210.210.43");
    /**
     * Chosen once at class load, so changing debug mode afterwards does not change it. In debug
     * mode a given tulip.server takes the place of the dev host.
     */
    public static final String baseUrl = TULIP.isDebugMode()
            ? (System.getProperty("tulip.server") != null ? localServerUrl : "https://dev.app-host.example")
            : "https://master.app-host.example";
    public static final String staticUrlFormat = localServerUrl + "/static%s";

    /**
     * Arrays.asList gives fixed-size lists: add or remove throws UnsupportedOperationException,
     * though set still replaces entries for every reader.
     */
    public static final List<String> group1Ids = Arrays.asList("6", "7", "31", "27", "44", "45");
    public static final List<String> group2Ids = Arrays.asList("8", "9", "21", "22", "25", "28", "29", "30", "32", "46", "47", "48", "49", "50", "51");
    public static final List<String> group3Ids = Arrays.asList("9", "22", "25", "48");
    public static final List<String> group4Ids = Arrays.asList("14", "17", "18");
    public static final List<String> group5Ids = Arrays.asList("9", "52", "49");
    public static final List<String> socialPermissions = Arrays.asList("public_profile", "email", "user_friends");

    public static final List<Integer> group6Ids = Arrays.asList(101, 108);
    public static final List<Integer> group7Ids = Arrays.asList(1, 10, 13);
    public static final List<Integer> group8Ids = Arrays.asList(11, 17);
    public static final List<Integer> group9Ids = Arrays.asList(3, 4, 6, 7, 5, 8, 20, 21);
    public static final List<String> smokingStatusLabels = Arrays.asList("비흡연", "흡연");
    public static final List<String> schoolTypeLabels = Arrays.asList("대학교 재학", "대학교 졸업", "대학원 재학", "대학원 졸업", "기타");
    public static final List<String> studentStatusLabels = Arrays.asList("대학생", "대학원생", "취업 준비 중");
    public static final List<String> religionLabels = Arrays.asList("없음", "기독교", "천주교", "불교", "기타 종교");

    public static final List<String> tulipPlanNames = Arrays.asList("ten_tulips", "thirty_tulips", "fifty_tulips", "seventy_tulips", "ninety_tulips", "120_tulips", "150_tulips");

    public static final List<Integer> group10Ids = Arrays.asList(12, -1, 2, 3, 6, 7, 8);
    public static final List<Integer> group11Ids = Arrays.asList(-2, 1, 4, 5);

    public static final String unusedUrl = null;
    public static final String unusedLabel = null;

    public static final Comparator<MultipleChoiceAnswer> byOptionNumber = new Comparator<MultipleChoiceAnswer>() {
        @Override
        public int compare(MultipleChoiceAnswer o1, MultipleChoiceAnswer o2) {
            // Ascending by option number via the difference of the two values: options 1 and 3
            // give -2, so option 1 comes first.
            return o1.optionNumber - o2.optionNumber;
        }
    };

    public static final Comparator<MultipleChoiceAnswer> byAnswerQuestionId = new Comparator<MultipleChoiceAnswer>() {
        @Override
        public int compare(MultipleChoiceAnswer o1, MultipleChoiceAnswer o2) {
            // Reads question.id on both answers, so each answer needs a non-null question.
            return o1.question.id - o2.question.id;
        }
    };

    public static final Comparator<Question> byQuestionId = new Comparator<Question>() {
        @Override
        public int compare(Question o1, Question o2) {
            return o1.id - o2.id;
        }
    };

    public static final Comparator<UserMultipleAnswer> byUserAnswerQuestionId = new Comparator<UserMultipleAnswer>() {
        @Override
        public int compare(UserMultipleAnswer o1, UserMultipleAnswer o2) {
            // Ordered by the question id reached through the answer, ascending like the other id
            // comparators.
            return o1.answer.question.id - o2.answer.question.id;
        }
    };

    public static final Comparator<MannerComment> byMannerCommentUrl = new Comparator<MannerComment>() {
        @Override
        public int compare(MannerComment o1, MannerComment o2) {
            // Descending by the number at the end of each URL: segments 12 and 5 give 5 - 12 = -7,
            // so 12 comes first; a final segment that is not an integer makes parseInt throw
            // NumberFormatException.
            return Integer.parseInt(TulipUtils.getLastPathSegment(o2.url)) - Integer.parseInt(TulipUtils.getLastPathSegment(o1.url));
        }
    };

    public static final Comparator<Invitation> invitationsByIdDesc = new Comparator<Invitation>() {
        @Override
        public int compare(Invitation o1, Invitation o2) {
            // Subtracts in reverse order, so higher ids sort first.
            return o2.id - o1.id;
        }
    };
}
