/*
 * Builds a signup consent dialog from a policy list cached in `AppPreferences` as JSON. The layout
 * has five fixed rows. Each policy's `order` value from 1 to 5 picks a row, which gets the
 * policy's name, a required or selective label, and a tap-through link to `PolicyViewerActivity`;
 * rows with no matching policy stay hidden. The "all" checkbox sets all five boxes, and unchecking
 * any single box clears "all". OK checks that every required policy is ticked, then saves the
 * ticked orders, calls `requestNiceAuth()` on the host and dismisses; otherwise it shows an alert.
 * The host activity must be a `SignupIntroActivity`.
 */
package app.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alsarel.tulip.Activity.PolicyViewerActivity;
import com.alsarel.tulip.Activity.SignupIntroActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.Type.SignupPolicy;

import java.util.ArrayList;
import java.util.List;

import app.util.AppPreferences;
import app.util.TulipUtils;

public class SignupPolicyFragment extends TulipBaseFragment {

    /**
     * Filled in `onViewCreated` and read again by `allRequiredChecked` on each OK tap. `checkBox1`
     * through `checkBox5` belong to the policies whose `order` is 1 through 5.
     */
    List<SignupPolicy> policies;
    CheckBox checkBox1;
    CheckBox checkBox2;
    CheckBox checkBox3;
    CheckBox checkBox4;
    CheckBox checkBox5;
    CheckBox allCheckBox;

    // Stores the orders of the checked policies as a string of digits
    private void saveAcceptedPolicies() {
        // For example, with boxes 1, 3 and 4 ticked the saved string is "134". The "all" box is
        // not part of it. The digits come only from box state, so a box in a hidden row that was
        // ticked through "all" also adds its digit.
        String acceptedPolicy = "";
        if (checkBox1.isChecked()) acceptedPolicy += "1";
        if (checkBox2.isChecked()) acceptedPolicy += "2";
        if (checkBox3.isChecked()) acceptedPolicy += "3";
        if (checkBox4.isChecked()) acceptedPolicy += "4";
        if (checkBox5.isChecked()) acceptedPolicy += "5";
        AppPreferences.setAcceptedPolicy(acceptedPolicy);
    }

    private void setupCheckBoxListener(final CheckBox checkBox) {
        // A `CheckBox` toggles itself before its click listener runs, so the handler already sees
        // the new checked state.
        checkBox.setOnClickListener(v -> onPolicyCheckBoxClicked(checkBox, v));
    }

    private void setupPolicyLink(final TextView textView, final String url) {
        // Each row's listener captures the URL of the policy placed in that row at setup time.
        textView.setOnClickListener(v -> openPolicyViewer(url, v));
    }

    private boolean allRequiredChecked() {
        // Only required policies are tested, and a policy whose `order` is outside 1–5 never
        // matches a box. An empty list returns true. Example: order 1 is required and order 2 is
        // optional; with box 1 ticked and box 2 not, the result is true.
        for (SignupPolicy policy : policies) {
            if (policy.order == 1 && policy.required) {
                if (!checkBox1.isChecked()) return false;
            }
            if (policy.order == 2 && policy.required) {
                if (!checkBox2.isChecked()) return false;
            }
            if (policy.order == 3 && policy.required) {
                if (!checkBox3.isChecked()) return false;
            }
            if (policy.order == 4 && policy.required) {
                if (!checkBox4.isChecked()) return false;
            }
            if (policy.order == 5 && policy.required) {
                if (!checkBox5.isChecked()) return false;
            }
        }

        return true;
    }

    public static SignupPolicyFragment newInstance() {
        return new SignupPolicyFragment();
    }

    private void onAllCheckBoxClicked(View view) {
        // The "all" box has already toggled when this runs. Its current state is pushed to all
        // five boxes, and their drawables jump straight to the end state with no transition
        // animation.
        allCheckBox.jumpDrawablesToCurrentState();
        if (allCheckBox.isChecked()) {
            // `setChecked` does not fire click listeners, so `onPolicyCheckBoxClicked` does not
            // run for these changes and cannot clear "all" mid-update.
            checkBox1.setChecked(true);
            checkBox2.setChecked(true);
            checkBox3.setChecked(true);
            checkBox4.setChecked(true);
            checkBox5.setChecked(true);
        } else {
            checkBox1.setChecked(false);
            checkBox2.setChecked(false);
            checkBox3.setChecked(false);
            checkBox4.setChecked(false);
            checkBox5.setChecked(false);
        }
        checkBox1.jumpDrawablesToCurrentState();
        checkBox2.jumpDrawablesToCurrentState();
        checkBox3.jumpDrawablesToCurrentState();
        checkBox4.jumpDrawablesToCurrentState();
        checkBox5.jumpDrawablesToCurrentState();
    }

