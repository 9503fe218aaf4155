/*
 * Connects a Unity game to Android in-app billing and to a set of device utilities through one
 * lazily created shared instance, which Unity calls and which answers with UnitySendMessage to
 * named game objects. Billing runs in a fixed order: the setters supply the key, tags and uid,
 * then initService builds the SKU lists and starts the helper. A successful setup registers a
 * purchases-updated receiver and queries SKU details, and that query then starts a query for owned
 * purchases. Each owned or newly bought purchase is held in mPurchases, at most one per SKU, and
 * sent to the game for verification; it is consumed later through VerifyReceiptFinish or
 * consumeServer, and the consume callback drops it from the list. Notable events, mostly failures,
 * are reported through logPurchaseData with a numeric callback code, and the remaining methods
 * cover memory stats, email, alarms, app links, dates, clipboard, permissions and launching other
 * apps.
 */
package com.seltebex.texaspoker.purchase;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.widget.DatePicker;

import bolts.AppLinks;

import com.seltebex.texaspoker.CommonTools;
import com.seltebex.texaspoker.PermissionsUtils;
import com.seltebex.texaspoker.iap.IabBroadcastReceiver;
import com.seltebex.texaspoker.iap.IabHelper;
import com.seltebex.texaspoker.iap.IabHelper.IabAsyncInProgressException;
import com.seltebex.texaspoker.iap.IabHelper.OnIabSetupFinishedListener;
import com.seltebex.texaspoker.iap.IabHelper.QueryInventoryFinishedListener;
import com.seltebex.texaspoker.iap.IabResult;
import com.seltebex.texaspoker.iap.Inventory;
import com.seltebex.texaspoker.iap.Purchase;
import com.seltebex.texaspoker.iap.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most methods post their work to the UI thread with runOnUiThread, so mHelper and the billing
 * listeners are mostly handled there; the setters and consumeHttpServer run on the caller's
 * thread.
 */
public class UnityPlugin {
	private static final String TAG = "UnityPlugin";
	private IabHelper mHelper;
	private String googleKey;
	private String versionTag;
	private String goldTag;
	private String purchaseUrl;
	/**
	 * Stays null until setUid is called; purchase refuses to start while it is empty, and it is
	 * both the payload given to RechargeActivity and the value that verifyDeveloperPayload and
	 * consumeServer compare against.
	 */
	private String uid = null;
	/**
	 * Both SKU arrays stay null until initData runs inside initService, and the inventory
	 * listeners and queryInventoryAsync loop over them without a null check, so initService must
	 * run before any query.
	 */
	private String[] skusChips = null;
	private String[] skusCoins = null;
	/**
	 * SKU of the last purchase screen that was opened, reported back with PurchaseCancelled when
	 * that purchase fails.
	 */
	private String currentSkus = null;
	private static UnityPlugin _instance;
	/**
	 * SKU of an already-held purchase that purchase() resubmitted; when its consume finishes the
	 * payment-process view is hidden and this resets to an empty string.
	 */
	private String ownedSkus;

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static UnityPlugin instance() {
		if (_instance == null) {
			_instance = new UnityPlugin();
		}
		return _instance;
	}

	IabBroadcastReceiver mBroadcastReceiver;
	/**
	 * Purchases that are owned but not yet consumed, with at most one per SKU (see AddPurchase);
	 * null until initService replaces it with an empty list.
	 */
	private ArrayList<Purchase> mPurchases = null;

	/**
	 * Only the exact string "true" changes anything; any other value leaves CommonTools.isDebug as
	 * it was, so this never switches debugging off.
	 */
	public void setDebug(String debug) {
		if ("true".equals(debug))
			CommonTools.isDebug = true;
	}

	public IabHelper getIabHelper() {
		return mHelper;
	}


	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getGoldTag() {
		return goldTag;
	}

	public void setGoldTag(String goldTag) {
		this.goldTag = goldTag;
		CommonTools.logDebug(TAG, "setGoldTag: " + goldTag);
	}

	public String getGoogleKey() {
		return googleKey;
	}

	public void setGoogleKey(String googleKey) {
		this.googleKey = googleKey;
		CommonTools.logDebug(TAG, "setGoogleKey: " + googleKey);
	}

