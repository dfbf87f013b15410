package com.belvalix.iap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.belvalix.iap.billing.BillingManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;

public class IAPUtils {
    public static final String TAG = "Billing";
    public static final int RC_REQUEST = 10001;
    private static IAPUtils sInstance;
    public static BillingManager mBillingManager;

    private static Map<String, ProductType> mPidMap = new HashMap<>();
    private static List<String> mInappList = new ArrayList<>();
    private static List<String> mSubsList = new ArrayList<>();

    public enum ProductType {
        Consumables, Non_Consumables, Subscribe, SubscribeAutoRenew
    }

    public static native void nativeOnQuerySkuDetails();

    public static native void nativeOnPurchased(String strJsonPurchaseInfo, String strSignature);

    public static native void nativeOnAlterTrans(String tsInfo);

    public static native void nativeOnRestoreProduct(String strJsonPurchaseInfo, String strSignature);

    public static native void nativeOnGetPurchasesHistory(String tsInfo);

    public static native void nativeOnNewTrans(String tsInfo);

    public static native void nativeOnSetIsSubscribe(String pid, boolean isSubscribe);

    public static native void nativeOnFailed(String strJsonPurchaseInfo, int responseCode, String strMsg);

    public static void PayEnd(final String strItemKey) {
        sInstance.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "PayEnd " + strItemKey);
                mBillingManager.onSignatureVerified(strItemKey);
            }
        });
    }

    public static void PayStart(String productId) {
        Log.d(TAG, "PayStart " + productId);
        mBillingManager.initiatePurchaseFlow(sInstance.mActivity, productId);
    }

    public static void ReqItemInfo(String strItemInfo) {
        List<String> localList = new ArrayList<>(Arrays.asList(strItemInfo.split(" ")));
        for (String item : localList) {
            List<String> itemList = new ArrayList<>(Arrays.asList(item.split(",")));
            if ("2".equals(itemList.get(1)) || "3".equals(itemList.get(1))) {
                mSubsList.add(itemList.get(0));
            } else if ("0".equals(itemList.get(1)) || "1".equals(itemList.get(1))) {
                mInappList.add(itemList.get(0));
            }
            mPidMap.put(itemList.get(0), ProductType.values()[Integer.parseInt(itemList.get(1))]);
        }
        Log.d(TAG, "ReqItemInfo : " + "inappList:" + mInappList.toString() + "subsList:" + mSubsList.toString());
    }

    private Activity mActivity;

    public IAPUtils(Activity activity) {
        mActivity = activity;
        sInstance = this;
    }

    public void alert(String message) {
        android.app.AlertDialog.Builder bld = new android.app.AlertDialog.Builder(mActivity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }

    public void complain(String message) {
        alert("Error: " + message);
    }

    public static String java_getApplicationId() {
        return sInstance.mActivity.getPackageName();
    }

    public void onCreate(Bundle savedInstanceState) {
        mBillingManager = new BillingManager(mActivity);
    }

    /**
     * 异步查询购买信息。
     */
    public static void queryPurchasesAsync() {
        mBillingManager.queryPurchasesAsync();
    }

    /**
     * 查询购买历史
     */
    public static void queryPurchasesHistory() {
        mBillingManager.queryPurchasesHistoryEx();
    }

    public boolean verifyDeveloperPayload(Purchase p) {
        // 开发者载荷未做校验，始终视为有效
        return true;
    }

    public void onResume() {
        Log.d(TAG, "Destroying helper.");
    }

    public void onDestroy() {
        Log.d(TAG, "Destroying helper.");
        mBillingManager.onDestroy();
    }

    public static void startup() {
        mBillingManager.connectToPlayBillingService();
    }

    public static void startupEx() {
        mBillingManager.firstConnectToPlayBillingService();
    }

    private static String errorCode2String(int nErrorCode) {
        String strErr = "";

        switch (nErrorCode) {
            case 0:
                strErr = "ok";
                break;
            case 1:
                strErr = "USER_CANCELED";
                break;
            case -2:
                strErr = "FEATURE_NOT_SUPPORTED";
                break;
            case -1:
                strErr = "SERVICE_DISCONNECTED";
                break;
            case 2:
                strErr = "SERVICE_UNAVAILABLE";
                break;
            case 3:
                strErr = "BILLING_UNAVAILABLE";
                break;
            case 4:
                strErr = "ITEM_UNAVAILABLE";
                break;
            case 5:
                strErr = "DEVELOPER_ERROR";
                break;
            case 6:
                strErr = "ERROR";
                break;
            case 7:
                strErr = "ITEM_ALREADY_OWNED";
                break;
            case 8:
                strErr = "ITEM_NOT_OWNED";
                break;
            case -3:
                strErr = "SERVICE_TIMEOUT";
                break;
            default:
                strErr = "not define";
                break;
        }

        return strErr;
    }

    public static void runNativeOnSetSubscribe(final String pid, final boolean isSubscribe) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnSetIsSubscribe(pid, isSubscribe);
            }
        });
    }

    public static void runNativeQuerySkuDetails() {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnQuerySkuDetails();
            }
        });
    }

    public static void runNativeOnPurchased(final String strJsonPurchaseInfo, final String strSignature) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnPurchased(strJsonPurchaseInfo, strSignature);
            }
        });
    }

    public static void runNativeOnAlterTrans(final String info) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnAlterTrans(info);
            }
        });
    }

    public static void runNativeOnGetPurchasesHistory(final String info) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnGetPurchasesHistory(info);
            }
        });
    }

    public static void runNativeOnNewTrans(final String info) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnNewTrans(info);
            }
        });
    }

    public static void runNativeOnRestoreProduct(final String strJsonPurchaseInfo, final String strSignature) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnRestoreProduct(strJsonPurchaseInfo, strSignature);
            }
        });
    }

    public static void runNativeOnFailed(final String strJsonPurchaseInfo, final int responseCode) {
        Log.d(TAG, "runNativeOnFailed:" + IAPUtils.errorCode2String(responseCode));
        final String strMsg = mBillingManager.logErrorMsg(responseCode);
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnFailed(strJsonPurchaseInfo, responseCode, strMsg);
            }
        });
    }

    public static void querySkuDetailsAndPurchases(final String pid) {
        sInstance.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<String> inappList = new ArrayList<>();
                List<String> subsList = new ArrayList<>();
                if (mInappList.contains(pid)) {
                    inappList.add(pid);
                    mBillingManager.querySkuDetailsAndPurchases(inappList, subsList);
                } else if (mSubsList.contains(pid)) {
                    subsList.add(pid);
                    mBillingManager.querySkuDetailsAndPurchases(inappList, subsList);
                }

            }
        });
    }

    public static void querySkuDetailsAndPurchases() {
        Log.d(TAG, "开始拉取Product Details");
        sInstance.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBillingManager.querySkuDetailsAndPurchases(mInappList, mSubsList);
            }
        });
    }

    public static String getPrice(String pid) {
        Log.d(TAG, "getPrice " + pid);
        return mBillingManager.getPrice(pid);
    }

    public static ProductType getProductType(String pid) {
        return mPidMap.get(pid);
    }

    private static ProgressDialog progressDialog;

    public static void buildProgressDialog() {
        sInstance.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(sInstance.mActivity); // 进度条
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 圆形的进度条;
                }
                progressDialog.setMessage("loading...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });
    }
    public static void cancelProgressDialog() {
           if(progressDialog != null && progressDialog.isShowing()){
              progressDialog.dismiss();
        }
    }
}
