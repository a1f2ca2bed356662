/*
 * Sends JSON requests to a payment server to create a customer and a payment intent, and reports
 * each outcome through a callback instead of a return value. Both methods add an endpoint path to
 * the base URL given at construction, serialize a request model, and send it asynchronously
 * through the shared MdcHttpClient with the BEARER_AND_MDC header option. A successful response is
 * parsed into ModelCustomerData or a Stripe PaymentIntent. An unsuccessful one is parsed as
 * RespError and its message is passed on, or "ERR_GENERAL" if that parse yields null. Exceptions
 * thrown while building the request or while handling the response are logged and their message is
 * sent to onFailure.
 */
package com.belsaro.mdc.android.advancedfeatures.payment.stripe;

import androidx.annotation.NonNull;

import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.network.client.MdcHttpClient;
import com.belsaro.mdc.android.network.client.MdcHttpRequest;
import com.belsaro.mdc.android.network.client.MdcHttpRequestCallback;
import com.belsaro.mdc.android.network.client.MdcHttpResponse;
import com.belsaro.mdc.android.network.model.RespError;
import com.stripe.android.model.PaymentIntent;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

class SCStripeClient {

    /**
     * Endpoint paths that start with "/" are appended to this value as is, so a base URL ending in
     * a slash would produce a path such as "//v1/createCustomer".
     */
    private final String mServerPaymentBaseUrl;

    public SCStripeClient(String serverPaymentBaseUrl) {
        mServerPaymentBaseUrl = serverPaymentBaseUrl;
    }

    /**
     * Questo comando serve per creare un cliente sulla piattaforma Stripe
     * @param name Nome cliente
     * @param surname Cognome cliente
     * @param email Email cliente
     * @param scCreateCustomerCallback  Ritorno del risultato dell'operazione (vedi ModelCustomerData)
     *      - Se l'operazione è ok, onSuccess ritornera l'oggetto creato
     *      - Se l'operazione ha generato un errore, onFailure ritornera l'errore
     * @see ModelCustomerData
     */
    void createCustomer(final String name, final String surname, final String email, final SCCreateCustomerCallback scCreateCustomerCallback) {
        try {
            String strUrl = mServerPaymentBaseUrl + "/v1/createCustomer";
            ModelCustomerData req = new ModelCustomerData();
            req.setName(name);
            req.setSurname(surname);
            req.setEmail(email);

            final MdcHttpClient httpClient = MdcHttpClient.getInstance();
            Logger.d("createCustomer req: - " + req.toJson());

            final RequestBody body = RequestBody.create(req.toJson().getBytes());
            final Request httpRequest = new Request.Builder().url(strUrl).post(body).build();
            // The call returns at once and the result arrives later in one of the two callback
            // methods, so createCustomer gives no result to its caller directly.
            httpClient.asyncExecute(new MdcHttpRequest(mServerPaymentBaseUrl, httpRequest, MdcHttpRequest.RequestHeader.BEARER_AND_MDC), new MdcHttpRequestCallback() {

                @Override
                public void onResponse(@NonNull MdcHttpResponse mdcHttpResponse) {
                    try {
                        String body = mdcHttpResponse.getBodyAsString();
                        if (mdcHttpResponse.isSuccessful()) {
                            // A null parse result is passed to onSuccess unchanged; MdcStripe
                            // reports that case as ERR_CREATE_CUSTOMER_NULL.
                            ModelCustomerData resp = ModelCustomerData.fromJson(body, ModelCustomerData.class);
                            Logger.d("createCustomer resp: - " + body);
                            scCreateCustomerCallback.onSuccess(resp);
                        } else {
                            RespError respError = RespError.fromJson(body, RespError.class);

                            if (respError != null) {
                                scCreateCustomerCallback.onFailure(respError.getMessage());
                            } else {
                                scCreateCustomerCallback.onFailure("ERR_GENERAL");
                            }
                        }
                    } catch (Exception e) {
                        Logger.e(e);
                        scCreateCustomerCallback.onFailure(e.getMessage());
                    }
                }

                @Override
                public void onFailure(@NonNull IOException e) {
                    // Transport failures such as a lost connection or a timeout arrive here
                    // instead of in onResponse, and only the exception message is passed on.
                    scCreateCustomerCallback.onFailure(e.getMessage());
                }
            });
        } catch (Exception e) {
            // This catches errors raised before the request is sent; for example, OkHttp's
            // Request.Builder.url throws IllegalArgumentException when the base URL cannot be
            // parsed.
            Logger.e(e);
            scCreateCustomerCallback.onFailure(e.getMessage());
        }
    }

