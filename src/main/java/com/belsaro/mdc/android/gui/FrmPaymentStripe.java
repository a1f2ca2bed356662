/*
 * Works in three asynchronous steps tied together by fields. onCreate reads the extras and asks
 * MdcStripe to create the customer; that callback fills mCards and the single-choice list. pay
 * takes the checked card, asks for a payment intent, and on success starts the card confirmation.
 * The outcome arrives in onActivityResultEvent, which turns the intent status into the form
 * result. The pay button stays disabled while no card is listed and while a request runs.
 * showFailure turns it back on when cards exist, so the user can try again.
 */
package com.belsaro.mdc.android.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belsaro.mdc.android.advancedfeatures.payment.stripe.MdcStripe;
import com.belsaro.mdc.android.advancedfeatures.payment.stripe.callback.StripeCreateCustomerCallback;
import com.belsaro.mdc.android.advancedfeatures.payment.stripe.callback.StripePaymentIntentCallback;
import com.belsaro.mdc.android.advancedfeatures.payment.stripe.model.PaymentCard;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentIntentResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pays the amount "FRM_IN_KEY_AMOUNT_CENT" (minor units) in "FRM_IN_KEY_CURRENCY" for the
 * transaction "FRM_IN_TRANSACTION_ID" with Stripe: the customer (name, surname, e-mail extras) is
 * created on the payments server, the user picks one of the customer's cards, a payment intent is
 * asked for and confirmed with that card. The form closes with RESULT_OK once Stripe reports the
 * payment done, with RESULT_CANCELED and "error" when Stripe reports it not done or on back; both
 * carry the transaction id back (FrmMdcApp hands them to the script's payment hook). A failure
 * before the confirmation is shown and the form stays open.
 */
public class FrmPaymentStripe extends FrmModel {

	/**
	 * Created once in onCreate. The customer, intent, confirmation and result steps all go through
	 * this one instance.
	 */
	private MdcStripe mMdcStripe;
	/**
	 * Same order as the list rows, so the checked position indexes it directly.
	 */
	private final List<PaymentCard> mCards = new ArrayList<>();
	private ListView mLvCards;
	private String mTransactionId = "";
	private long mAmountCent;
	private String mCurrency = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_payment_stripe);

		Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		mTransactionId = extras.getString("FRM_IN_TRANSACTION_ID", "");
		// A missing amount reads as 0. The label divides by 100 with two decimals in the root
		// locale, so 1999 shows as "19.99" with a dot on every device.
		mAmountCent = extras.getLong("FRM_IN_KEY_AMOUNT_CENT");
		mCurrency = extras.getString("FRM_IN_KEY_CURRENCY", "");
		((TextView) findViewById(R.id.lblPaymentAmount)).setText(getString(R.string.lblPaymentAmount,
				String.format(Locale.ROOT, "%.2f", mAmountCent / 100.0), mCurrency));
		mLvCards = findViewById(R.id.lvPaymentCards);
		mLvCards.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Stays disabled until the customer's cards arrive.
		findViewById(R.id.btnPaymentPay).setEnabled(false);
		findViewById(R.id.btnPaymentPay).setOnClickListener(v -> pay());

		mMdcStripe = new MdcStripe(this);
		mMdcStripe.createCustomer(extras.getString("FRM_IN_KEY_CUSTOMER_NAME", ""), extras.getString("FRM_IN_KEY_CUSTOMER_SURNAME", ""),
				extras.getString("FRM_IN_KEY_CUSTOMER_EMAIL", ""), new StripeCreateCustomerCallback() {
					@Override
					public void onSuccess(List<PaymentCard> paymentCards) {
						// Cleared first so that the list and mCards hold exactly the cards of this
						// reply.
						mCards.clear();
						mCards.addAll(paymentCards);
						List<String> rows = new ArrayList<>();
						for (PaymentCard card : mCards) {
							rows.add(card.getBrand() + " **** " + card.getLast4() + "  " + card.getExpMonth() + "/" + card.getExpYear());
						}
						mLvCards.setAdapter(new ArrayAdapter<>(FrmPaymentStripe.this, android.R.layout.simple_list_item_single_choice, rows));
						if (!rows.isEmpty()) {
							// The first card is preselected, so paying needs no tap on the list.
							// An empty reply leaves the button disabled.
							mLvCards.setItemChecked(0, true);
							findViewById(R.id.btnPaymentPay).setEnabled(true);
						}
					}

					@Override
					public void onFailure(String error) {
						showFailure(error);
					}
				});
	}

	private void pay() {
		int position = mLvCards.getCheckedItemPosition();
		// Guards against -1 (nothing checked) and a position beyond the loaded cards.
		if (position < 0 || position >= mCards.size()) return;
		// The card id is taken before the request, so changing the selection while waiting does
		// not change the card that is paid with.
		final String cardId = mCards.get(position).getId();
		// Disabled so that a second tap cannot ask for another intent while one is pending.
		findViewById(R.id.btnPaymentPay).setEnabled(false);
		mMdcStripe.getPaymentIntent(mAmountCent, mCurrency, mTransactionId, new StripePaymentIntentCallback() {
			@Override
			public void onSuccess() {
				mMdcStripe.pay(cardId);
			}

			@Override
			public void onFailure(String error) {
				showFailure(error);
			}
		});
	}

	@Override
	protected void onActivityResultEvent(int requestCode, int resultCode, Intent data) {
		mMdcStripe.onPaymentResult(requestCode, data, new ApiResultCallback<PaymentIntentResult>() {
			@Override
			public void onSuccess(PaymentIntentResult result) {
				// Only the status "succeeded", in any letter case, counts as paid. Any other
				// status name becomes the error text of a cancelled result.
				if ("succeeded".equalsIgnoreCase(result.getIntent().getStatus())) {
					close(Activity.RESULT_OK, null);
				} else {
					close(Activity.RESULT_CANCELED, result.getIntent().getStatus());
				}
			}

			@Override
			public void onError(Exception e) {
				// The exception message becomes the error text. The form closes either way once a
				// result arrives.
				close(Activity.RESULT_CANCELED, e.getMessage());
			}
		});
	}

	private void close(int resultCode, String error) {
		Intent out = new Intent();
		// The transaction id goes back under the same key it came in with. On success "error" is
		// null.
		out.putExtra("FRM_IN_TRANSACTION_ID", mTransactionId);
		out.putExtra("error", error);
		setFrmResult(resultCode, out);
		finish();
	}

	private void showFailure(String error) {
		// Turned back on only when a card exists. After a failed customer creation it stays off.
		findViewById(R.id.btnPaymentPay).setEnabled(!mCards.isEmpty());
		showDialog(getString(R.string.msgPaymentFailed, error), getString(R.string.ok));
	}

	@Override
	public void onBackPressed() {
		close(Activity.RESULT_CANCELED, "cancelled");
	}

	@Override
	protected void onToolbarHomeClick() {
		onBackPressed();
	}

	@Override
	protected boolean isAutoSyncForm() {
		return false;
	}
}
