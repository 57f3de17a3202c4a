/*
 * Lets the user block phone numbers picked from the device contacts and turn two search-block
 * settings on or off. On load, the current phone filters and the search setting are both requested
 * from the reporter without waiting on each other, and either failure closes the screen. The
 * register button asks for READ_CONTACTS, reads every contact phone row, adds blocked numbers
 * missing from the contacts, and shows a multi-select picker. Confirming sends the chosen numbers
 * and takes the returned list as the new filters. contactNames and contactNumbers are parallel
 * lists shared by loading, the summary and the picker, so they must keep the same length and
 * order.
 */
package com.alsarel.tulip.Activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.PhoneFilter;
import com.alsarel.tulip.Type.PhoneFilters;
import com.alsarel.tulip.Type.SearchSetting;
import com.alsarel.tulip.Type.TulipType;

import app.adapter.ContactPickerAdapter;
import app.util.ResultCallback;
import app.util.TulipUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class PhoneBlockActivity extends TulipActivity {
    /**
     * Stays null until getPhoneFilters succeeds; updateSummary iterates it, so the register button
     * is wired only from that success callback.
     */
    ArrayList<PhoneFilter> filters;
    /**
     * Numbers shown as checked in the picker; updateSummary rebuilds it from filters, and
     * confirming the picker replaces it with the adapter's selection.
     */
    ArrayList<String> selectedNumbers = new ArrayList<>();
    /**
     * Index i here and in contactNumbers describe the same entry, so every add to one list needs a
     * matching add to the other.
     */
    ArrayList<String> contactNames = new ArrayList<>();
    ArrayList<String> contactNumbers = new ArrayList<>();
    SearchSetting searchSetting;
    SwitchCompat sameUniversitySwitch;
    SwitchCompat sameWorkSwitch;

    /**
     * With the permission already granted, contacts load at once; otherwise both branches show the
     * same explanation dialog and then request with code 8000, which onRequestPermissionsResult
     * matches.
     */
    private void requestContactsPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
            TulipUtils.showRequestDialog(this,
                    getString(R.string.contacts_permission_rationale),
                    getString(R.string.contacts_permission_rationale_detail),
                    (dialog, which) -> ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_CONTACTS}, 8000));
        } else {
            TulipUtils.showRequestDialog(this,
                    getString(R.string.contacts_permission_rationale),
                    getString(R.string.contacts_permission_rationale_detail),
                    (dialog, which) -> ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_CONTACTS}, 8000));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_block);
        loadContent();
    }

    /**
     * Each phone row becomes one entry, so a contact with two numbers appears twice; updateSummary
     * runs before the dialog so blocked numbers outside the contacts are also offered.
     */
    private void loadContacts() {
        contactNumbers.clear();
        contactNames.clear();
        Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, null, null, null);

        while (c.moveToNext()) {
            String name = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            contactNames.add(name);
            // Hyphens are removed so numbers compare equal to stored filter numbers in
            // updateSummary; for example 010-1234-5678 becomes 01012345678.
            contactNumbers.add(number.replace("-", ""));
        }
        c.close();

        updateSummary();
        showContactDialog();
    }

    /**
     * The map holds a single key; on success only an analytics event chosen by that key and value
     * is logged, and on failure a toast is shown while the switch keeps its new position.
     */
    private void saveSearchSetting(Map<String, String> map) {
        TULIP.getReporter().putSearchSetting(map, new ResultCallback() {
            @Override
            public void onSuccess(TulipType data) {
                if (map.containsKey("sameUniversity")) {
                    // The value -1 means on, the same mapping bindSearchSettings uses when it
                    // writes the switch state; 0 logs off.
                    if (Integer.parseInt(Objects.requireNonNull(map.get("sameUniversity"))) == -1) {
                        logEvent("Setting", "setting_search_block_same_univ_on");
                    } else {
                        logEvent("Setting", "setting_search_block_same_univ_off");
                    }
                } else if (map.containsKey("blockSameWork")) {
                    if (Boolean.parseBoolean(map.get("blockSameWork"))) {
                        logEvent("Setting", "setting_search_block_same_work_on");
                    } else {
                        logEvent("Setting", "setting_search_block_same_work_off");
                    }
                }
            }

            @Override
            public void onFail(TulipType data) {
                TulipUtils.showToast(PhoneBlockActivity.this, getString(R.string.network_error_retry));
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 8000) {
            // An empty grantResults, as when the request is cancelled, is treated like a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadContacts();
            } else {
                TulipUtils.showShortToast(this, getString(R.string.contacts_permission_denied));
            }
        }
    }

    @Override
    protected void loadContent() {
        contactNumbers.clear();
        contactNames.clear();
        initViews();
        TULIP.getReporter().getPhoneFilters(
                new ResultCallback() {
                    @Override
                    public void onSuccess(TulipType data) {
                        filters = ((PhoneFilters) data).filters;
                        setupRegisterButton();
                    }

                    @Override
                    public void onFail(TulipType data) {
                        TulipUtils.showToast(PhoneBlockActivity.this, getString(R.string.network_error_retry));
                        finish();
                    }
                }
        );
        TULIP.getReporter().getSearchSetting(
                new ResultCallback() {
                    @Override
                    public void onSuccess(TulipType data) {
                        searchSetting = (SearchSetting) data;
                        bindSearchSettings();
                    }

                    @Override
                    public void onFail(TulipType data) {
                        TulipUtils.showToast(PhoneBlockActivity.this, getString(R.string.network_error_retry));
                        finish();
                    }
                }
        );
    }

    /**
     * Sends the whole current selection rather than a difference; for example 0101234 and 0109876
     * become "0101234,0109876", and an empty selection sends an empty string.
     */
    private void registerSelectedNumbers() {
        // Comma-separated list, each number cut to at most 30 characters
        String numbers = "";
        for (String number : selectedNumbers) {
            if (number.length() > 30) number = number.substring(0, 30);
            if (TextUtils.isEmpty(numbers)) {
                numbers += number;
            } else {
                numbers += ("," + number);
            }
        }
        // The loading state is cleared in both callbacks, so neither outcome leaves it set.
        setLoading(true);
        TULIP.getReporter().getPhoneFilterList(numbers, new ResultCallback() {
            @Override
            public void onSuccess(TulipType data) {
                filters = ((PhoneFilters) data).filters;
                setLoading(false);
                updateSummary();
            }

            @Override
            public void onFail(TulipType data) {
                setLoading(false);
                TulipUtils.showToast(PhoneBlockActivity.this, getString(R.string.network_error_retry));
            }
        });
    }

    @Override
    protected void initViews() {
        super.initViews();
        setToolbar("", true);
    }

    private void bindSearchSettings() {
        if (searchSetting != null) {
            sameUniversitySwitch = findViewById(R.id.block_same_univ_button);
            // Only -1 shows as checked; any other value leaves the switch off.
            sameUniversitySwitch.setChecked(searchSetting.sameUniversity == -1);
            sameUniversitySwitch.setOnCheckedChangeListener((button, isChecked) -> {
                // Without university authentication, turning the switch on shows the guide and is
                // undone, and turning it off is not saved.
                if (searchSetting.isUniversityAuth) {
                    Map<String, String> param = new HashMap<>();
                    param.put("sameUniversity", String.valueOf(isChecked ? -1 : 0));
                    saveSearchSetting(param);
                } else if (isChecked) {
                    TulipUtils.showAlertDialog(
                            this, getString(R.string.setting_block_same_univ_guide_alert));
                    // Calling setChecked(false) re-enters this listener with isChecked false,
                    // which then does nothing.
                    sameUniversitySwitch.setChecked(false);
                }
            });

            sameWorkSwitch = findViewById(R.id.block_same_work_button);
            sameWorkSwitch.setChecked(searchSetting.blockSameWork);
            sameWorkSwitch.setOnCheckedChangeListener((button, isChecked) -> {
                // Same pattern as the university switch, but the stored value is a plain boolean
                // sent as "true" or "false".
                if (searchSetting.isWorkAuth) {
                    Map<String, String> param = new HashMap<>();
                    param.put("blockSameWork", String.valueOf(isChecked));
                    saveSearchSetting(param);
                } else if (isChecked) {
                    TulipUtils.showAlertDialog(this,
                            getString(R.string.setting_block_same_work_guide_alert));
                    // As with the university switch, this re-enters the listener with isChecked
                    // false, which changes nothing.
                    sameWorkSwitch.setChecked(false);
                }
            });

        }
    }

    private void setupRegisterButton() {
        updateSummary();
        Button button = findViewById(R.id.phone_block_register_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestContactsPermission();
            }
        });
    }

    /**
     * The contains check keeps repeated calls from adding the same number twice; for example
     * filters A and B with only A in contacts add an empty name and B, select A and B, and show a
     * count of 2.
     */
    private void updateSummary() {
        TextView summary = findViewById(R.id.phone_block_summary);
        selectedNumbers.clear();
        // Blocked numbers missing from the contacts are listed with an empty name
        for (PhoneFilter filter : filters) {
            if (!contactNumbers.contains(filter.filterNumber)) {
                contactNames.add("");
                contactNumbers.add(filter.filterNumber);
            }
            selectedNumbers.add(filter.filterNumber);
        }
        summary.setText(String.format(getString(R.string.phone_block_summary_format), filters.size()));
    }

    /**
     * The adapter works on the shared lists; cancel leaves selectedNumbers unchanged, while OK
     * takes the adapter's selection and sends it.
     */
    private void showContactDialog() {
        final ContactPickerAdapter adapter = new ContactPickerAdapter(
                this, contactNames, contactNumbers, selectedNumbers);
        View title = getLayoutInflater().inflate(R.layout.layout_custom_dialog_title, null);
        ((TextView) title.findViewById(R.id.dialog_title)).setText(R.string.register_from_contact_title);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(title)
                .setNegativeButton(R.string.dialog_cancel_button, (dialog, which) -> dialog.cancel())
                .setPositiveButton(R.string.dialog_ok_button, (dialog, which) -> {
                    selectedNumbers = adapter.getSelectedNumbers();
                    registerSelectedNumbers();
                    dialog.dismiss();
                })
                .setAdapter(adapter, null)
                .show();
    }
}
