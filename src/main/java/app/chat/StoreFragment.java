/*
 * Shows the user's tulip balance, shortcuts to buy, invite, review and coupon screens, and two
 * free-charge slots (search and pink heart) whose progress comes from a stored last-use time and
 * an interval in minutes. The balance arrives through a callback and is shown once it replaces the
 * -10000 sentinel. refreshAll binds each slot through bindChargingState, which starts that slot's
 * CountdownTimer while time remains; the timer calls onTick to redraw progress and onFinish to
 * reload the screen. The timers and view references are set in onViewCreated and are needed by
 * onPause and refresh, so the view must exist before those run.
 */
package app.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.alsarel.tulip.Activity.FriendsInvitationActivity;
import com.alsarel.tulip.Activity.MainActivity;
import com.alsarel.tulip.Activity.StoreBuyActivity;
import com.alsarel.tulip.Activity.StoreCouponActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.CheckBalance;
import com.alsarel.tulip.Type.TulipAmpli;
import com.alsarel.tulip.Type.TulipType;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import app.util.AppPreferences;
import app.util.CountdownTimer;
import app.util.ResultCallback;
import app.util.TulipUtils;

import java.util.ArrayList;
import java.util.List;

public class StoreFragment extends BaseFragment implements CountdownTimer .CountdownListener {
    /**
     * Sentinel meaning the balance is not known yet; updateAmountText leaves the text alone until
     * a value above it arrives.
     */
    private int tulipAmount = -10000;

    /**
     * Passed to each CountdownTimer as its third constructor argument.
     */
    private final int chargeCapacity = 100;
    /**
     * These indices double as positions in chargeSlots (search added first at 0, pink heart at 1);
     * updateChargeSlot relies on that order, and onTick treats any index other than the search one
     * as pink heart.
     */
    private final int pinkHeartSlotIndex = 1;
    private final int searchSlotIndex = 0;

    private TextView tulipAmountText;
    private Button goToStoreButton;
    private LinearLayout inviteButton;

    private LinearLayout reviewButton;
    private FrameLayout couponButton;
    private ImageView couponImage;
    private TextView couponCount;
    private TextView reviewTitle;
    private TextView reviewSubtitle;

    private CircularProgressBar searchProgress;
    private TextView searchInterval;
    private TextView searchRemainTime;
    private ImageView searchCompleteImage;
    private ImageView searchPauseImage;

    private CircularProgressBar pinkHeartProgress;
    private TextView pinkHeartInterval;
    private TextView pinkHeartRemainTime;

    private ImageView pinkHeartCompleteImage;
    private ImageView pinkHeartPauseImage;

    private List<CountdownTimer> chargeSlots;

    private void updateAmountText() {
        // newInstance starts a balance load before the fragment is added, so an early callback
        // only stores the value; the call at the end of onViewCreated then shows it.
        if (isAdded() && tulipAmount > -10000) {
            tulipAmountText.setText(String.valueOf(tulipAmount));
        }
    }

    /**
     * ストアの購入画面へ遷移する
     */
    private void openStoreBuy(View view) {
        TulipAmpli.track("store buy entered");
        Intent intent = new Intent(activity, StoreBuyActivity.class);
        // Hands over the current balance, which can still be the -10000 sentinel if the load has
        // not finished.
        intent.putExtra("tulipAmount", tulipAmount);
        activity.startActivity(intent);
    }

    /** 友達紹介画面へ遷移する */
    private void openFriendsInvitation(View view) {
        TulipAmpli.track("store: tulip gift button clicked");
        Intent intent = new Intent(activity, FriendsInvitationActivity.class);
        activity.startActivity(intent);
    }

    /** レビュー画面を開く */
    private void openReviewPage(View view) {
        TulipAmpli.track("store: review button clicked");
        TulipUtils.openPlayStore(activity);
    }

