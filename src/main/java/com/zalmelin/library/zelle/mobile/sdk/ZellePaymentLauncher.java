/*
 * Starts the SDK's web activity from a host app. Both entry points store the host callback in a
 * static field, copy the launch parameters into intent extras under the keys the activity reads,
 * and start the activity in a new task. They differ only in the IS_JWT_TOKEN flag. The activity
 * reads the callback through getCallBackInterface in its onCreate, so the callback must be set
 * before the activity starts.
 */
package com.zalmelin.library.zelle.mobile.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalmelin.library.zelle.mobile.sdk.activity.ZelleMobileLiteSDKActivity;
import com.zalmelin.library.zelle.mobile.sdk.callback.CallBackInterface;
import com.zalmelin.library.zelle.mobile.sdk.util.Log;

public class ZellePaymentLauncher {
	
	/**
	 * One callback per process; each launch overwrites the previous one.
	 */
	private static CallBackInterface callBackInterface;

	
	public static CallBackInterface getCallBackInterface() {
		return callBackInterface;
	}

	
	/**
	 * IS_JWT_TOKEN false makes the activity post to the environment URL ending in /jwe. Exceptions
	 * are only logged, and the callback is not told.
	 */
	public static void initZelleSDK(Context context, String fiId, String token, int screenType, CallBackInterface callBack, String pid, String hostOrientation, String environmentType) {
		try {
			ZellePaymentLauncher.setCallBackInterface(callBack);
			Intent zelleSDKActivityIntent = new Intent(context, ZelleMobileLiteSDKActivity.class);
			Bundle extras = new Bundle();
			extras.putString("APP_ENVIRONMENT_TYPE", environmentType); //DEV, QA, PI or PROD
			extras.putString("APP_TYPE", "SSO_FLOW");
			extras.putString("token=", token);
			extras.putBoolean("IS_JWT_TOKEN", false); //DONT CHANGE
			extras.putString("fiId=", fiId);
			extras.putString("pid=", pid);
			extras.putInt("SCREEN_TYPE_VALUE", screenType);
			extras.putString("SCREEN_ORIENTATION", hostOrientation);
			zelleSDKActivityIntent.putExtras(extras);
			// Required to start an activity from a context that is not an Activity, such as the
			// application context.
			zelleSDKActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(zelleSDKActivityIntent);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(e.getMessage());
		}
	}

	
	/**
	 * Same as initZelleSDK, except that IS_JWT_TOKEN true selects the URL ending in /jwt.
	 */
	public static void initZelleSDKJWT(Context context, String fiId, String token, int screenType, CallBackInterface callBack, String pid, String hostOrientation, String environmentType) {
		try {
			ZellePaymentLauncher.setCallBackInterface(callBack);
			Intent zelleSDKActivityIntent = new Intent(context, ZelleMobileLiteSDKActivity.class);
			Bundle extras = new Bundle();
			extras.putString("APP_ENVIRONMENT_TYPE", environmentType); //DEV, QA, PI or PROD
			extras.putString("APP_TYPE", "SSO_FLOW");
			extras.putString("token=", token);
			extras.putBoolean("IS_JWT_TOKEN", true); //DONT CHANGE
			extras.putString("fiId=", fiId);
			extras.putString("pid=", pid);
			extras.putInt("SCREEN_TYPE_VALUE", screenType);
			extras.putString("SCREEN_ORIENTATION", hostOrientation);
			zelleSDKActivityIntent.putExtras(extras);
			zelleSDKActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(zelleSDKActivityIntent);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(e.getMessage());
		}
	}


	public static void setCallBackInterface(CallBackInterface callBackInterface) {
		ZellePaymentLauncher.callBackInterface = callBackInterface;
	}



}
