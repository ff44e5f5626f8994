/*
 * Runs a one-shot PayPal payment and reports its outcome. initiatePayment initializes
 * PaypalService once per GlobalState, records the payment in currentPayment, gets PayPal's result
 * Intent and hands it to the state machine under MMD_PAYPAL_PAYMENT_REQUEST. handlePaymentResult
 * then takes and clears currentPayment and shows the success screen, a success dialog or an error
 * dialog. The two calls share currentPayment, so a result is matched with the payment most
 * recently started.
 */
package com.brinetec.key6b8903fa.paypal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.StateMachine;
import com.brinetec.key6b8903fa.model.Utils;
import com.paypal.PaypalService;

/**
 * PayPal payment of the paypalpayment action: asks PayPal for the payment, and gives its answer to the state machine
 * as the result of MMD_PAYPAL_PAYMENT_REQUEST. Once paid, the payment's success screen opens.
 */
public class MMDPaypalPayment {
	private static MMDPaypalPaymentInfo currentPayment = null;

	public static void initiatePayment(Activity activity, MMDPaypalPaymentInfo paymentInfo) {
		GlobalState gs = Utils.getApplication(activity);
		// Only the first payment initializes PayPal, so its appID and testmode stay in effect for
		// later payments too.
		if (!gs.getPaypalInitialized()) {
			PaypalService.init(paymentInfo.appID, paymentInfo.testmode);
			gs.setPaypalInitialized(true);
		}

		currentPayment = paymentInfo;
		String recipient = paymentInfo.testmode ? paymentInfo.merchantTestAccount : paymentInfo.merchantAccount;
		Log.v(Utils.LOG_ID, "PayPal payment: " + paymentInfo.itemname + " (" + paymentInfo.itemid + ") "
				+ paymentInfo.price + " " + paymentInfo.currency + (paymentInfo.testmode ? ", test mode" : ""));
		Intent data = PaypalService.pay(recipient, paymentInfo.merchantName, paymentInfo.price, paymentInfo.currency,
				paymentInfo.itemname);

		// PayPal's status becomes an activity result code: paid is RESULT_OK and cancelled is
		// RESULT_CANCELED. Any other status, a missing one included, is RESULT_FIRST_USER, which
		// handlePaymentResult treats as a failure.
		int resultCode;
		String status = data.getStringExtra(PaypalService.EXTRA_STATUS);
		if (PaypalService.STATUS_PAID.equals(status))
			resultCode = Activity.RESULT_OK;
		else if (PaypalService.STATUS_CANCELLED.equals(status))
			resultCode = Activity.RESULT_CANCELED;
		else
			resultCode = Activity.RESULT_FIRST_USER;
		gs.getStateMachine().handleActionResult(activity, StateMachine.MMD_PAYPAL_PAYMENT_REQUEST, resultCode, data);
	}

	public static void handlePaymentResult(Activity activity, int resultCode, Intent data) {
		MMDPaypalPaymentInfo paymentInfo = currentPayment;
		currentPayment = null;

		if (resultCode == Activity.RESULT_OK) {
			Log.v(Utils.LOG_ID, "PayPal payment done, transaction " + data.getStringExtra(PaypalService.EXTRA_TRANSACTION_ID));
			// Without a recorded payment or a success screen, the success dialog is shown instead.
			if (paymentInfo != null && paymentInfo.onsuccessscreen != null && !paymentInfo.onsuccessscreen.equals("")) {
				GlobalState gs = Utils.getApplication(activity);
				gs.getStateMachine().browseShowScreen(activity, paymentInfo.onsuccessscreen, null);
			} else {
				AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
				alertDialog.setTitle(R.string.paypalpaymentsuccess);
				alertDialog.setMessage(activity.getString(R.string.paypalpaymentsuccessinfo));
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				alertDialog.show();
			}
		} else {
			// A cancel and a failure show the same error dialog and differ only in what is logged.
			if (resultCode == Activity.RESULT_CANCELED)
				Log.v(Utils.LOG_ID, "PayPal payment cancelled");
			else
				Log.e(Utils.LOG_ID, "PayPal payment failed: " + data.getStringExtra(PaypalService.EXTRA_ERROR));
			AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
			alertDialog.setMessage(activity.getString(R.string.paypalpaymenterror));
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alertDialog.show();
		}
	}
}
