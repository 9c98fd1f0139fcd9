/*
 * Stand-in for the Mosambee card-payment service's client (a billing service that no registry
 * serves). It takes no card and moves no money: every payment it is asked for answers "not paid".
 * Only a test's own call of setAnswer(true) makes it answer "paid".
 */
package mosambee;

import android.content.Context;

/**
 * pay ignores its arguments and returns the one static flag setAnswer last set, which all callers
 * and tests share.
 */
public final class MosambeeClient {
	private static boolean answerPaid = false;

	/** For tests only: what pay answers from now on. */
	public static void setAnswer(boolean paid) {
		answerPaid = paid;
	}

	/** Asks for a card payment of amount under reference; true when it was paid. */
	public static boolean pay(Context context, double amount, String reference) {
		return answerPaid;
	}
}
