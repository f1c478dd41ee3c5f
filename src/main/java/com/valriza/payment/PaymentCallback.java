/*
 * Three outcome methods for one payment; which method is called carries the outcome, and each
 * receives a PaymentResult.
 */
package com.valriza.payment;

/**
 * The game's payment callback: exactly one method is called per payment, with the result's code
 * (0 success, 1 failed, 2 canceled), reason, error code and the item's fields.
 */
public interface PaymentCallback {
	void paySuccess(PaymentResult result);

	void payFailed(PaymentResult result);

	void payCanceled(PaymentResult result);
}