	public String getPurchaseUrl() {
		return purchaseUrl;
	}

	public void setPurchaseUrl(String purchaseUrl) {
		this.purchaseUrl = purchaseUrl;
		CommonTools.logDebug(TAG, "setPurchaseUrl: " + purchaseUrl);
	}

	public String getVersionTag() {
		return versionTag;
	}

	public void setVersionTag(String versionTag) {
		this.versionTag = versionTag;
		CommonTools.logDebug(TAG, "versionTag: " + versionTag);
	}

	public ArrayList<Purchase> getmPurchases() {
		return mPurchases;
	}

	public void setmPurchases(ArrayList<Purchase> mPurchases) {
		this.mPurchases = mPurchases;
	}

	/**
	 * Resets mPurchases and builds the SKU arrays from goldTag and versionTag, so setGoldTag and
	 * setVersionTag must be called first. The helper is created only when the store package is
	 * installed; otherwise mHelper stays null and every billing method returns without doing
	 * anything.
	 */
	public void initService() {

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPurchases = new ArrayList<Purchase>();
				initData();
				if (CommonTools.isApkAvailable(UnityPlayer.currentActivity,
						"com.android.vending")) {
					String base64EncodedPublicKey = googleKey;
					mHelper = new IabHelper(UnityPlayer.currentActivity,
							base64EncodedPublicKey);
					mHelper.enableDebugLogging(CommonTools.isDebug);

					mHelper.startSetup(new OnIabSetupFinishedListener() {
						public void onIabSetupFinished(IabResult result) {
							// The helper may have been disposed by unbindService before setup
							// completed, and in that case the result is ignored.
							if (mHelper == null) {
								return;
							}

							if (result.isSuccess()) {
								// The null check keeps the receiver from being registered twice if
								// setup runs again.
								if (mBroadcastReceiver == null) {
									mBroadcastReceiver = new IabBroadcastReceiver(
											iabBroadcastListener);
									IntentFilter broadcastFilter = new IntentFilter(
											"com.android.vending.billing.PURCHASES_UPDATED");
									UnityPlayer.currentActivity.registerReceiver(
											mBroadcastReceiver, broadcastFilter);
								}
								try {
									// This loads SKU details; its listener then calls
									// queryInventory to fetch the owned purchases.
									queryInventoryAsync();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Fires when the store reports changed purchases and re-queries owned purchases, so new ones
	 * reach mGotInventoryListener.
	 */
	IabBroadcastReceiver.IabBroadcastListener iabBroadcastListener = new IabBroadcastReceiver.IabBroadcastListener() {
		public void receivedBroadcast() {
			CommonTools.logDebug(TAG,
					"IabBroadcastListener receivedBroadcast");
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mHelper == null)
						return;
					try {
						mHelper.queryInventoryAsync(mGotInventoryListener);
					} catch (IabAsyncInProgressException e) {
						e.printStackTrace();
						UnityPlugin
								.instance()
								.logPurchaseData(
										"",
										"1",
										"iabBroadcastListener-"
												+ e.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		}
	};

	/**
	 * Unregisters the receiver before nulling the field so it is not unregistered twice. Once
	 * mHelper is null, pending listeners return early; if disposeWhenFinished throws, mHelper
	 * keeps its old value.
	 */
	public void unbindService() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mBroadcastReceiver != null) {
					UnityPlayer.currentActivity
							.unregisterReceiver(mBroadcastReceiver);
					mBroadcastReceiver = null;
				}

				if (mHelper != null) {
					try {
						mHelper.disposeWhenFinished();
						mHelper = null;
					} catch (Exception e) {
					}
				}
			}
		});
	}

	/**
	 * Queries owned purchases only, without SKU details; results go to mGotInventoryListener.
	 */
	public void queryInventory() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mHelper != null) {
					try {
						mHelper.queryInventoryAsync(mGotInventoryListener);
					} catch (IabAsyncInProgressException e) {
						e.printStackTrace();
						UnityPlugin.instance().logPurchaseData("", "2",
								"queryInventory-" + e.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Adds each owned purchase whose SKU is in either array to mPurchases and then sends every
	 * held purchase to the game again, including ones held from earlier queries. For example, if
	 * gold_5 is owned and already held, AddPurchase skips the duplicate but consumeHttpServer
	 * still resends it.
	 */
	QueryInventoryFinishedListener mGotInventoryListener = new QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			CommonTools.logDebug(TAG,
					"QueryInventoryFinishedListener");

			if (mHelper == null) {
				return;
			}
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				instance().logPurchaseData("", "8",
						"mGotInventoryListener-"
								+ result.toString());
				return;
			} else {
				if (inv == null) {
					return;
				}
				// Owned SKUs that appear in neither array are never picked up.
				for (String sku : skusChips) {
					Purchase gasPurchase = inv.getPurchase(sku);
					if (gasPurchase != null && mPurchases != null) {
						AddPurchase(gasPurchase);
					}
				}
				for (String sku : skusCoins) {
					Purchase gasPurchase = inv.getPurchase(sku);
					if (gasPurchase != null && mPurchases != null) {
						AddPurchase(gasPurchase);
					}
				}

				if (mPurchases != null && mPurchases.size() > 0) {
					for (Purchase purchase : mPurchases) {
						consumeHttpServer(purchase);
						CommonTools.logDebug(TAG,
								"onQueryInventoryFinished: "
										+ purchase.toString());
					}
				}
				CommonTools.logDebug(TAG,
						"QueryInventoryFinishedListener mPurchases.size: "
								+ mPurchases.size());
			}
		}
	};

	/**
	 * Does not consume anything. It packs the payload (the uid when the purchase was made), the
	 * signed JSON, the signature and the order id into one JSON message for the game; consuming
	 * happens separately through VerifyReceiptFinish or consumeServer.
	 */
	public void consumeHttpServer(Purchase purchase) {
		String uid = purchase.getDeveloperPayload();
		String signed_data = purchase.getOriginalJson();
		String signature = purchase.getSignature();
		String orderid = purchase.getOrderId();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("uid", uid);
			jsonObject.put("signed_data", signed_data);
			jsonObject.put("signature", signature);
			jsonObject.put("orderid", orderid);
		} catch (JSONException e) {
			e.printStackTrace();
			UnityPlugin.instance().logPurchaseData(purchase.getOrderId(), "20",
					"consumeHttpServer-" + e.toString() + "-"
							+ purchase.toString());
		}
		UnityPlayer.UnitySendMessage("DontDestory", "VerityHttpReceipt",
				jsonObject.toString());
		CommonTools.logDebug(TAG,
				"--consumeHttpServer url: " + purchase.toString());
	}

	/**
	 * Consumes every held purchase whose order id matches, passing needCheck through to
	 * consumeServer. It loops over a clone because consume callbacks remove entries from the
	 * shared list. An empty order id logs code 18, or code 19 when the list is null.
	 */
	public void VerifyReceiptFinish(String orderid, String needCheck) {
		if (!TextUtils.isEmpty(orderid) && instance().getmPurchases() != null) {
			@SuppressWarnings("unchecked")
			ArrayList<Purchase> mPurchases = (ArrayList<Purchase>) instance()
					.getmPurchases().clone();
			for (int i = 0; i < mPurchases.size(); i++) {
				if (orderid.equals(mPurchases.get(i).getOrderId())) {
					instance().consumeServer(mPurchases.get(i), needCheck);
				}
			}
		} else {
			if (instance().getmPurchases() != null)
				instance().logPurchaseData(
						orderid,
						"18",
						"orderId"
								+ "-"
								+ orderid
								+ "-getmPurchases"
								+ "-"
								+ instance().getmPurchases().size());
			else
				instance().logPurchaseData(orderid, "19", "orderId-" + orderid);
		}
	}

	/**
	 * Consumes each held purchase with this SKU using needCheck "0", so PurchaseSuccess is sent
	 * whenever the payload matches uid.
	 */
	public void consumeServer(String productId) {
		for (Purchase purchase : mPurchases) {
			if (productId.equals(purchase.getSku()))
				consumeServer(purchase, "0");
		}
	}

	/**
	 * PurchaseSuccess is sent only when the payload equals the current uid and needCheck is
	 * non-empty and not "1"; for example "0" sends it, while "1" or "" do not. The consume itself
	 * goes ahead in every case.
	 */
	public void consumeServer(final Purchase purchase, String needCheck) {
		if (uid != null && uid.equals(purchase.getDeveloperPayload())) {
			if (!TextUtils.isEmpty(needCheck) && !"1".equals(needCheck)) {
				UnityPlayer.UnitySendMessage("DontDestory", "PurchaseSuccess",
						purchase.getSku());
			}

		}
		CommonTools.logDebug(TAG,
				"consumeServer: " + purchase.getDeveloperPayload());
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mHelper == null)
					return;
				try {
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				} catch (IabAsyncInProgressException e) {
					e.printStackTrace();
					UnityPlugin
							.instance()
							.logPurchaseData(
									purchase.getOrderId(),
									"4",
									"consumeServer-" + e.toString() + "-"
											+ purchase.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Builds one list of all known SKUs, chips first and then coins, and asks the helper for their
	 * details; the result goes to mQueryFinishedListener.
	 */
	public void queryInventoryAsync() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				List<String> additionalSkuList = new ArrayList<String>();
				for (String sku : skusChips) {
					additionalSkuList.add(sku);
				}
				for (String sku : skusCoins) {
					additionalSkuList.add(sku);
				}
				if (mHelper == null)
					return;
				try {
					mHelper.queryInventoryAsync(true, additionalSkuList, null,
							mQueryFinishedListener);
				} catch (IabAsyncInProgressException e) {
					e.printStackTrace();
					UnityPlugin.instance().logPurchaseData("", "5",
							"queryInventoryAsync-" + e.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Starts the owned-purchase query first, whatever the result, so purchases are still picked up
	 * when the details query fails. It then builds a JSON array of productId and price for each
	 * known SKU that has details.
	 */
	QueryInventoryFinishedListener mQueryFinishedListener = new QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			try {
				queryInventory();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mHelper == null) {
				return;
			}
			if (result.isFailure()) {
				return;
			}
			if (inv == null)
				return;

			StringBuilder sb = new StringBuilder("[");
			for (String sku : skusChips) {
				if (inv.hasDetails(sku)) {
					SkuDetails skuDetails = inv.getSkuDetails(sku);
					sb.append(jsonString(skuDetails)).append(",");
				}
			}
			for (String sku : skusCoins) {
				if (inv.hasDetails(sku)) {
					SkuDetails skuDetails = inv.getSkuDetails(sku);
					sb.append(jsonString(skuDetails)).append(",");
				}
			}
			// Removes the trailing comma. When no SKU had details it removes the opening "["
			// instead, leaving "]", whose length of 1 is below the threshold of 10, so nothing is
			// sent to the store view.
			sb.deleteCharAt(sb.length() - 1);
			sb.append("]");
			CommonTools.logDebug(TAG, "mQueryFinishedListener:　"
					+ sb.toString());
			if (sb.length() >= 10)
				UnityPlayer.UnitySendMessage("StoreView",
						"OnQueryInventorySucceeded", sb.toString());

		}
	};

	/**
	 * Needs a non-empty uid. If a purchase for the same SKU is already held, it is resent for
	 * verification with code 7 instead of being bought again. Otherwise RechargeActivity opens
	 * with the SKU and uid as payload, but only when setup is done and no async operation is
	 * running; in any other state nothing happens and the game gets no message.
	 */
	public void purchase(final String sku) {

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (TextUtils.isEmpty(uid)) {
					CommonTools.logDebug(TAG, "uis is empty!");
					UnityPlugin.instance().logPurchaseData("", "6",
							"purchase-uid is null");
					return;
				}
				if (mPurchases != null) {
					@SuppressWarnings("unchecked")
					ArrayList<Purchase> tempPurchases = (ArrayList<Purchase>) mPurchases
							.clone();
					for (Purchase tempPurchase : tempPurchases) {
						if (sku.equals(tempPurchase.getSku())) {
							ownedSkus = sku;
							UnityPlayer.UnitySendMessage(
									"StoreView",
									"ShowPaymentProcess",
									"true");
							consumeHttpServer(tempPurchase);
							UnityPlugin.instance().logPurchaseData(
									tempPurchase.getOrderId(), "7",
									"purchase-" + tempPurchase.toString());
							return;
						}
					}
				}

				IabHelper helper = instance().getIabHelper();
				if (helper == null) {
					CommonTools.logDebug(TAG,
							"OpenIAB UnityPlugin not initialized!");
				} else if (helper.isSetupDone()
						&& !helper.isAsyncInProgress()) {
					UnityPlayer.UnitySendMessage(
							"StoreView", "ShowLoading",
							"true");
					Intent intent = new Intent(UnityPlayer.currentActivity,
							RechargeActivity.class);
					intent.putExtra("sku", sku);
					intent.putExtra("payload", uid);
					UnityPlayer.currentActivity.startActivity(intent);
					currentSkus = sku;
				}
			}
		});
	}

