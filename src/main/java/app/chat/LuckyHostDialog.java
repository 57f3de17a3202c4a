package app.chat;

import android.content.DialogInterface;
import android.graphics.Color;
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
import android.widget.TextView;

import com.alsarel.tulip.R;
import com.alsarel.tulip.TULIP;
import com.alsarel.tulip.Type.TulipAmpli;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import app.util.AppPreferences;
import app.util.TulipUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class LuckyHostDialog extends TulipBaseFragment {

	
	/*--------------------------------------------------------------------------
	 * Member Variables
	 -------------------------------------------------------------------------*/
	int price = 0;

	
	/*--------------------------------------------------------------------------
	 * Makers
	 -------------------------------------------------------------------------*/
	public static LuckyHostDialog newInstance() {
		return new LuckyHostDialog();
	}
	
	public LuckyHostDialog() {
	}
	
	
	
	/*--------------------------------------------------------------------------
	 * Fragments Lifecycle
	 -------------------------------------------------------------------------*/ 
	@Override    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_lucky_host_dialog, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Button cancelButton = (Button)view.findViewById(R.id.cancel_button);
		Button okButton = (Button)view.findViewById(R.id.ok_button);
		price = AppPreferences.getFeelingLuckyPrice();
		
		if (shouldPayForHosting()) {
			okButton.setText(getString(R.string.lucky_host_dialog_ok_free_button));
		} else {
			okButton.setText(String.format(getString(R.string.lucky_host_dialog_ok_button_format), price));
		}
		
		TextView guideText = (TextView)view.findViewById(R.id.lucky_host_dialog_guide_text);
		guideText.setText(
				String.format(getString(R.string.lucky_host_dialog_guide_format), AppPreferences.getFeelingLuckyProfileOpenLimit())
		);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TulipAmpli.track("search: feeling lucky canceled");
				dismissFragment();
			}
		});
		
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (shouldPayForHosting()) {
					TulipUtils.showConfirmDialog(activity, getString(R.string.lucky_host_dialog_use_coupon_confirm_message), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							hostLuckyRoom();
						}
					});
				}
				else {
					hostLuckyRoom();
				}
			}
		});
		getDialog().setCanceledOnTouchOutside(false);
	}
	
	@Override
	public void onResume() {
		Window window = getDialog().getWindow();
		Point size = new Point();
		Display display = window.getWindowManager().getDefaultDisplay();
		display.getSize(size);
		window.setLayout((int) (size.x * 0.8), WindowManager.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		super.onResume();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	
	/*--------------------------------------------------------------------------
	 * Private Methods
	 -------------------------------------------------------------------------*/
	private void trackResult(final boolean isSuccessful){
		TulipAmpli.track("search: feeling lucky selected", new HashMap<String, Object>() {{
			put("price", price);
			put("is successful", isSuccessful);
		}});
	}
	
	private void hostLuckyRoom(){
		setFullscreen(true);
		TULIP.getReporter().hostLucky(new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				setFullscreen(false);
				dismissFragment();
				
				int status = TulipUtils.getJsonInt(json, "status");
				switch (status) {
					case 0:
						trackResult(true);
						AppPreferences.setFreePFeelingLucky(false);
						TulipUtils.showOkDialogWithTitle(
								activity, getString(R.string.lucky_hosting_succeeded_alert_title),
								getString(R.string.lucky_hosting_succeeded_alert_guide), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										TulipUtils.goToMainActivity(activity);
									}
								});
						break;
					case 1:
						trackResult(false);
						TulipUtils.showOkDialogWithTitle(
								activity, getString(R.string.lucky_already_hosted_alert_title),
								getString(R.string.lucky_already_hosted_alert_guide), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										TulipAmpli.track("search: feeling lucky tried already hosted");
									}
								});
						break;
					case 2:
						trackResult(false);
						TulipUtils.showOkDialogWithTitle(
								activity, getString(R.string.lucky_already_invited_alert_title),
								getString(R.string.lucky_already_invited_alert_guide), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										TulipAmpli.track("search: feeling lucky tried already invited");
										TulipUtils.goToMainActivity(activity);
									}
								});
						break;
					case 3:
						trackResult(false);
						TulipUtils.showOkDialogWithTitle(
								activity, getString(R.string.lucky_already_open_alert_title),
								getString(R.string.lucky_already_open_alert_guide), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										TulipAmpli.track("search: feeling lucky tried already open");
										TulipUtils.goToMainActivity(activity);
									}
								});
						break;
					case 4:
						trackResult(false);
						TulipUtils.showAlertDialog(activity, getString(R.string.not_enough_tulip_retry));
						break;
					case 5:
						trackResult(false);
						TulipUtils.showOkDialogWithTitle(
								activity, getString(R.string.lucky_no_result_alert_title),
								getString(R.string.lucky_no_result_alert_guide), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										TulipAmpli.track("search: feeling lucky tried no result");
									}
								});
						break;
					default:
						trackResult(false);
						TulipUtils.showToast(activity, getString(R.string.need_refresh));
						break;
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				trackResult(false);
				setFullscreen(false);
				TulipUtils.showToast(activity, getString(R.string.network_error_retry));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				trackResult(false);
				setFullscreen(false);
				TulipUtils.showToast(activity, getString(R.string.network_error_retry));
			}
		});
	}

	private boolean shouldPayForHosting(){
		if (!TulipUtils.isExpired(AppPreferences.getCouponEndDate())) {
			if (AppPreferences.isFreeFeelingLucky()) {
				return true;
			}
		}
		return false;
	}

}