    /**
     * Used as the button callback of the "need to accept" alert; it only closes that alert and
     * leaves this dialog open.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onOkClicked(View view) {
        // The accepted set is saved before `requestNiceAuth()`, so the preference is already
        // stored when the host's next step runs. The cast throws if the host is not a
        // `SignupIntroActivity`.
        if (allRequiredChecked()) {
            saveAcceptedPolicies();
            ((SignupIntroActivity) activity).requestNiceAuth();
            dismiss();
        } else {
            TulipUtils.showOkDialog(activity,
                    getString(R.string.signup_policy_accept_need_accept_alert_text),
                    (dialog, which) -> dismissDialog(dialog, which));
        }
    }

    private void onPolicyCheckBoxClicked(CheckBox checkbox, View view) {
        checkbox.jumpDrawablesToCurrentState();
        // Only unchecking is mirrored. Ticking every single box by hand leaves "all" unchecked.
        if (!checkbox.isChecked()) {
            allCheckBox.setChecked(false);
            allCheckBox.jumpDrawablesToCurrentState();
        }
    }

    private void openPolicyViewer(String url, View v) {
        Intent intent = new Intent(activity, PolicyViewerActivity.class);
        // The viewer reads the URL from the "policy_url" extra.
        intent.putExtra("policy_url", url);
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signup_policy_accept, container, false);
    }

    @Override
    public void onResume() {
        // Shown near the bottom at 95% of the display width. For example, 1080 px gives (int)(1080
        // * 0.95) = 1026 px.
        Window window = getDialog().getWindow();

        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        int width = size.x;

        window.setLayout((int) (width * 0.95), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reads the policy list cached in preferences. A missing or empty cached list makes
        // fromJson return null, and an empty list is used instead.
        policies = new Gson().fromJson(AppPreferences.getSignupPolicyList(), new TypeToken<List<SignupPolicy>>(){}.getType());
        if (policies == null) policies = new ArrayList<>();

        LinearLayout policyView1 = (LinearLayout) view.findViewById(R.id.signup_policy_view_1);
        LinearLayout policyView2 = (LinearLayout) view.findViewById(R.id.signup_policy_view_2);
        LinearLayout policyView3 = (LinearLayout) view.findViewById(R.id.signup_policy_view_3);
        LinearLayout policyView4 = (LinearLayout) view.findViewById(R.id.signup_policy_view_4);
        LinearLayout policyView5 = (LinearLayout) view.findViewById(R.id.signup_policy_view_5);
        TextView policyName1 = (TextView) view.findViewById(R.id.signup_policy_name_1);
        TextView policyName2 = (TextView) view.findViewById(R.id.signup_policy_name_2);
        TextView policyName3 = (TextView) view.findViewById(R.id.signup_policy_name_3);
        TextView policyName4 = (TextView) view.findViewById(R.id.signup_policy_name_4);
        TextView policyName5 = (TextView) view.findViewById(R.id.signup_policy_name_5);
        TextView policyRequired1 = (TextView) view.findViewById(R.id.signup_policy_required_1);
        TextView policyRequired2 = (TextView) view.findViewById(R.id.signup_policy_required_2);
        TextView policyRequired3 = (TextView) view.findViewById(R.id.signup_policy_required_3);
        TextView policyRequired4 = (TextView) view.findViewById(R.id.signup_policy_required_4);
        TextView policyRequired5 = (TextView) view.findViewById(R.id.signup_policy_required_5);
        checkBox1 = (CheckBox) view.findViewById(R.id.signup_policy_checkbox_1);
        checkBox2 = (CheckBox) view.findViewById(R.id.signup_policy_checkbox_2);
        checkBox3 = (CheckBox) view.findViewById(R.id.signup_policy_checkbox_3);
        checkBox4 = (CheckBox) view.findViewById(R.id.signup_policy_checkbox_4);
        checkBox5 = (CheckBox) view.findViewById(R.id.signup_policy_checkbox_5);
        allCheckBox = (CheckBox) view.findViewById(R.id.signup_policy_all_checkbox);
        // Every row starts hidden and reappears only when a policy's `order` matches it. If two
        // policies share an order, the later one in the list overwrites the row's text and link.
        policyView1.setVisibility(View.GONE);
        policyView2.setVisibility(View.GONE);
        policyView3.setVisibility(View.GONE);
        policyView4.setVisibility(View.GONE);
        policyView5.setVisibility(View.GONE);

        for (SignupPolicy policy : policies) {
            // The label defaults to the selective text and is swapped for the required text when
            // `policy.required` is true.
            String recommended = getString(R.string.signup_policy_accept_selective_text);
            if (policy.required) {
                recommended = getString(R.string.signup_policy_accept_required_text);
            }
            if (policy.order == 1) {
                setupPolicyLink(policyName1, policy.url);
                policyName1.setText(policy.name);
                policyRequired1.setText(recommended);
                policyView1.setVisibility(View.VISIBLE);
            } else if (policy.order == 2) {
                setupPolicyLink(policyName2, policy.url);
                policyName2.setText(policy.name);
                policyRequired2.setText(recommended);
                policyView2.setVisibility(View.VISIBLE);
            } else if (policy.order == 3) {
                setupPolicyLink(policyName3, policy.url);
                policyName3.setText(policy.name);
                policyRequired3.setText(recommended);
                policyView3.setVisibility(View.VISIBLE);
            } else if (policy.order == 4) {
                setupPolicyLink(policyName4, policy.url);
                policyName4.setText(policy.name);
                policyRequired4.setText(recommended);
                policyView4.setVisibility(View.VISIBLE);
            } else if (policy.order == 5) {
                setupPolicyLink(policyName5, policy.url);
                policyName5.setText(policy.name);
                policyRequired5.setText(recommended);
                policyView5.setVisibility(View.VISIBLE);
            }
        }
        // All five names are underlined, hidden rows included, which is harmless because hidden
        // rows are not drawn.
        TulipUtils.underlineText(policyName1);
        TulipUtils.underlineText(policyName2);
        TulipUtils.underlineText(policyName3);
        TulipUtils.underlineText(policyName4);
        TulipUtils.underlineText(policyName5);
        setupCheckBoxListener(checkBox1);
        setupCheckBoxListener(checkBox2);
        setupCheckBoxListener(checkBox3);
        setupCheckBoxListener(checkBox4);
        setupCheckBoxListener(checkBox5);
        // The "all" and OK listeners are attached only after the boxes and the `policies` list are
        // set, so the handlers never see them unset.
        allCheckBox.setOnClickListener(v -> onAllCheckBoxClicked(v));
        ((Button) view.findViewById(R.id.signup_policy_ok_button)).setOnClickListener(v -> onOkClicked(v));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