	/**
	 * Broadcasts ACTION_FINISH before any check, so that broadcast goes out even after the helper
	 * is disposed or when the purchase fails.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			UnityPlayer.currentActivity.sendBroadcast(new Intent("com.seltebex.texaspoker.ACTION_FINISH"));
			if (mHelper == null){
				return;
			}
			if (result.isFailure()) {
				UnityPlayer.UnitySendMessage("StoreView",
						"ShowLoading", "false");
				UnityPlayer.UnitySendMessage("DontDestory", "PurchaseCancelled", currentSkus);
				complain("Error purchasing: " + result);
				// Response 7 shows the restart view and re-queries owned purchases, so the held
				// item is picked up and verified; response 2 asks the game to disable purchasing.
				if (result.getResponse() == 7) {
					UnityPlayer.UnitySendMessage(
							"StoreView", "ShowPaymentRestart",
							"true");
					try {
						queryInventory();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (result.getResponse() == 2) {
					UnityPlayer.UnitySendMessage("DontDestory", "DisablePurchaseShowSwitchApp", "");
				}
				return;
			}

			// When the payload does not match, the purchase is neither held nor verified, and the
			// loading view is not turned off here.
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				return;
			}

			// Holding the purchase first lets VerifyReceiptFinish find it by order id when the
			// game replies.
			AddPurchase(purchase);
			UnityPlayer.UnitySendMessage("StoreView", "ShowLoading", "true");
			consumeHttpServer(purchase);
		}
	};

	/**
	 * Removes the SKU from mPurchases even when the consume failed, so a failed consume is retried
	 * only after a later inventory query adds it back.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			RemovePurchase(purchase);
			UnityPlayer.UnitySendMessage("StoreView", "ShowLoading", "false");
			if (purchase.getSku() != null && purchase.getSku().equals(ownedSkus)) {
				ownedSkus = "";
				UnityPlayer.UnitySendMessage("StoreView",
						"ShowPaymentProcess", "false");
			}
			CommonTools.logDebug(TAG, "--mConsumeFinishedListener: "
					+ purchase.getSku() + "--" + result.toString());

			if (mHelper == null)
				return;
			if (result.isSuccess()) {
				CommonTools
						.logDebug(TAG,
								"onConsumeFinished success mPurchases sizes: "
										+ mPurchases.size());
			} else {
				complain("Error while consuming: " + result);
				instance().logPurchaseData(
						purchase.getOrderId(),
						"9",
						"mConsumeFinishedListener-" + result.toString() + "-"
								+ purchase.toString());
			}

		}
	};


	void complain(String message) {
		CommonTools.logDebug(TAG, "**** TrivialDrive Error: " + message);
	}

	/**
	 * The 27 and 288 coin SKUs get the "_1" suffix only when goldTag is exactly "false"; null or
	 * any other value uses the plain names. By versionTag, the first group gets 6 chip and 6 coin
	 * SKUs, rus, br and portugal get 5 and 5, ukraine gets 4 and 4, and every other tag gets 6 and
	 * 6 with a different top SKU in each array.
	 */
	private void initData() {
		String gold27 = "", gold288 = "";
		if ("false".equals(goldTag)) {
			gold27 = "gold_27_1";
			gold288 = "gold_288_1";
		} else {
			gold27 = "gold_27";
			gold288 = "gold_288";
		}

		if ("indiaen".equals(versionTag) || "canada".equals(versionTag)
				|| "canadafr".equals(versionTag) || "hu".equals(versionTag)
				|| "no".equals(versionTag) || "cz".equals(versionTag)
				|| "la".equals(versionTag) || "polska".equals(versionTag)
				|| "th".equals(versionTag) || "romania".equals(versionTag)
				|| "sv".equals(versionTag)) {
			skusChips = new String[] { "gamemoney_880000", "gamemoney_80000",
					"gamemoney_420000", "gamemoney_4600000",
					"gamemoney_9600000", "gamemoney_14760000" };
			skusCoins = new String[] { "gold_55", "gold_5", gold27, gold288,
					"gold_600", "gold_923" };
		} else if ("rus".equals(versionTag) || "br".equals(versionTag)
				|| "portugal".equals(versionTag)) {
			skusChips = new String[] { "gamemoney_880000", "gamemoney_80000",
					"gamemoney_420000", "gamemoney_4600000",
					"gamemoney_9600000" };
			skusCoins = new String[] { "gold_55", "gold_5", gold27, gold288,
					"gold_600" };
		} else if ("ukraine".equals(versionTag)) {
			skusChips = new String[] { "gamemoney_880000", "gamemoney_80000",
					"gamemoney_420000", "gamemoney_4600000",

			};
			skusCoins = new String[] { "gold_55", "gold_5", gold27, gold288

			};
		} else {
			skusChips = new String[] { "gamemoney_880000", "gamemoney_80000",
					"gamemoney_420000", "gamemoney_4600000",
					"gamemoney_9600000", "gamemoney_19400000" };
			skusCoins = new String[] { "gold_55", "gold_5", gold27, gold288,
					"gold_600", "gold_1212" };
		}
	}

