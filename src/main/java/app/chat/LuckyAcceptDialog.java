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

import com.alsarel.tulip.R;
import com.alsarel.tulip.Type.TulipAmpli;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import app.util.TulipUtils;

import org.json.JSONObject;

public class LuckyAcceptDialog extends TulipBaseFragment {
	
	
	/*--------------------------------------------------------------------------
	 * Makers
	 -------------------------------------------------------------------------*/
	public static LuckyAcceptDialog newInstance() {
		return new LuckyAcceptDialog();
	}
	
	public LuckyAcceptDialog() {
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
		View view = inflater.inflate(R.layout.fragment_lucky_accept_dialog, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Button cancelButton = (Button)view.findViewById(R.id.cancel_button);
		Button okButton = (Button)view.findViewById(R.id.ok_button);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TulipAmpli.track("chat: feeling lucky start canceled");
				dismissFragment();
			}
		});
		
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setFullscreen(true);
				app.getReporter().acceptLucky(new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
						setFullscreen(false);
						
						int status = TulipUtils.getJsonInt(json, "status");
						if (status == 0) {
							TulipUtils.showOkDialogWithTitle(
									activity, getString(R.string.lucky_accepting_succeeded_alert_title),
									getString(R.string.lucky_accepting_succeeded_alert_guide), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											TulipAmpli.track("chat: feeling lucky start confirmed");
											dismissFragment();
										}
									});
						} else if (status == 2) {
							TulipUtils.showOkDialogWithTitle(
									activity, getString(R.string.lucky_accepting_failed_alert_title),
									getString(R.string.lucky_accepting_failed_alert_guide), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											TulipAmpli.track("chat: feeling lucky start confirmed but failed");
											dismissFragment();
										}
									});
						} else {
							TulipUtils.showToast(activity, getString(R.string.need_refresh));
							dismissFragment();
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						setFullscreen(false);
						TulipUtils.showToast(activity, getString(R.string.network_error_retry));
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						setFullscreen(false);
						TulipUtils.showToast(activity, getString(R.string.network_error_retry));
					}
				});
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
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		TulipUtils.goToMainActivity(activity);
	}


}
