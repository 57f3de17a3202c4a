package app.chat;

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
import android.widget.TextView;

import com.alsarel.tulip.R;
import com.alsarel.tulip.Type.TulipAmpli;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import app.util.AppPreferences;
import app.util.TulipUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class ChatCancelDialog extends TulipBaseFragment {
	
	
	
	
	/*--------------------------------------------------------------------------
	 * Member Variables
	 -------------------------------------------------------------------------*/
	// Data received from caller
	int roomId;
	boolean isRequester;
	

	/*--------------------------------------------------------------------------
	 * Makers
	 -------------------------------------------------------------------------*/
	public static ChatCancelDialog newInstance(int _roomId, boolean _isRequester) {
		return new ChatCancelDialog(_roomId, _isRequester);
	}
	
	public ChatCancelDialog() {
	}

	public ChatCancelDialog(int _roomId, boolean _isRequester) {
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
		View view = inflater.inflate(R.layout.fragment_chat_decision_cancel_dialog, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Button cancelButton = (Button)view.findViewById(R.id.cancel_button);
		Button okButton = (Button)view.findViewById(R.id.ok_button);
		TextView titleView = (TextView)view.findViewById(R.id.popup_title);
		TextView guideView = (TextView)view.findViewById(R.id.popup_guide);
		
		if (AppPreferences.isSuperAcceptStart()) {
			guideView.setText(getString(R.string.chat_decision_cancel_dialog_guide));
		} else {
			guideView.setText(getString(R.string.chat_decision_cancel_dialog_guide_not_released));
		}
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TulipAmpli.track("chat: chat decline canceled", new HashMap<String, Object>() {{
					put("user type", isRequester ? "request" : "response");
				}});
				dismissFragment();
			}
		});
		
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TulipAmpli.track("chat: chat decline selected", new HashMap<String, Object>() {{
					put("user type", isRequester ? "request" : "response");
				}});
				setFullscreen(true);
				app.getReporter().cancelRoom(String.valueOf(roomId), new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
						closeActivity();
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						setFullscreen(false);
						TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
						Log.d("chat.dialog", "cancelRoom() failed: throwable");
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						setFullscreen(false);
						TulipUtils.showToast(activity, activity.getString(R.string.network_error_retry));
						Log.d("chat.dialog", "cancelRoom() failed: responseString");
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

}