	/**
	 * Returns false when the payload is null and also while uid is still null.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		CommonTools.logDebug(TAG, "verifyDeveloperPayload: " + payload);

		// The payload must match the user the purchase was started for.
		return payload != null && payload.equals(uid);
	}

	/**
	 * Only productId and price go to the store view; after a JSON error the object holds whatever
	 * was put before it failed.
	 */
	private String jsonString(SkuDetails details) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("productId", details.getSku());
			jsonObject.put("price", details.getPrice());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	/**
	 * Keeps the first purchase seen for each SKU: if gold_5 is already held, a second gold_5
	 * purchase with another order id is dropped.
	 */
	private void AddPurchase(Purchase purchase) {
		if (mPurchases == null) {
			mPurchases = new ArrayList<Purchase>();
		}
		for (int i = 0; i < mPurchases.size(); i++) {
			Purchase temp = mPurchases.get(i);
			if (temp.getSku().equals(purchase.getSku()))
				return;
		}
		mPurchases.add(purchase);
	}

	/**
	 * Removes every entry with the same SKU; the i-- after each removal keeps the index on the
	 * element that shifted into the freed slot.
	 */
	private void RemovePurchase(Purchase purchase) {
		if (mPurchases == null) {
			instance().logPurchaseData(purchase.getOrderId(), "10",
					"RemovePurchase-" + purchase.toString());
			return;
		}
		for (int i = 0; i < mPurchases.size(); i++) {
			Purchase temp = mPurchases.get(i);
			if (temp.getSku().equals(purchase.getSku())) {
				mPurchases.remove(i);
				i--;
			}
		}
	}

