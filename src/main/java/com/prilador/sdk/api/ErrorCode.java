package com.prilador.sdk.api;

/**
 * Why a load was refused or failed; getCode() is the text the listener receives.
 */
public enum ErrorCode {
	APP_FREQUENCY_LIMIT("Request Too Frequent"),
	REQUEST_STATE_LIMIT("Request In Progress"),
	NOT_SEND_REQUEST_ONEHOUS_LIMIT("Request Paused After No Ads"),
	PARAMETER_ERR_LIMIT("Parameter Error"),
	PKG_RULE_LIMIT("Package Rule Not Met"),
	FOUND_AD_ERR("Ad Answer Error"),
	AD_NOT_FOUND("No Ad Found");

	private final String code;

	ErrorCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
