// Stand-in for the Stripe Android SDK's com.stripe.android.ApiResultCallback (payments: a
// plain stand-in): the result callback of Stripe.onPaymentResult.
package com.stripe.android;

public interface ApiResultCallback<ResultType> {

    void onSuccess(ResultType result);

    void onError(Exception e);
}