	/**
	 * With a non-empty order id, each callback code is stored once per order in the
	 * "PurchaseDataLog" preferences, and a repeated code returns early without messaging the game.
	 * An empty order id skips storage and is always forwarded. commit writes synchronously.
	 */
	public void logPurchaseData(String orderId, String callbackId, String data) {
		if (!TextUtils.isEmpty(orderId)) {
			SharedPreferences preference = UnityPlayer.currentActivity
					.getSharedPreferences("PurchaseDataLog",
							Context.MODE_PRIVATE);
			Set<String> arr = preference.getStringSet(orderId, null);
			if (arr != null) {
				if (arr.contains(callbackId)) {
					return;

				} else {
					// The set returned by SharedPreferences must not be modified in place.
					arr = new HashSet<String>(arr);
					arr.add(callbackId);
					preference.edit().putStringSet(orderId, arr).commit();
				}
			} else {
				arr = new HashSet<String>();
				arr.add(callbackId);
				preference.edit().putStringSet(orderId, arr).commit();
			}
		}
		UnityPlayer.UnitySendMessage("DontDestory", "LogAndroidPurchaseData",
				callbackId + "-" + data);
		CommonTools.logDebug(TAG, "logPurchaseData:　" + callbackId + "-"
				+ data);
	}

	/**
	 * These objects are created on the first getMemoryInfo call and reused on later calls.
	 */
	ActivityManager activityManager;
	ActivityManager.MemoryInfo info;
	Debug.MemoryInfo info2;

