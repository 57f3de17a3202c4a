package app.chat;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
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

import java.util.HashMap;

import org.json.JSONObject;

public class ChatAcceptDialog extends TulipBaseFragment {
	
	
	
	
	/*--------------------------------------------------------------------------
	 * Member Variables
	 -------------------------------------------------------------------------*/
	// Data received from caller
	int roomId;
	boolean isRequester;
	

	/*--------------------------------------------------------------------------
	 * Makers
	 -------------------------------------------------------------------------*/
	public static ChatAcceptDialog newInstance(int _roomId, boolean _isRequester) {
		return new ChatAcceptDialog(_roomId, _isRequester);
	}
	
	public ChatAcceptDialog() {
	}

	public ChatAcceptDialog(int _roomId, boolean _isRequester) {
		Bundle args = new Bundle();
		args.putInt("roomId", _roomId);
		args.putBoolean("isRequester", _isRequester);
		setArguments(args);
	}
	
	
	
	
	
	
		
	
	
	/*--------------------------------------------------------------------------
	 * Fragments Lifecycle
	 -------------------------------------------------------------------------*/ 
	@Override    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		roomId = getArguments().getInt("roomId");
		isRequester = getArguments().getBoolean("isRequester");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chat_decision_accept_dialog, container, false);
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
				TulipAmpli.track("chat: chat start canceled", new HashMap<String, Object>() {{
					put("user type", isRequester ? "request" : "response");
				}});
				dismissFragment();
			}
		});
		
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TulipAmpli.track("chat: chat start selected", new HashMap<String, Object>() {{
					put("user type", isRequester ? "request" : "response");
				}});
				setFullscreen(true);
				app.getReporter().putRoomRequest(String.valueOf(roomId), new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
						int status = TulipUtils.getJsonInt(json, "status");
						boolean isOpened = TulipUtils.getJsonBoolean(json, "is_opened");
						showDecisionResult(status,isOpened);
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						setFullscreen(false);
						TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
						Log.d("chat.dialog", "acceptRoom() failed: throwable");
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						setFullscreen(false);
						TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
						Log.d("chat.dialog", "acceptRoom() failed: responseString");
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
	
	
	
	/*--------------------------------------------------------------------------
	 * Private Methods
	 -------------------------------------------------------------------------*/
	private void showDecisionResult(int status, boolean is_opened) {
		switch (status) {
			case 0:
				if (!is_opened) {
					TulipUtils.showOkDialogWithTitle(
							activity, activity.getString(R.string.chat_decision_accepted_dialog_title),
							activity.getString(R.string.chat_decision_accepted_dialog_guide), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									activity.finish();
								}
							});
				} else {
					TulipAmpli.track("chat: chat start confirmed", new HashMap<String, Object>() {{
						put("user type", isRequester ? "request" : "response");
						put("chat type", 1);
					}});
					
					TulipUtils.showOkDialogWithTitle(
							activity, activity.getString(R.string.chat_decision_accepted_both_dialog_title),
							activity.getString(R.string.chat_decision_accepted_both_dialog_guide), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									activity.finish();
								}
							});
				}
				break;
			case 1:
				TulipUtils.showToast(activity, activity.getString(R.string.already_started));
				break;
			case 3:
				TulipUtils.showToast(activity, activity.getString(R.string.timeout_need_refresh));
				break;
			default:
				TulipUtils.showToast(activity, activity.getString(R.string.chat_need_refresh));
				break;
		}
		dismissFragment();
		setFullscreen(false);
	}
	

}
