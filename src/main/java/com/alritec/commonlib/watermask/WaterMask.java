/*
 * Process-wide holder of the watermark settings and of the image fetched for them. init must run
 * first: it keeps the JSON and host URL, parses the JSON into a WaterMaskBean with Gson and starts
 * an image load on the caller's UI thread. Picasso delivers that image to a Target, which stores
 * it in maskBitmap. The display methods read the parsed codes and call the given IWaterMask with
 * either the bitmap or the text, plus an opacity percentage. The provide methods return the URL,
 * the text or the opacity as a fraction, for callers that draw the watermark themselves.
 */
package com.alritec.commonlib.watermask;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.alritec.commonlib.R;

public class WaterMask {

  private String value, hostUrl;

  private Context context;
  /**
   * Stays null until Picasso reports a loaded bitmap, so a display call made before that passes
   * null to imgCallBack.
   */
  private Bitmap maskBitmap = null;

  private String curRoutePath = null;
  private WaterMaskBean waterMaskBean;

  public void setCurPath(String curRoutePath) {
    this.curRoutePath = curRoutePath;
  }



  /**
   * Holder idiom: the single instance is created when getInsatance first touches this class, and
   * JVM class initialisation makes that happen once.
   */
  private static class SingletonHolder {
    private static final WaterMask instance = new WaterMask();
  }

  public static final WaterMask getInsatance() {
    return SingletonHolder.instance;
  }


  private WaterMask() {
  }

  public void init(String value, String hostUrl, Activity context) {
    this.value = value;
    this.hostUrl = hostUrl;
    // Only the application context is kept, so the singleton does not hold the Activity; the
    // Activity itself is used just to post the image load onto its UI thread.
    this.context = context.getApplicationContext();
    // Gson returns null for a null string, which makes every display and provide method return
    // early; malformed JSON throws out of init.
    waterMaskBean = new Gson().fromJson(value, WaterMaskBean.class);
    Log.v("WaterMask", value + "====" + hostUrl);
      // The image load starts whatever the content code is, so completeHttp may hand Picasso an
      // empty path.
      context.runOnUiThread(() -> loadBimap());

  }

  public void docDisplayOrNot(IWaterMask watermaskView) {
    if (waterMaskBean == null) return;

    if (!TextUtils.isEmpty(value)) {
      // State "1" enables the watermark; content "2" selects the image and "1" selects the text.
      if ("1".equals(waterMaskBean.getWatermarkState())) {
        if ("2".equals(waterMaskBean.getWatermarkContent())) {
          // Opacity is inverted: "30" passes 70.
          watermaskView.imgCallBack(maskBitmap, viewOpacity());
        } else if ("1".equals(waterMaskBean.getWatermarkContent())) {
          watermaskView.textCallBack(waterMaskBean.getWatermarkText(), viewOpacity());
        }
      }
    }
  }


    // Does not check watermarkState
    public void videoDisplayOrNot(IWaterMask watermaskView) {
        Log.v("WaterMask","11"+waterMaskBean);
        if (waterMaskBean == null) return;
        if (!TextUtils.isEmpty(value)) {
            Log.v("WaterMask", "22"+waterMaskBean.toString());
            Log.v("WaterMask", ""+waterMaskBean.toString());
            if ("2".equals(waterMaskBean.getWatermarkContent())) {
                watermaskView.imgCallBack(maskBitmap, viewOpacity());
            } else if ("1".equals(waterMaskBean.getWatermarkContent())) {
                watermaskView.textCallBack(waterMaskBean.getText(), viewOpacity());
            }
        }
    }



  public void disPlayOrNot(IWaterMask watermaskView) {
    if (waterMaskBean == null) return;
    if (!TextUtils.isEmpty(value)) {
        Log.v("WaterMask", "22"+waterMaskBean.toString());
        if ("1".equals(waterMaskBean.getWatermarkState())) {
        if ("2".equals(waterMaskBean.getWatermarkContent())) {
          watermaskView.imgCallBack(maskBitmap, viewOpacity());
        } else if ("1".equals(waterMaskBean.getWatermarkContent())) {
          watermaskView.textCallBack(waterMaskBean.getText(), viewOpacity());
        }
      }
    }
  }


  private String completeHttp() {

    if (waterMaskBean == null || TextUtils.isEmpty(waterMaskBean.getFile())) return "";

    if (waterMaskBean.getFile().contains("http")) {
      return waterMaskBean.getFile();
    } else {
      return hostUrl + "/" + waterMaskBean.getFile();
    }
  }

  /**
   * Gives a URL only for an enabled image watermark, and "" in every other case.
   */
  public String provideFileUrl() {
    if (waterMaskBean == null) return "";
    if ("1".equals(waterMaskBean.getWatermarkState()) && "2".equals(waterMaskBean.getWatermarkContent())) {
      return completeHttp();
    } else
      return "";
  }

  // The percent passed to the view callbacks: "30" gives 70; an unset opacity gives 100.
  private float viewOpacity() {
    // Callers have already rejected a null bean; an opacity that is not numeric makes
    // Float.parseFloat throw NumberFormatException.
    return TextUtils.isEmpty(waterMaskBean.getOpacity()) ? 100 : 100 - Float.parseFloat(waterMaskBean.getOpacity());
  }

  /**
   * Returns a fraction rather than a percentage, e.g. "30" gives 0.7; an unset opacity gives 0
   * here but 100 in viewOpacity.
   */
  public float provideOpacity() {
    if (waterMaskBean == null) return 0;
    if (TextUtils.isEmpty(waterMaskBean.getOpacity())) return 0;
    return (100 - Float.parseFloat(waterMaskBean.getOpacity())) / 100;
  }


  public String provideText() {
    if (waterMaskBean == null) return "";
    if ("1".equals(waterMaskBean.getWatermarkState())&&
            "1".equals(waterMaskBean.getWatermarkContent())){
      return waterMaskBean.getWatermarkText();
    }
    return "";
  }

  /**
   * Kept in a field because Picasso holds its targets only weakly, and an unreferenced Target
   * could be collected before the load finishes.
   */
  private Target target = new Target() {
    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
      maskBitmap = bitmap;
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
      // The error drawable Picasso passes is ignored, so a failed load leaves no bitmap at all.
      maskBitmap = null;
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }
  };

  /**
   * Public, so it can be called again to reload the image after the settings change.
   */
  public void loadBimap() {
    try {
      Picasso.with(context)
              .load(completeHttp())
              .error(R.mipmap.default_watermark)
              .placeholder(R.mipmap.default_watermark)
              .into(target);
    } catch (Exception e) {
      // If building the request throws, the default watermark is decoded at once from resources
      // instead.
      e.printStackTrace();
      maskBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.default_watermark);
    }

  }

}