	/**
	 * Sends available memory and the low-memory threshold as formatted sizes, plus the low-memory
	 * flag and the Dalvik private dirty size in KB, as one string joined with "|".
	 */
	public void getMemoryInfo() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activityManager == null)
					activityManager = (ActivityManager) UnityPlayer.currentActivity
							.getSystemService(Context.ACTIVITY_SERVICE);
				if (info == null)
					info = new ActivityManager.MemoryInfo();
				if (info2 == null)
					info2 = new Debug.MemoryInfo();
				activityManager.getMemoryInfo(info);
				Debug.getMemoryInfo(info2);
				String strAvailMem = "availMem:"
						+ Formatter.formatFileSize(
								UnityPlayer.currentActivity, info.availMem)
						+ "|";
				String strthreshold = "threshold:"
						+ Formatter.formatFileSize(
								UnityPlayer.currentActivity, info.threshold)
						+ "|";
				String strlowMemory = "lowMemory:" + info.lowMemory + "|";
				String strdalvikPrivateDirty = "dalvikPrivateDirty:"
						+ info2.dalvikPrivateDirty + "KB";
				UnityPlayer.UnitySendMessage("FGS", "ShowMemory",
						strAvailMem + strthreshold + strlowMemory
								+ strdalvikPrivateDirty);
			}
		});
	}

	/**
	 * The address is parsed as the intent's URI, so it must already carry a scheme such as
	 * mailto:.
	 */
	public void sendEmail(String address, String subject, String emailText) {
		Intent data = new Intent(Intent.ACTION_SENDTO);
		data.setData(Uri.parse(address));
		data.putExtra(Intent.EXTRA_SUBJECT, subject);
		data.putExtra(Intent.EXTRA_TEXT, emailText);
		UnityPlayer.currentActivity.startActivity(data);
	}

	/**
	 * delayTime is read as seconds and multiplied by 1000, and the result is used as an RTC_WAKEUP
	 * trigger, which AlarmManager treats as wall-clock milliseconds since the epoch rather than a
	 * delay. The action is set to delayTime so that different times get different PendingIntents,
	 * while the same time replaces the earlier extras because of FLAG_UPDATE_CURRENT. A value
	 * beyond int range parses as a long but fails Integer.parseInt, which leaves the request code
	 * at 0.
	 */
	public void sendNotifaction(String delayTime, String content) {

		long lCountTime = 0L;
		int iCountTime = 0;
		try {
			lCountTime = Long.parseLong(delayTime);
			iCountTime = Integer.parseInt(delayTime);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		lCountTime = lCountTime * 1000;

		AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity
				.getSystemService(Context.ALARM_SERVICE);

		Intent alarmIntent = new Intent(UnityPlayer.currentActivity,
				ChampionshipReceiver.class);
		alarmIntent.putExtra("msg", content);
		alarmIntent.setAction(delayTime);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				UnityPlayer.currentActivity, iCountTime, alarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// From KitKat onward, set() may be delivered inexactly, so setExact is used to keep the
		// time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, lCountTime,
					pendingIntent);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, lCountTime, pendingIntent);
		}
	}

	/**
	 * Tries the app's page scheme first and falls back to the web page when starting that intent
	 * throws. It finishes the current activity in both cases.
	 */
	public void gotoFbFansPage(final String fbFansId) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					String uri = "fb://page/" + fbFansId;

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(uri));
					UnityPlayer.currentActivity.startActivity(intent);
				} catch (Exception e) {
					String uri = "https://www.facebook.com/" + fbFansId;

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(uri));
					UnityPlayer.currentActivity.startActivity(intent);
				}
				CommonTools.logDebug(TAG, "gotoFbFansPage");
				UnityPlayer.currentActivity.finish();
			}
		});
	}

	/**
	 * Forwards the app-link target URL from the launching intent only when one exists and is
	 * non-empty.
	 */
	public void getApplinkData() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				Uri targetUrl = AppLinks
						.getTargetUrl(UnityPlayer.currentActivity.getIntent());
				if (targetUrl != null) {
					String mUrl = targetUrl.toString();
					CommonTools.logDebug(TAG, "getAppLinks: " + mUrl);
					if (!TextUtils.isEmpty(mUrl)) {
						UnityPlayer.UnitySendMessage("DontDestory",
								"GetApplnkData", mUrl);
					}
				}
			}
		});
	}

	/**
	 * Forwards the "gcm" extra from the launching intent only when it is non-empty; a null value
	 * is still logged.
	 */
	public void getGcmMsg() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				String msg = UnityPlayer.currentActivity.getIntent()
						.getStringExtra("gcm");
				if (!TextUtils.isEmpty(msg)) {
					UnityPlayer.UnitySendMessage("DontDestory", "GetGcmMsg",
							msg);
				}
				CommonTools.logDebug(TAG, "getGcmMsg: " + msg);
			}
		});
	}

	/**
	 * Multiplies block size by available blocks. The old branch casts to long before multiplying
	 * because, for example, 4096 × 1,000,000 = 4,096,000,000 would overflow an int.
	 */
	@SuppressWarnings("deprecation")
	public long GetSDCardAvailableSize() {
		long size = 0;
		File path = Environment.getExternalStorageDirectory();
		StatFs statFs = new StatFs(path.getPath());
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			size = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
		} else {
			size = (long) statFs.getBlockSize()
					* statFs.getAvailableBlocks();
		}
		return size;
	}

	/**
	 * Unity passes 1-based months and the dialog uses 0-based ones, so month "3" becomes 2 here
	 * and a chosen month index of 2 is reported as 3. A theme of 0 below Ice Cream Sandwich leaves
	 * the default theme.
	 */
	public void ShowDatePicker(final String gameObject, String year,
			String month, String day) {
		int _year = Integer.parseInt(year);
		int _Month = Integer.parseInt(month) - 1;
		int _Day = Integer.parseInt(day);
		int theme = 0;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			theme = android.R.style.Theme_DeviceDefault_Light_Dialog;
		}
		DatePickerDialog datePickerDialog = new DatePickerDialog(
				UnityPlayer.currentActivity, theme,
				new DatePickerDialog.OnDateSetListener() {

					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						String date = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
						UnityPlayer.UnitySendMessage(gameObject, "OnDateSet",
								date);
					}
				}, _year, _Month, _Day);

		datePickerDialog.show();
	}

	/**
	 * The text is used as both the clip label and its content; below Honeycomb the call does
	 * nothing.
	 */
	public void CopyToClipboard(final String text) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ClipboardManager clipboard = (ClipboardManager) UnityPlayer.currentActivity
							.getSystemService(Context.CLIPBOARD_SERVICE);
					if (clipboard != null) {
						ClipData clip = ClipData.newPlainText(text, text);
						clipboard.setPrimaryClip(clip);
					}
				}
			});
		}
	}

	public void RequestPermission(final String perminssion) {
		PermissionsUtils.requestPermission(perminssion);
	}

	public boolean IsPermissionGranter(String perminssion) {
		return PermissionsUtils.isPermissionGranter(perminssion);
	}

	/**
	 * Opens the system settings page for this app's own package.
	 */
	public void GotoAppDetailsSetting() {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
	    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);  
	    intent.setData(Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null));  
	    UnityPlayer.currentActivity.startActivity(intent); 
	}

	public boolean IsInstalledApk(String packageName) {
		return CommonTools.isApkAvailable(UnityPlayer.currentActivity,
				packageName);
	}

	/**
	 * Does nothing when the package has no launch intent, for example when it is not installed.
	 */
	public void StartApp(String packageName) {
		PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
		Intent intent = pm.getLaunchIntentForPackage(packageName);
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			UnityPlayer.currentActivity.startActivity(intent);
		}
	}

	/**
	 * No action is set, so the given string must be a URI that an activity resolves from its data
	 * alone.
	 */
	public void OpenMarket(String packageName) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse(packageName));
		UnityPlayer.currentActivity.startActivity(intent);
	}
	
	public void FinishUnityActivity() {
		UnityPlayer.currentActivity.finish();
	}
}
