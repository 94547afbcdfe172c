/*
 * Builds the SDK's error value from either a kind string or an ErrorType, storing type, code and
 * message in fields inherited from LCDError.
 */
package com.obtarel.west.lcd.sdk.internal.account;

import com.obtarel.west.lcd.sdk.LCDError;

public final class SdkError extends LCDError {

	public SdkError(String type, int code, String message) {
		// Only "cancel" and "network" map to specific types; any other string, null included,
		// becomes LCD_ERROR.
		if("cancel".equals(type)) {
			this.errorType = ErrorType.USER_CANCEL;
		} else if("network".equals(type)) {
			this.errorType = ErrorType.NETWORK_ERROR;
		} else {
			this.errorType = ErrorType.LCD_ERROR;
		}
		this.errorCode = code;
		this.errorMessage = message;
	}

	public SdkError(ErrorType type, int code, String message) {
		this.errorType = type;
		this.errorCode = code;
		this.errorMessage = message;
	}
}
