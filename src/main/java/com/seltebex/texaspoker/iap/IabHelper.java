/*
 * Drives Google Play's in-app billing service (API version 3) through its binder interface.
 * startSetup binds to the Play Store service and marks setup done only when in-app billing is
 * supported. A purchase starts from an Activity and ends when that Activity passes its result to
 * handleActivityResult; inventory queries and consumption run on a new thread and report on the
 * main looper. Purchase, query and consume share one busy flag, so only one can run at a time, and
 * disposeWhenFinished defers unbinding until that flag clears. A purchase returned by Play is kept
 * only if its signature checks out against the constructor's public key.
 */
package com.seltebex.texaspoker.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.seltebex.texaspoker.CommonTools;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play 内购服务（版本 3）的封装。异步操作在后台线程执行，结束后在主线程回调监听者；
 * 同一时间只能有一个异步操作。每笔购买都用 setGoogleKey 给出的公钥验签，验签失败的购买被拒绝。
 */
public class IabHelper {
    private static final String TAG = "UnityPlugin";
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * The codes from -1001 downward are produced by this helper itself. Play's own response codes
     * are zero or positive, so both kinds fit in one IabResult.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * The application context, used both to bind and to unbind in dispose, which sets it to null.
     */
    private Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so async results reach listeners on the main thread no matter
     * which thread finished the work.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private boolean mDebugLog = false;
    private boolean mSetupDone = false;
    private boolean mDisposed = false;
    /**
     * Set when disposeWhenFinished is called while an operation runs. flagEndAsync then disposes
     * once that operation ends.
     */
    private boolean mDisposeAfterAsync = false;
    /**
     * Guarded by this object's lock in flagStartAsync and flagEndAsync. mAsyncOperation names the
     * running operation for the busy error message.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";
    /**
     * The request code and listener of the purchase whose Play screen is open.
     * handleActivityResult ignores results that carry any other request code.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Setup completes in this callback once the service connects. startSetup calls the
        // listener itself only when binding fails outright.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, and the listener is never
                // called.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // Asks whether version 3 supports in-app items. A RemoteException is reported
                    // as -1001 and leaves setup not done.
                    response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful."
                            : "Error checking for billing v3 support."));
                }
            }
        };
        // The explicit package means the intent can bind only the Play Store's billing service.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When bindService returns false, the listener gets response 3 at once, on the calling
        // thread.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE) && listener != null) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    /**
     * The check and the flag are set under the lock. An operation ending at the same moment in
     * flagEndAsync therefore either sees the flag or has already cleared mAsyncInProgress.
     */
    public void disposeWhenFinished() {
        synchronized (this) {
            if (mAsyncInProgress) {
                mDisposeAfterAsync = true;
                return;
            }
        }
        dispose();
    }