    /** クーポン画面へ遷移する */
    private void openCouponEvent(View view) {
        TulipAmpli.track("store: coupon event button clicked");
        Intent intent = new Intent(activity, StoreCouponActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Used by bindChargingState to replace any earlier click listener on a progress bar, so the
     * paused-store alert does not stay attached after the pause ends.
     */
    private static void doNothing(View view){
    }

    /**
     * ストア停止アラートを表示する
     */
    private void showStorePausedAlert(View view) {
        TulipUtils.showMessageDialog(activity,
                getString(R.string.store_paused_alert_title),
                getString(R.string.store_paused_alert_content));
    }

    public static StoreFragment newInstance() {
        StoreFragment fragment = new StoreFragment();
        // Starts the balance request at construction; the result lands in tulipAmount.
        fragment.loadTulipBalance();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_store, container, false);
        return rootView;
    }

    /**
     * Lets other code push a new balance without a server round trip.
     */
    public void setTulipAmount(int amount) {
        tulipAmount = amount;
        updateAmountText();
    }

    public void loadTulipBalance() {
        TULIP.getReporter().checkBalance(new ResultCallback() {
            @Override
            public void onSuccess(TulipType data) {
                // Assumes the reporter returns a CheckBalance; onFail keeps the previous amount.
                tulipAmount = ((CheckBalance) data).tulipAmount;
                updateAmountText();
            }

            @Override
            public void onFail(TulipType data) {
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // 全スロットを停止する
        for (CountdownTimer timer : chargeSlots) {
            timer.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TulipAmpli.track("store: free tab viewed");
        refresh();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setFullscreen(true);

        // ヘッダー：チューリップの所持数（数字のみ表示）
        tulipAmountText = (TextView) activity.findViewById(R.id.tulip_amount_text);
        goToStoreButton = (Button) activity.findViewById(R.id.go_to_store_button);

        // 友達紹介ボタン
        inviteButton = (LinearLayout) activity.findViewById(R.id.invite_button);

        // 評価依頼ボタン
        reviewButton = (LinearLayout) activity.findViewById(R.id.review_button);

        // クーポンボタン
        couponButton = (FrameLayout) activity.findViewById(R.id.coupon_button);
        couponImage = (ImageView) activity.findViewById(R.id.coupon_image);
        couponCount = (TextView) activity.findViewById(R.id.store_coupon_count);

        reviewTitle = (TextView) activity.findViewById(R.id.review_button_title);
        reviewSubtitle = (TextView) activity.findViewById(R.id.review_button_subtitle);

        // サーチ情報
        searchProgress = (CircularProgressBar)  activity.findViewById(R.id.progress_search);
        searchInterval = (TextView) activity.findViewById(R.id.interval_search);
        searchRemainTime = (TextView) activity.findViewById(R.id.remain_time_search);
        searchCompleteImage = (ImageView) activity.findViewById(R.id.charging_complete_search);
        searchPauseImage = (ImageView) activity.findViewById(R.id.charging_pause_search);


        // ピンクハート情報
        pinkHeartProgress = (CircularProgressBar) activity.findViewById(R.id.progress_pink_heart);
        pinkHeartInterval = (TextView) activity.findViewById(R.id.interval_pink_heart);
        pinkHeartRemainTime = (TextView) activity.findViewById(R.id.remain_time_pink_heart);
        pinkHeartCompleteImage = (ImageView) activity.findViewById(R.id.charging_complete_pink_heart);
        pinkHeartPauseImage = (ImageView) activity.findViewById(R.id.charging_pause_pink_heart);


        // ストア画面へ遷移するボタン
        goToStoreButton.setVisibility(View.VISIBLE);
        goToStoreButton.setOnClickListener(v -> openStoreBuy(v));

        // 友達紹介ボタンのイベント登録
        inviteButton.setOnClickListener(v -> openFriendsInvitation(v));

        // 評価依頼ボタン（初期非表示）
        reviewButton.setVisibility(View.GONE);
        reviewButton.setOnClickListener(v -> openReviewPage(v));

        // クーポンボタン
        couponButton.setVisibility(View.GONE);
        // Loads the coupon image with corners rounded at radius 60.
        Glide.with(activity).load(R.drawable.new_user_coupon_1)
                .transform(new RoundedCorners(60))
                .into(couponImage);

        couponButton.setOnClickListener(v -> openCouponEvent(v));

        // チャージ用のカウンターを追加
        chargeSlots = new ArrayList<>();
        chargeSlots.add(new CountdownTimer(activity, this, chargeCapacity, searchSlotIndex));
        chargeSlots.add(new CountdownTimer(activity, this, chargeCapacity, pinkHeartSlotIndex));

        // Shows a balance that arrived before these views existed.
        updateAmountText();

    }

    @Override
    public void onFinish(int slotIndex) {
        // Any slot finishing triggers a full reload, which refetches the balance and rebinds both
        // slots.
        reload();
    }

    @Override
    public  void onTick(int slotIndex) {

        CircularProgressBar progress;
        TextView remainTimeText;
        int interval;
        String lastTime;
        // Picks the views and stored values for the ticking slot, then recomputes progress and
        // remaining time from the stored last-use time on each tick.
        if (slotIndex == searchSlotIndex) {
            progress = searchProgress;
            remainTimeText = searchRemainTime;
            lastTime = AppPreferences.getLastSearchTime();
            interval = AppPreferences.getFreeSearchInterval();
        }
        else {
            progress = pinkHeartProgress;
            remainTimeText = pinkHeartRemainTime;
            lastTime = AppPreferences.getLastChatTime();
            interval = AppPreferences.getFreePinkHeartInterval();
        }

        progress.setProgress(TulipUtils.getElapsedPercent(lastTime, interval));
        remainTimeText.setText(TulipUtils.formatRemainingTime(activity, lastTime, interval));
    }

    public void refresh() {
        loadTulipBalance();
        refreshAll();
    }

    /**
     * Same as refresh; onFinish calls it when a countdown ends.
     */
    public void reload() {
        refresh();
    }

    public void updateCouponVisibility() {
        final String endDate = AppPreferences.getCouponEndDate();
        // Hidden when the coupon period is over or neither free item remains. For example, an
        // unexpired date with free feeling lucky on and free super accept off shows the button
        // with a count of 1.
        if (TulipUtils.isExpired(endDate) || (!AppPreferences.isFreeFeelingLucky() && !AppPreferences.isFreeSuperAccept())) {
            couponButton.setVisibility(View.GONE);
        }
        else {
            couponButton.setVisibility(View.VISIBLE);
        }
        // Runs in both branches, so the count and badge also drop to 0 when the button is hidden.
        updateCouponCount();
    }

    public void refreshAll() {
        // Rebinds both charge slots (which may restart their timers), then the review and coupon
        // buttons.
        bindSearchCharging();
        bindPinkHeartCharging();
        updateReviewButton();
        updateCouponVisibility();
        setFullscreen(false);
    }

    public void bindPinkHeartCharging() {
        String chatTime = AppPreferences.getLastChatTime();
        bindChargingState(pinkHeartProgress,
                pinkHeartInterval,
                pinkHeartRemainTime,
                pinkHeartCompleteImage,
                pinkHeartPauseImage,
                chatTime,
                AppPreferences.getFreePinkHeartInterval(),
                pinkHeartSlotIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenName = "STORE";
    }

    public void updateReviewButton() {
        if (AppPreferences.isShowReviewRequest()) {
            reviewButton.setVisibility(View.VISIBLE);
            // An empty stored title keeps the text from the layout.
            if (AppPreferences.getReviewRequestTitle().length() > 0) {
                reviewTitle.setText(AppPreferences.getReviewRequestTitle());
            }

            if (AppPreferences.getReviewRequestSubtitle().length() > 0) {
                reviewSubtitle.setText(AppPreferences.getReviewRequestSubtitle());
            }
        }
        else {
            reviewButton.setVisibility(View.GONE);
        }
    }

    public void bindSearchCharging() {

        String searchTime = AppPreferences.getLastSearchTime();

        bindChargingState(searchProgress,
                searchInterval,
                searchRemainTime,
                searchCompleteImage,
                searchPauseImage,
                searchTime,
                AppPreferences.getFreeSearchInterval(),
                searchSlotIndex);
    }

    private void bindChargingState(CircularProgressBar progress,
                                   TextView interval,
                                   TextView remainTime,
                                   ImageView completeImage,
                                   ImageView pauseImage,
                                   String lastTime,
                                   int delayInMinutes,
                                   int slotIndex) {

        // Intervals under an hour are shown in minutes; otherwise whole hours by integer division,
        // so 90 shows as 1 and 150 as 2.
        if (delayInMinutes < 60) {
            interval.setText(String.format(getString(R.string.store_charging_interval_minute_format), delayInMinutes));
        }
        else {
            interval.setText(String.format(getString(R.string.store_charging_interval_hour_format), delayInMinutes/60));
        }

        // An empty last-use time skips the rest, so no timer starts and the progress, remaining
        // time and icons keep their previous state.
        if (lastTime.length() > 0) {

            // All indicators are hidden first so each branch below shows exactly one of them.
            remainTime.setVisibility(View.GONE);
            completeImage.setVisibility(View.GONE);
            pauseImage.setVisibility(View.GONE);
            progress.setOnClickListener(v -> doNothing(v));

            // Positive while the slot is still charging; zero or less means the interval since the
            // last use has passed.
            int remainingSeconds = TulipUtils.getRemainingSeconds(lastTime, delayInMinutes);

            // While the store is paused the ring stays at 0 whatever the elapsed time; the
            // countdown still runs, and when it is done a pause icon appears instead of the
            // complete icon and tapping the ring explains the pause.
            if (AppPreferences.isStorePaused()) {  // ストアが停止中

                progress.setProgress(0f);

                if (remainingSeconds > 0) {
                    updateChargeSlot(slotIndex, remainingSeconds);
                    remainTime.setVisibility(View.VISIBLE);
                }
                else {
                    pauseImage.setVisibility(View.VISIBLE);
                    progress.setOnClickListener(v -> showStorePausedAlert(v));
                }
            }
            else {
                // Not paused: the ring shows the elapsed share of the interval, and when no time
                // remains the complete icon replaces the countdown.
                progress.setProgress(TulipUtils.getElapsedPercent(lastTime, delayInMinutes));

                if (remainingSeconds > 0) {
                    updateChargeSlot(slotIndex, remainingSeconds);
                    remainTime.setVisibility(View.VISIBLE);
                }
                else {
                    completeImage.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Looks up the timer by slot index and starts it at the remaining seconds; onTick and onFinish
     * come back through this fragment as listener.
     */
    private void updateChargeSlot(int slotIndex, int remainingSeconds) {
        CountdownTimer slot = chargeSlots.get(slotIndex);
        slot.start(remainingSeconds);
    }

    /**
     * The count runs from 0 to 2, one for each free item still unused, and is 0 once the coupon
     * end date has passed.
     */
    public void updateCouponCount() {
        int count = 0;
        final String endDate = AppPreferences.getCouponEndDate();
        if (!TulipUtils.isExpired(endDate)) {
            if (AppPreferences.isFreeFeelingLucky()) {
                count++;
            }
            if (AppPreferences.isFreeSuperAccept()) {
                count++;
            }
        }

        couponCount.setText(String.valueOf(count));
        // Stored as well as displayed so the store badge count is available outside this screen.
        AppPreferences.setStoreNewCount(count);

        // The cast requires the host activity to be MainActivity.
        if (this.activity != null) {
            ((MainActivity) this.activity).updateStoreBadge(count);
        }
    }


}