    /**
     * Questo comando serve per creare un PaymentIntent sulla piattaforma Stripe per il cliente indicato
     * @param customer customer
     * @param amount importo in centesimi (es. 100 cent = 1 euro )
     * @param currency (es. "EUR" o "USD")
     * @param transactionId id transazione
     * @param scPaymentIntentCallback
     * - Se l'operazione è ok, onSuccess ritornera il PaymentIntent creato
     * - Se l'operazione ha generato un errore, onFailure ritornera l'errore (vedi String)
     * @see PaymentIntent
     */
    void getPaymentIntent(ModelCustomerData customer, long amount, String currency, final String transactionId, final SCPaymentIntentCallback scPaymentIntentCallback) {
        try {
            String strUrl = mServerPaymentBaseUrl + "/v1/createPaymentIntent";
            ModelPaymentIntentRequest req = new ModelPaymentIntentRequest();
            req.setTransactionId(transactionId);
            // The customer must not be null, because a null customer makes getId throw a
            // NullPointerException that the outer catch reports through onFailure. MdcStripe
            // passes its stored customer, which stays null until createCustomer has succeeded, so
            // createCustomer must complete first.
            req.setCustomerId(customer.getId());
            // The amount is in the smallest currency unit, so 12.50 EUR is sent as 1250.
            req.setAmount(amount);
            req.setCurrency(currency);

            final MdcHttpClient httpClient = MdcHttpClient.getInstance();

            Logger.d("request: " + req.toJson());
            final RequestBody body = RequestBody.create(req.toJson().getBytes());
            final Request httpRequest = new Request.Builder().url(strUrl).post(body).build();
            httpClient.asyncExecute(new MdcHttpRequest(mServerPaymentBaseUrl, httpRequest, MdcHttpRequest.RequestHeader.BEARER_AND_MDC), new MdcHttpRequestCallback() {

                @Override
                public void onResponse(@NonNull MdcHttpResponse mdcHttpResponse) {
                    try {
                        String body = mdcHttpResponse.getBodyAsString();
                        if (mdcHttpResponse.isSuccessful()) {
                            // The body is parsed with the Stripe SDK's own PaymentIntent parser. A
                            // body that is not a JSON object makes the JSONObject constructor
                            // throw, and the catch below turns that into onFailure.
                            PaymentIntent resp = PaymentIntent.Companion.fromJson(new JSONObject(body));
                            scPaymentIntentCallback.onSuccess(resp);
                        } else {
                            RespError respError = RespError.fromJson(body, RespError.class);
                            if (respError != null) {
                                scPaymentIntentCallback.onFailure(respError.getMessage());
                            } else {
                                scPaymentIntentCallback.onFailure("ERR_GENERAL");
                            }
                        }
                    } catch (Exception e) {
                        Logger.e(e);
                        scPaymentIntentCallback.onFailure(e.getMessage());
                    }
                }

                @Override
                public void onFailure(@NonNull IOException e) {
                    scPaymentIntentCallback.onFailure(e.getMessage());
                }
            });
        } catch (Exception e) {
            Logger.e(e);
            scPaymentIntentCallback.onFailure(e.getMessage());
        }
    }
}
