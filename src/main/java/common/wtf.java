package common;

import android.content.Context;
import android.util.Log;

import com.chartboost.heliumsdk.impl.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class wtf {
    public native static String wtf(Context ctx,String adid);
    private static String adid(Context ctx)
    {
        String sadid = null;
        try {
            String wtf = AppConfig.getString("wtf");
            Log.d("test","sWtf:"+wtf);
            JSONObject jsonObject = new JSONObject(wtf);
            try {
                JSONObject js = jsonObject.getJSONObject("fb");
                if (null!=js)
                {
                    sadid  = js.getString("adid");
                }
            }catch (JSONException e){

            }
        }catch (Exception e){

        }
        return sadid;
    }
    public native static boolean iswtfCheckok(Context ctx);

    public static boolean iswtfok(Context ctx)
    {
        return iswtfCheckok(ctx);
    }
    public static String wtf(Context ctx) {
        String sdk = "";
        String sadid = adid(ctx);
        try {
            sdk = wtf(ctx, sadid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("zglog","sdk="+sdk);
        return sdk;
    }
}