    /**
     * Unbinds and drops references. mDisposed stops a later service connection from completing
     * setup and stops runAsync from posting results.
     */
    private void dispose() {
        mSetupDone = false;
        if (mServiceConn != null && mContext != null) {
            mContext.unbindService(mServiceConn);
        }
        mDisposed = true;
        mContext = null;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // Takes the busy flag first, so a second operation throws IabAsyncInProgressException
        // before anything reaches Play.
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP,
                    extraData);
            // Any non-zero code in the bundle is handed to the listener unchanged as the result
            // code.
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // On success the method returns with the busy flag still held.
                // handleActivityResult releases it when Play's result comes back to act, so act
                // must forward its onActivityResult.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item");
        } catch (SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Failure paths release the flag before calling the listener with a null purchase, so the
        // listener may start a new operation.
        flagEndAsync();
        if (listener != null) listener.onIabPurchaseFinished(result, null);
    }

    /**
     * 把 Play 购买界面的结果交给购买监听者；不是本次购买的请求码时返回 false。
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // An operation must also be in progress, so a repeated or late result with the same code
        // is not handled twice.
        if (requestCode != mRequestCode || !mAsyncInProgress) return false;
        // The listener is read before flagEndAsync, because that call may dispose the helper,
        // which clears mPurchaseListener.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        flagEndAsync();
        IabResult result;
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (data.getIntExtra(RESPONSE_CODE, 0) != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(data.getIntExtra(RESPONSE_CODE, 0), "Problem purchasing item.");
        } else {
            // If the signature fails, or the data or signature extra is absent, the result is
            // -1003 with a null purchase.
            purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
                    data.getStringExtra("INAPP_DATA_SIGNATURE"));
            result = purchase != null ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                    : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
        }
        if (listener != null) listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Queries owned purchases only; no product details are requested.
        queryInventoryAsync(false, null, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
            List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // The work runs off the main thread, and runAsync posts the Runnable it returns to the
        // main looper.
        runAsync("refresh inventory", new AsyncOperation() {
            @Override
            public Runnable run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    result = queryInventory(inv, querySkuDetails, moreItemSkus);
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
                }
                final IabResult finalResult = result;
                return new Runnable() {
                    @Override
                    public void run() {
                        // The inventory is passed on only on success. A failed query gives the
                        // listener null even if some purchases were already added.
                        listener.onQueryInventoryFinished(finalResult, finalResult.isSuccess() ? inv : null);
                    }
                };
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        runAsync("consume", new AsyncOperation() {
            @Override
            public Runnable run() {
                IabResult result;
                try {
                    // Consumes by the purchase's token. Play's code is kept as the result code,
                    // and the message names the sku.
                    int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "Remote exception while consuming. " + purchase);
                }
                final IabResult finalResult = result;
                return new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                };
            }
        });
    }

    private IabResult queryInventory(Inventory inv, boolean querySkuDetails, List<String> moreItemSkus)
            throws RemoteException, JSONException {
        // The continuation token is null, and only this one returned bundle is read.
        Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = owned.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error refreshing inventory (querying owned items).");
        }
        ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The data and signature lists are paired by index. A purchase that fails verification is
        // left out without failing the query.
        for (int i = 0; i < purchaseDataList.size(); i++) {
            Purchase purchase = verifiedPurchase(purchaseDataList.get(i), signatureList.get(i));
            if (purchase != null) inv.addPurchase(purchase);
        }
        // Details are fetched only when requested and at least one sku is given. The sku list is
        // copied into the request bundle.
        if (querySkuDetails && moreItemSkus != null && !moreItemSkus.isEmpty()) {
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreItemSkus));
            Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
            response = skuDetails.getInt(RESPONSE_CODE);
            // A failed details query returns an error even though owned purchases are already in
            // inv.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying prices of items).");
            }
            for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
                inv.addSkuDetails(new SkuDetails(json));
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * 用公钥（X.509，base64）验证购买 JSON 的 SHA1withRSA 签名；失败或没有公钥时返回 null。
     */
    private Purchase verifiedPurchase(String purchaseData, String signature) {
        try {
            // The key is decoded and a verifier built on every call. Any exception (a bad key, bad
            // Base64, a null argument, or purchase JSON that will not parse) falls through to the
            // failure log and null.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            sig.update(purchaseData.getBytes("UTF-8"));
            // Only a verified signature creates a Purchase, so every Purchase this helper creates
            // has passed this check.
            if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return new Purchase(purchaseData, signature);
            }
        } catch (Exception e) {
            CommonTools.logDebug(TAG, "verifyPurchase: " + e);
        }
        CommonTools.logDebug(TAG, "Purchase signature verification FAILED: " + purchaseData);
        return null;
    }

    /**
     * Splits an operation into background work and a main-thread callback, so that runAsync can
     * release the busy flag between the two.
     */
    private interface AsyncOperation {
        /** 在后台线程执行操作，返回要在主线程调用监听者的 Runnable。 */
        Runnable run();
    }

    private void runAsync(String operation, final AsyncOperation work) throws IabAsyncInProgressException {
        // The flag is taken on the calling thread, so a busy helper throws here, synchronously,
        // rather than in the worker.
        flagStartAsync(operation);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable callback = work.run();
                // The flag is released before posting, so the listener can start the next
                // operation from its callback. If disposeWhenFinished was pending, this call
                // disposes, and the check below then drops the callback.
                flagEndAsync();
                if (!mDisposed) mHandler.post(callback);
            }
        }).start();
    }

    /**
     * A synchronized test-and-set: when two threads start at once, exactly one gets the flag and
     * the other throws with both operation names.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        if (mDebugLog) CommonTools.logDebug(TAG, "Starting async operation: " + operation);
    }

    /**
     * Clears the flag and reads mDisposeAfterAsync under the lock, but disposes outside it.
     */
    private void flagEndAsync() {
        boolean disposeNow;
        synchronized (this) {
            mAsyncOperation = "";
            mAsyncInProgress = false;
            disposeNow = mDisposeAfterAsync;
        }
        if (disposeNow) dispose();
    }
}
