/*
 * Event names that the web page sends in custom-scheme URLs, plus the preference key that records
 * that the visit ID was already passed to Kochava.
 */
package com.talnonor.store;

public class Constants {

	public static final String HANDLE_PAGE_LOADED = "handlePageLoaded";
	public static final String HANDLE_SIGNUP_EVENT = "handleSignupEvent";
	public static final String HANDLE_LOGIN_EVENT = "handleLoginEvent";
	public static final String HANDLE_SALE_EVENT = "handleSaleEvent";
	
	public static final String PASSED_VISIT_ID_TO_KOCHAVA = "passedVisitIDToKochava";
	
	
}
