package com.brinetec.key6b8903fa.paypal;

/**
 * A one-shot PayPal payment, as the paypalpayment action describes it, with the merchant's PayPal configuration.
 */
public class MMDPaypalPaymentInfo {
	public String description = "";
	public String itemname = "";
	public String itemid = "";
	public String price = "";
	public String currency = "";
	public String ipn = "";				// Instant payment notification URL (told to the merchant by PayPal).
	public String onsuccessscreen = "";	// Screen shown once paid.
	public boolean testmode = false;	// Pay to the test (sandbox) account.

	public String merchantName = "";
	public String appID = "";
	public String merchantAccount = "";
	public String merchantTestAccount = "";
}
