/*
 * Callback with the three outcomes of a monthly payment; each passes a message, and the base
 * plugin only ever calls payFail.
 */
package com.valriza;

/**
 * The outcome of a monthly payment (CocosPlugin.doMonthlyPayment).
 */
public interface ValriZaMonthCallback {
	void paySuccess(String msg);

	void payFail(String msg);

	void payCancel(String msg);
}
