/*
 * Tests the help centre against the server's help data: searching articles, walking the problem
 * tree to a solution, and sending a support request with two attached images. Each test logs in
 * with its own phone number through Members.logIn so the shared store keeps their data apart.
 * Lists are RecyclerViews filled asynchronously, so the tests wait for the expected item counts
 * before reading rows through Rows. The request test first checks that a too-short text is
 * refused, then reads the last stored HelpRoutes.Request and compares each field the form sent.
 */
package com.alsarel.tulip.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alsarel.tulip.R;
import com.alsarel.tulip.StandIn;
import com.alsarel.tulip.Activity.FAQ2MainActivity;
import com.alsarel.tulip.Activity.FAQ2ProblemActivity;
import com.alsarel.tulip.Activity.FAQ2RequestActivity;
import com.alsarel.tulip.Activity.FAQ2SolutionActivity;
import com.alsarel.tulip.settings.Members;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import standin.server.HelpRoutes;
import standin.server.Store;

/** The help centre: searching articles, walking a problem to its solution, sending a request. */
@RunWith(RobolectricTestRunner.class)
public class HelpCentreTest {

    /**
     * Runs once before the class's tests; they all share its store.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void searchFindsAnArticleByAWordInIt() throws Exception {
        Members.logIn("01033000001");
        FAQ2MainActivity activity = Robolectric.buildActivity(FAQ2MainActivity.class).setup().get();
        RecyclerView top = activity.findViewById(R.id.faq2_main_top_articles_recycler);
        // Waits for the two top articles to load before reading the first row's name.
        StandIn.waitFor(() -> top.getAdapter() != null && top.getAdapter().getItemCount() == 2);
        assertEquals("휴대폰 번호를 바꾸고 싶어요", Rows.name(top, 0));

        ((EditText) activity.findViewById(R.id.faq2_main_search_input)).setText("영수증");
        // The search results are asserted straight after setText with no wait, so they are filled
        // by the time setText returns.
        RecyclerView found = activity.findViewById(R.id.faq2_main_searched_articles_recycler);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.faq2_main_searched_articles_wrapper).getVisibility());
        assertEquals(1, found.getAdapter().getItemCount());
        assertEquals("튤립이 충전되지 않았어요", Rows.name(found, 0));
    }

    @Test
    public void problemIsWalkedToItsSolution() throws Exception {
        Members.logIn("01033000002");
        FAQ2ProblemActivity problems = Robolectric.buildActivity(FAQ2ProblemActivity.class).setup().get();
        RecyclerView root = problems.findViewById(R.id.faq2_problem_root_recycler);
        RecyclerView steps = problems.findViewById(R.id.faq2_problem_step_recycler);
        // The root list holds three categories; the second is opened below.
        StandIn.waitFor(() -> root.getAdapter() != null && root.getAdapter().getItemCount() == 3);
        assertEquals("계정", Rows.name(root, 1));

        // Opening a category shows one step; opening that step adds a second and sets the title to
        // the chosen problem.
        Rows.row(root, 1).performClick();
        StandIn.waitFor(() -> steps.getAdapter().getItemCount() == 1);
        Rows.row(steps, 0).performClick();
        StandIn.waitFor(() -> steps.getAdapter().getItemCount() == 2);
        assertEquals("로그인이 안 돼요", Members.text(problems, R.id.faq2_problem_title_text_custom));
        // Tapping the last step, a solution rather than another branch, starts the solution
        // screen.
        Rows.row(steps, 1).performClick();

        Intent next = shadowOf(problems).getNextStartedActivity();
        // problemPath is each chosen label joined by newlines, ending in '@' and the solution
        // keyword, as the keyword tulip_not_charged ends the path @tulip_not_charged in the next
        // test.
        assertEquals("계정\n로그인이 안 돼요\n인증 문자가 오지 않아요\n@no_sms", next.getStringExtra("problemPath"));
        FAQ2SolutionActivity solution = Robolectric.buildActivity(FAQ2SolutionActivity.class, next).setup().get();
        StandIn.waitFor(() -> Members.text(solution, R.id.faq2_solution_title).equals("인증 문자가 오지 않을 때"));
        // The support wrapper being visible is what lets the user go on to a request from this
        // solution.
        assertEquals(View.VISIBLE, solution.findViewById(R.id.faq2_solution_support_wrapper).getVisibility());
    }

    @Test
    public void shortRequestIsRefusedAndValidOneIsStoredWithItsImages() throws Exception {
        Store.User user = Members.logIn("01033000003");
        // Starts the solution screen directly with the extras the problem screen would put on it.
        Intent toSolution = new Intent().putExtra("solutionKeyword", "tulip_not_charged")
                .putExtra("problemPath", "결제\n튤립이 충전되지 않았어요\n@tulip_not_charged");
        FAQ2SolutionActivity solution = Robolectric.buildActivity(FAQ2SolutionActivity.class, toSolution).setup().get();
        StandIn.waitFor(() -> solution.findViewById(R.id.faq2_solution_support_wrapper).getVisibility() == View.VISIBLE);
        solution.findViewById(R.id.faq2_request_support_button).performClick();
        FAQ2RequestActivity request = Robolectric.buildActivity(FAQ2RequestActivity.class,
                shadowOf(solution).getNextStartedActivity()).setup().get();
        assertEquals("결제 확인 요청", Members.text(request, R.id.faq2_request_title_text));

        RecyclerView files = request.findViewById(R.id.faq2_request_file_upload_recycler);
        for (int i = 0; i < 2; i++) {
            // A copy of i, since the lambda below needs an effectively final variable.
            int uploaded = i;
            // The last row is the add tile; each upload grows the list by one, so the wait is for
            // 2 items after the first photo and 3 after the second.
            Rows.row(files, files.getAdapter().getItemCount() - 1).findViewById(R.id.item_image).performClick();
            Intent picker = shadowOf(request).getNextStartedActivity();
            // Hands back a file URI as the photo picker's result.
            shadowOf(request).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo("receipt" + i))));
            StandIn.waitFor(() -> files.getAdapter().getItemCount() == uploaded + 2);
        }

        ((EditText) request.findViewById(R.id.faq2_request_content_input)).setText("안 돼요");
        ((EditText) request.findViewById(R.id.faq2_request_email_input)).setText("mina@example.com");
        // Too short a text is refused with a toast and no confirm dialog is shown.
        request.findViewById(R.id.faq2_request_submit_button).performClick();
        assertEquals(request.getString(R.string.faq2_request_content_input_too_short), ShadowToast.getTextOfLatestToast());
        assertNull(confirmDialog(request));

        ((EditText) request.findViewById(R.id.faq2_request_content_input)).setText("결제했는데 튤립이 들어오지 않았어요");
        request.findViewById(R.id.faq2_request_submit_button).performClick();
        // The confirm dialog is a fragment; idling the main looper lets it attach before it is
        // looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment confirm = confirmDialog(request);
        confirm.getView().findViewById(R.id.ok_button).performClick();
        // OK on the confirm fragment sends the request; the alert that follows is answered OK,
        // ending the screen with result code 6003.
        Members.ok(Members.nextDialog(confirm.getDialog()));
        assertEquals(6003, shadowOf(request).getResultCode());

        // Takes the last stored request, since the store is shared.
        HelpRoutes.Request stored = HelpRoutes.of(StandIn.server.store).requests.get(HelpRoutes.of(StandIn.server.store).requests.size() - 1);
        assertEquals(user.id, stored.userId);
        assertEquals(8, stored.type);
        assertEquals("결제했는데 튤립이 들어오지 않았어요", stored.content);
        assertEquals("mina@example.com", stored.returnEmail);
        assertEquals("결제\n튤립이 충전되지 않았어요\n@tulip_not_charged", stored.problemPath);
        // Both uploaded images are stored, each with some bytes.
        assertEquals(2, stored.images.size());
        assertTrue(stored.images.get(0).length > 0 && stored.images.get(1).length > 0);
    }

    /**
     * Returns the first dialog fragment the screen holds, or null when none is shown.
     */
    private static DialogFragment confirmDialog(FAQ2RequestActivity activity) {
        for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                return (DialogFragment) fragment;
            }
        }
        return null;
    }

    /** A picture in the device's storage, as the photo picker hands it over. */
    private static File photo(String name) throws Exception {
        // A 300 by 200 JPEG with a filled rectangle is written into the app's cache directory, so
        // Uri.fromFile yields a file the app can read.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
        BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(20, 20, 100, 80);
        ImageIO.write(image, "jpg", file);
        return file;
    }
}
