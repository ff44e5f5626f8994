// Stand-in for the PayPal payment library (billing service, outside code, not served by any registry): it contacts no
// one and answers every valid payment "cancelled" (unpaid). Only a test's own call to setAnswersPaid(true) makes it
// answer "paid".
package com.paypal;

import android.content.Intent;
import android.util.Log;

import java.math.BigDecimal;
import java.util.UUID;

public class PaypalService {
	// Extras of the answer.
	public static final String EXTRA_STATUS = "com.paypal.status";
	public static final String EXTRA_TRANSACTION_ID = "com.paypal.transactionid";
	public static final String EXTRA_ERROR = "com.paypal.error";
	// Values of EXTRA_STATUS.
	public static final String STATUS_PAID = "paid";
	public static final String STATUS_CANCELLED = "cancelled";
	public static final String STATUS_FAILED = "failed";

	private static boolean answersPaid = false;
	private static boolean initialized = false;
	private static boolean sandbox = false;

	/** For tests only: true makes the service answer the next payments paid; false (the default) cancelled. */
	public static void setAnswersPaid(boolean paid) {
		answersPaid = paid;
	}

	public static void init(String appId, boolean useSandbox) {
		initialized = true;
		sandbox = useSandbox;
		Log.v("PaypalService", "Initialized for app " + appId + (sandbox ? " (sandbox)" : " (live)"));
	}

	/** Asks for the payment of the amount to the recipient's account; the answer is an intent with EXTRA_STATUS. */
	public static Intent pay(String recipient, String merchantName, String amount, String currency, String itemName) {
		Intent answer = new Intent();
		String error = null;
		if (!initialized)
			error = "PayPal is not initialized";
		else if (recipient == null || recipient.equals(""))
			error = "No recipient account";
		else if (currency == null || currency.length() != 3)
			error = "Invalid currency " + currency;
		else {
			try {
				if (new BigDecimal(amount).signum() <= 0)
					error = "Invalid amount " + amount;
			} catch (Exception e) {
				error = "Invalid amount " + amount;
			}
		}

		if (error != null) {
			answer.putExtra(EXTRA_STATUS, STATUS_FAILED);
			answer.putExtra(EXTRA_ERROR, error);
		} else if (answersPaid) {
			answer.putExtra(EXTRA_STATUS, STATUS_PAID);
			answer.putExtra(EXTRA_TRANSACTION_ID, (sandbox ? "SANDBOX-" : "") + UUID.randomUUID().toString());
		} else {
			answer.putExtra(EXTRA_STATUS, STATUS_CANCELLED);
		}
		Log.v("PaypalService", "Payment of " + amount + " " + currency + " for " + itemName + " to " + merchantName + " <"
				+ recipient + ">: " + answer.getStringExtra(EXTRA_STATUS) + (error != null ? " (" + error + ")" : ""));
		return answer;
	}
}
