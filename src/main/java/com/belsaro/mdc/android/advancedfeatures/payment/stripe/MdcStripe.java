package com.belsaro.mdc.android.advancedfeatures.payment.stripe;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsaro.mdc.android.advancedfeatures.payment.stripe.callback.StripeCreateCustomerCallback;
import com.belsaro.mdc.android.advancedfeatures.payment.stripe.callback.StripePaymentIntentCallback;
import com.belsaro.mdc.android.advancedfeatures.payment.stripe.model.PaymentCard;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.belsaro.mdc.android.os.MHandler;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.PaymentMethodCreateParams;

import java.util.ArrayList;
import java.util.List;

public class MdcStripe {

    public static final String ERR_CREATE_CUSTOMER_NULL = "ERR_CREATE_CUSTOMER_NULL";
    public static final String ERR_GET_PAYMENT_INTENT_NULL = "ERR_GET_PAYMENT_INTENT_NULL";

    private FrmModel mFrmModel = null;
    private MHandler mWorkerCallbackHandler;
    private String mPublishableKey = "";
    private Stripe mStripe;
    private SCStripeClient mStripeClient;
    private ModelCustomerData mCustomerData = null;
    private PaymentIntent mPaymentIntent = null;
    private String mPaymentIntentClientSecret = "";

    /**
     * Costruttore. Vedi parametri
     * @param frmModel serve per referenziare il frmModel da cui viene eseguita la classe
     */
    public MdcStripe(FrmModel frmModel) {
        mFrmModel = frmModel;
        // Both the server URL and the publishable key come from AppConfig when the object is
        // built; later config changes are not seen.
        mStripeClient = new SCStripeClient(AppConfig.getInstance().getStringValue("goal_paymentsurl"));
        mWorkerCallbackHandler = new MHandler();
        mPublishableKey = AppConfig.getInstance().getStringValue("goal_paymentsstripepublickey");
    }

    /**
     * Effettua il create customer verso la piattaforma stripe
     * @param name nome del pagatore
     * @param surname cognome del pagatore
     * @param email email del pagatore
     * @param callback risultato dell'operazione
     */
    public void createCustomer(String name, String surname, String email, StripeCreateCustomerCallback callback) {
        mStripeClient.createCustomer(name, surname, email, new SCCreateCustomerCallback() {
            @Override
            public void onSuccess(@Nullable ModelCustomerData customerData) {
                // A successful call with a null body is reported to the caller as
                // ERR_CREATE_CUSTOMER_NULL.
                if (customerData != null) {
                    mCustomerData = customerData;
                    List<ModelCustomerCard> customerCards = mCustomerData.getCards();
                    List<PaymentCard> paymentCardList = new ArrayList<>();
                    // A customer with no card list still succeeds, with an empty list.
                    if (customerCards != null) {
                        for (ModelCustomerCard modelCustomerCard : customerCards) {
                            PaymentCard paymentCard = new PaymentCard(modelCustomerCard.getId(), modelCustomerCard.getBrand(), modelCustomerCard.getCountry(), modelCustomerCard.getExpMonth(), modelCustomerCard.getExpYear(), modelCustomerCard.getLast4());
                            paymentCardList.add(paymentCard);
                        }
                    }
                    // Every outcome is posted through mWorkerCallbackHandler, so the caller's
                    // callback runs on that handler's thread and not on the network thread.
                    mWorkerCallbackHandler.post(() -> callback.onSuccess(paymentCardList));
                } else {
                    mWorkerCallbackHandler.post(() -> callback.onFailure(ERR_CREATE_CUSTOMER_NULL));
                }
            }

            @Override
            public void onFailure(@NonNull String error) {
                mWorkerCallbackHandler.post(() -> callback.onFailure(error));
            }
        });
    }


    /**
     * Effettua un getPaymentIntent
     * @param amount importo da pagare
     * @param currency valuta del pagamento ("EUR" o "USD")
     * @param transactionId id transazione
     * @param callback callback con esito dell'operazione
     */
    public void getPaymentIntent(long amount, String currency, String transactionId, StripePaymentIntentCallback callback) {
        // createCustomer must have succeeded first: mCustomerData is read here, and the client
        // dereferences it for the customer id.
        mStripeClient.getPaymentIntent(mCustomerData, amount, currency, transactionId, new SCPaymentIntentCallback() {
            @Override
            public void onSuccess(@Nullable PaymentIntent paymentIntent) {
                if (paymentIntent != null) {
                    mPaymentIntent = paymentIntent;
                    // The client secret is kept for both pay overloads, which confirm against this
                    // intent.
                    mPaymentIntentClientSecret = paymentIntent.getClientSecret();

                    // mStripe exists only after a payment intent has arrived, so pay and
                    // onPaymentResult must come after a successful getPaymentIntent.
                    mStripe = new Stripe(mFrmModel.getApplicationContext(), mPublishableKey);
                    mWorkerCallbackHandler.post(() -> callback.onSuccess());
                } else {
                    mWorkerCallbackHandler.post(() -> callback.onFailure(ERR_GET_PAYMENT_INTENT_NULL));
                }
            }

            @Override
            public void onFailure(@NonNull String error) {
                mWorkerCallbackHandler.post(() -> callback.onFailure(error));
            }
        });

    }

    /**
     * Questa callback deve essere chiamata nella activity che riceve il risultato del pagamento.
     * Qui vengono ritornati tutti i dati della transazione eseguita dal pagamento di Stripe
     * @param requestCode requestCode ricevuto dalla activity
     * @param data dati ritornati dalla Activity di pagamento di Stripe
     * @param callback in questa callback ci sono i dati relativi alla transazione
     */
    public void onPaymentResult(int requestCode, Intent data, @NonNull ApiResultCallback<PaymentIntentResult> callback) {
        // Throws if no payment intent has been obtained yet, because mStripe is still null.
        mStripe.onPaymentResult(requestCode, data, callback);
    }

    /**
     * Esegue il pagamento usando l'Activity di pagamento di Stripe
     * @param paramsWithoutCard parametri da PaymentMethodCreateParams
     * @see PaymentMethodCreateParams
     */
    public void pay(PaymentMethodCreateParams paramsWithoutCard) {
        ConfirmPaymentIntentParams confirmParamsWithoutCard = ConfirmPaymentIntentParams
                .createWithPaymentMethodCreateParams(paramsWithoutCard, mPaymentIntentClientSecret, "", true);
        mStripe.confirmPayment(mFrmModel, confirmParamsWithoutCard);
    }

    /**
     * Esegue il pagamento con un metodo di pagamento già esistente (es. una carta del cliente)
     * @param tokenId id del metodo di pagamento
     */
    public void pay(String tokenId) {
        // Relies on the client secret from the last getPaymentIntent; if none has arrived, the
        // empty default secret is sent.
        ConfirmPaymentIntentParams confirmParamsWithoutCard = ConfirmPaymentIntentParams.createWithPaymentMethodId(tokenId,mPaymentIntentClientSecret);
        mStripe.confirmPayment(mFrmModel, confirmParamsWithoutCard);
    }
}
