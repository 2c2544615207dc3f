/*
 * Shows a two-hour rain outlook for one location as a generated HTML page in a WebView. The
 * location comes from the launching intent or from a city picker. onResume, the refresh menu item
 * and the city-picker result all build the same forecast URL from lonLat (raw and reformatted by
 * formatLatLon). They fetch it through UrlLoadCallback with rainCallback, which passes the body
 * text to showRainHourPage. That method splits the response on the "xradax" marker into JSON,
 * radar frame names and header/footer HTML. It then builds one page with a weather icon, a
 * Chart.js rainfall chart and a radar slideshow. The lonLat, county and district fields are shared
 * by every load and by the page heading.
 */
package com.norrator.getweatherAPP;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.location.LocationManagerCompat;

import com.norrator.base.WebChromeClientBase;
import com.norrator.base.WebViewActivity;
import com.norrator.getweatherAPP.report.AnalyticsLogger;
import com.google.android.gms.ads.AdSize;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;
import ui.dialog.InfoDialogFragment;

public class detailview extends WebViewActivity {
    /**
     * Coordinates as a "lon,lat" string, sent raw in the lonlat query parameter and reformatted
     * for rlatlon; set from the intent in onCreate or from the picker result.
     */
    private String lonLat = null;
    /**
     * County and district names shown in the page heading; "自動定位" or null is treated as no named
     * place.
     */
    private String county = null;
    private String district = null;
    /**
     * Set when the district menu item opens the picker; nothing in this class clears it, so from
     * then on onResume skips its reload and the picker result does the loading instead.
     */
    private boolean districtSelected = false;
    
    // 處理從 CitiesSELActivity 返回的資料
    private final ActivityResultCallback<ActivityResult> locationResultCallback = result -> {
      // Only a successful result that carries extras is used; a cancelled picker leaves the
      // current location and page unchanged.
      if(RESULT_OK==result.getResultCode() && result.getData()!=null && result.getData().getExtras()!=null) {
          Bundle bundle = result.getData().getExtras();
          
          if(bundle != null) {
              county = bundle.getString("setdefaultcountry");
              district = bundle.getString("setdefaultcity");
              lonLat = bundle.getString("lonlat");
              
              // May be null when the picker returns no or malformed coordinates; the URL is still
              // built and requested.
              String lonLatForURL = formatLatLon(lonLat);
              String fullUrl = "https://forecast.example/rainhour?lonlat=" + lonLat + "&rlatlon=" + lonLatForURL + "&v=v3";
              Log.d("detailview", "rainhour_debug:activityResultCallback - Loading URL: " + fullUrl);
              
              // rainCallback is declared further down, but this lambda reads it only when a result
              // arrives, after construction has finished, so it is already assigned.
              new UrlLoadCallback("309", this.rainCallback).loadUrl(fullUrl);
          }
      }
  };

    private void openCitySelector() {
        Intent intent = new Intent();
        // contextRef is set in onCreate; the launcher is only non-null after onCreate has
        // registered it, hence the guard.
        intent.setClass(contextRef.get(), CitiesSELActivity.class);
        if(cityPickerLauncher != null){
            cityPickerLauncher.launch(intent);
        }
    }

    /**
     * Turns "lon,lat" into longitude with two decimals and latitude with three, e.g.
     * "121.5654,25.0330" becomes "121.57,25.033" and "121.5,25" becomes "121.50,25.000". Returns
     * null for null or empty input, a count of comma parts other than two, unparsable numbers, or
     * out-of-range values.
     */
    private String formatLatLon(String input) {
        if (input == null || input.isEmpty()) {
            Log.e("detailview", "rainhour_debug formatLatLon: input is null or empty");
            return null;
        }
        
        try {
            // 分割經緯度字符串
            String[] parts = input.split(",");
            // A string with three commas, or none, fails here rather than being partly used.
            if (parts.length != 2) {
                Log.e("detailview", "rainhour_debug formatLatLon: Invalid format (expected 'lon,lat'): " + input);
                return null;
            }
            
            // 解析數字 - 注意順序是 lon,lat
            double lon = Double.parseDouble(parts[0].trim());
            double lat = Double.parseDouble(parts[1].trim());
            
            // 驗證經緯度範圍
            if (lon < -180 || lon > 180 || lat < -90 || lat > 90) {
                Log.e("detailview", "rainhour_debug formatLatLon: Invalid coordinate range - lon: " + lon + ", lat: " + lat);
                return null;
            }
            
            // 格式化為要求的精度
            DecimalFormat df2 = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
            DecimalFormat df3 = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.US));
            
            String formattedLon = df2.format(lon);
            String formattedLat = df3.format(lat);
            
            
            return formattedLon + "," + formattedLat;
            
        } catch (NumberFormatException e) {
            Log.e("detailview", "rainhour_debug formatLatLon: Error parsing numbers from: " + input, e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        } catch (Exception e) {
            Log.e("detailview", "rainhour_debug formatLatLon: Unexpected error with: " + input, e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    /**
     * If location is on system-wide, the missing piece is likely this app's own permission, so it
     * opens this app's details screen; otherwise it opens the system location-source screen.
     */
    private void openLocationSettings() {
        try {
            final LocationManager mgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (mgr != null && LocationManagerCompat.isLocationEnabled(mgr)) {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null)));
            } else {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        } catch (Exception ignored) {
            // 靜默處理設定開啟失敗
        }
    }
    
    /**
     * Tells the user that a default location's forecast is shown, with a button that goes to
     * openLocationSettings.
     */
    private void showLocationDialog() {
        try {
            new AlertDialog.Builder(this)
                    .setTitle("未取得定位")
                    .setMessage("目前無法取得您的位置，以下顯示預設位置的降雨預測。\n開啟定位後，即可顯示您所在位置的預測。")
                    .setPositiveButton("去開啟", (dialog, which) -> openLocationSettings())
                    .setNegativeButton("知道了", null)
                    .show();
        } catch (Exception ignored) {
            // 靜默處理對話框顯示失敗
        }
    }
    
    /**
     * Shown until the user accepts once: the flag defaults to true, so a fresh install sees the
     * dialog.
     */
    private void showFirstRunDialog() {
        final SharedPreferences rainPrefs = getSharedPreferences("rainfirst_prefs", Context.MODE_PRIVATE);
        if(rainPrefs.getBoolean("rainkey_first", true)) {
            Bundle args = new Bundle();
            args.putInt("_id", 779);
            
            InfoDialogFragment.newInstance(args, (dialog, which) -> {
                // Declining closes the whole screen without saving anything, so the dialog appears
                // again on the next visit. Accepting stores false so it is not shown again. Any
                // other button does neither.
                if(which==DialogInterface.BUTTON_NEGATIVE) {
                    finish();
                } else if(which==DialogInterface.BUTTON_POSITIVE){
                    rainPrefs.edit().putBoolean("rainkey_first", false).apply();
                    dialog.dismiss();
                }
            }).show(getSupportFragmentManager(), "dialog_getWeather");
        }
    }

    @Override
    protected AdSize getAdSize() {
        // Screen sizes are converted to dp. Shorter screens keep the base class size, and taller
        // ones get a large adaptive anchored banner as wide as the screen.
        DisplayMetrics display = getResources().getDisplayMetrics();
        // Determine the screen width (less decorations) to use for the ad width.
        int widthPixels = display.widthPixels;
        int heightPixels = display.heightPixels;

        float density = getResources().getDisplayMetrics().density;
        // Example: 1080x2400 px at density 2.75 gives about 392.7 x 872.7 dp, so adWidth is 392
        // and, since 872.7 is not below 720, the large banner is used.
        float widthDp = widthPixels / density;
        float heightDp = heightPixels / density;

        int adWidth = (int) widthDp ;

        if (heightDp < 720) {
            return super.getAdSize();
    }else {
            return AdSize.getLargeAnchoredAdaptiveBannerAdSize(detailview.this, adWidth);
    }
}

    /**
     * Builds the complete page from the raw response and loads it into the WebView. If the
     * "xradax" marker is absent, a failure message is shown instead. JSON errors are only
     * recorded, leaving the previous page in place.
     */
    public void showRainHourPage(String response) {
        StringBuilder html = new StringBuilder();
        html.append("<html><head><title>待會下雨嗎?</title><meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\" />");
        html.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"css/style.css\" />");
        html.append("<style type=\"text/css\"></style></head><body><div id=\"content\" style=\"margin: 0px;\">");

        // 檢查返回的資料是否包含必要資訊
        if (!response.contains("xradax")) {
            html.append("<span class=\"graytitle\">資料讀取失敗,請稍候再試</span>");
            final String finalHtml = html.toString();
            // The asset base URL lets the relative css/style.css resolve from the app's assets
            // even on the error page.
            runIfAlive(() -> webView.loadDataWithBaseURL("file:///android_asset/", finalHtml, "text/html", "UTF-8", "http://page.example"));
            return;
        }
        
        try {
            // Expected layout: JSON, then radar frame names joined by "@", then header HTML, then
            // footer HTML. With fewer than four pieces, header and footer stay empty.
            String[] sections = response.split("xradax");
            
            JSONObject jObj = new JSONObject(sections[0]);
            String header = "";
            String footer  = "";
            if (sections.length >= 4) {
                header = sections[2];
                footer = sections[3];
            }
            // Reads result.realtime.skycon for the animated icon, and minutely.description for the
            // text line.
            String skycon = jObj.getJSONObject("result").getJSONObject("realtime").getString("skycon");
            String cur = jObj.getJSONObject("result").getJSONObject("minutely").getString("description");

            // Clean up location names
            String cleanCounty = (county != null && !county.isEmpty() && !"自動定位".equals(county)) ? county : "目前位置";
            String cleanDistrict = (district != null && !"自動定位".equals(district)) ? district : "";
            String locationDisplay = TextUtils.htmlEncode(cleanCounty) + "&nbsp;" + TextUtils.htmlEncode(cleanDistrict);

            // Per-minute precipitation values that feed the chart data array below.
            JSONArray rain_2h = jObj.getJSONObject("result").getJSONObject("minutely").getJSONArray("precipitation_2h");
        
            html.append(header);
            html.append("<table cellspacing=\"0\" cellpadding=\"3\" border=\"0\" bordercolor=\"#111111\"  bgcolor=\"#FAAFBE\" width=\"100%\"><tr>");              
            // 天氣狀態表格
            html.append("<td rowspan=\"2\"><canvas id=\"icon1\" width=\"80\" height=\"80\"></canvas></td>");
            html.append("<td colspan=\"3\"><b><font size=\"6\">").append(locationDisplay).append("</font></b></td>");
            html.append("</tr> <tr>");
            // The description comes from the server, so it is escaped before being placed in the
            // cell.
            html.append("<td><font size=\"5\">").append(TextUtils.htmlEncode(cur)).append("</font></td>");
            html.append("</tr></table>");



            html.append(footer);
            html.append("<script src=\"skycons.js\"></script>");
            html.append("<script>  var skycons = new Skycons({\"monochrome\": false, \"colors\": {\"cloud\": \"#FFF\", \"light_cloud\": \"#FFF\", \"dark_cloud\": \"#FFF\"}, \"resizeClear\": true});");
            // JSONObject.quote turns the skycon value into a quoted, escaped JavaScript string
            // used as the Skycons key.
            html.append("  skycons.add(\"icon1\", Skycons[").append(JSONObject.quote(skycon)).append("]);");
            html.append("  skycons.play();</script>");
            boolean norain = true;
            // 檢查是否有降雨
            for (int i = 0; i < rain_2h.length(); i++) {
                if(!rain_2h.getString(i).equals("0.0")){
                    norain = false;
                    break;
                }
            }

            html.append("<br><span class=\"graytitle\">未來二小時下雨趨勢圖</span><br>");
            
            // Chart.js 降雨圖表
            html.append("<script src=\"chart.umd.min.js\"></script>");
            html.append("<style>");
            html.append("#rain-chart-container{position:relative;width:100%;max-width:600px;margin:10px auto;padding:15px 0px;background:linear-gradient(180deg,#2d3748 0%,#1a202c 100%);border-radius:8px;overflow:hidden;}");
            html.append(".rain-container{position:absolute;top:0;left:0;width:100%;height:100%;pointer-events:none;overflow:hidden;z-index:0;}");
            html.append(".raindrop{position:absolute;width:1.5px;height:18px;background:linear-gradient(180deg,transparent,rgba(96,165,250,0.3));animation:fall linear infinite;border-radius:50%;box-shadow:0 0 2px rgba(96,165,250,0.2);}");
            html.append(".raindrop.heavy{width:2px;height:22px;background:linear-gradient(180deg,transparent,rgba(96,165,250,0.4));box-shadow:0 0 3px rgba(96,165,250,0.25);}");
            html.append("@keyframes fall{to{transform:translateY(100vh);}}");
            html.append("#rain-chart-wrapper{position:relative;width:100%;height:300px;z-index:1;}");
            html.append(".no-rain-overlay{position:absolute;top:50%;left:50%;transform:translate(-50%,-50%);font-size:36px;font-weight:bold;color:rgba(226,232,240,0.6);pointer-events:none;z-index:10;text-shadow:2px 2px 4px rgba(0,0,0,0.3);display:none;}");
            html.append(".no-rain-overlay.show{display:block;}");
            html.append("</style>");
            html.append("<div id=\"rain-chart-container\">");
            html.append("<div class=\"rain-container\"></div>");
            html.append("<div class=\"no-rain-overlay\" id=\"no-rain-text\">目前無雨</div>");
            html.append("<div id=\"rain-chart-wrapper\">");
            html.append("<canvas id=\"rain-chart\"></canvas>");
            html.append("</div>");
            html.append("</div>");
            html.append("<script>");
            // Helper function to get rain level description
            html.append("function getRainLevel(value){");
            html.append("if(value<0.031)return '無雨';");
            html.append("if(value<0.25)return '小雨';");
            html.append("if(value<0.35)return '中雨';");
            html.append("if(value<0.48)return '大雨';");
            html.append("return '暴雨';}");
            html.append("function generateRaindrops(hasRain){");
            html.append("const rainContainer=document.querySelector('.rain-container');");
            html.append("rainContainer.innerHTML='';");
            html.append("if(!hasRain)return;");
            // Draws 40 drops, about 30% heavy, each falling over 0.4 to 1.2 seconds. The negative
            // delay starts each drop partway through its fall, so the rain looks steady at once.
            html.append("for(let i=0;i<40;i++){");
            html.append("const drop=document.createElement('div');");
            html.append("drop.className='raindrop';");
            html.append("if(Math.random()>0.7)drop.classList.add('heavy');");
            html.append("drop.style.left=Math.random()*100+'%';");
            html.append("const duration=Math.random()*0.8+0.4;");
            html.append("drop.style.animationDuration=duration+'s';");
            html.append("drop.style.animationDelay=-(Math.random()*duration)+'s';");
            html.append("rainContainer.appendChild(drop);");
            html.append("}}");
            html.append("function initRainChart(rainData){");
            html.append("const ctx=document.getElementById('rain-chart');");
            html.append("const textColor='#e2e8f0';");
            html.append("const gridColor='rgba(255,255,255,0.1)';");
            html.append("const lineColor='#60a5fa';");
            html.append("const labels=Array.from({length:rainData.length},(_,i)=>i);");
            // The chart treats any value above zero as rain; it decides the "目前無雨" overlay and
            // whether drops are drawn.
            html.append("const hasRain=rainData.some(val=>val>0);");
            html.append("const noRainText=document.getElementById('no-rain-text');");
            html.append("if(!hasRain){noRainText.classList.add('show');}else{noRainText.classList.remove('show');}");
            html.append("generateRaindrops(hasRain);");
            html.append("new Chart(ctx,{");
            html.append("type:'line',");
            html.append("data:{");
            html.append("labels:labels,");
            html.append("datasets:[{");
            html.append("label:'雨量 (mm)',");
            html.append("data:rainData,");
            html.append("fill:true,");
            html.append("backgroundColor:(context)=>{");
            html.append("const ctx=context.chart.ctx;");
            html.append("const gradient=ctx.createLinearGradient(0,0,0,300);");
            html.append("gradient.addColorStop(0,'rgba(96,165,250,0.4)');");
            html.append("gradient.addColorStop(0.5,'rgba(96,165,250,0.2)');");
            html.append("gradient.addColorStop(1,'rgba(34,211,238,0.05)');");
            html.append("return gradient;");
            html.append("},");
            html.append("borderColor:lineColor,");
            html.append("borderWidth:2,");
            html.append("tension:0.4,");
            html.append("pointRadius:0,");
            html.append("pointHoverRadius:4,");
            html.append("pointBackgroundColor:lineColor,");
            html.append("pointBorderColor:'#fff',");
            html.append("pointBorderWidth:2");
            html.append("}]");
            html.append("},");
            html.append("options:{");
            html.append("responsive:true,");
            html.append("maintainAspectRatio:false,");
            html.append("layout:{padding:{left:0,right:0,top:10,bottom:0}},");
            html.append("plugins:{");
            html.append("legend:{display:false},");
            html.append("tooltip:{");
            html.append("mode:'index',");
            html.append("intersect:false,");
            html.append("backgroundColor:'rgba(0,0,0,0.8)',");
            html.append("padding:12,");
            html.append("titleColor:'#fff',");
            html.append("bodyColor:'#fff',");
            html.append("borderColor:'rgba(96,165,250,0.5)',");
            html.append("borderWidth:1,");
            html.append("callbacks:{");
                        html.append("label:(context)=>{");
            html.append("const value=context.parsed.y;");
            html.append("const level=getRainLevel(value);");
            html.append("return `雨量: ${value.toFixed(3)} mm (${level})`;");
            html.append("}");
            html.append("}");
            html.append("}");
            html.append("},");
            html.append("scales:{");
            html.append("x:{");
            html.append("title:{display:true,text:'分鐘',color:textColor,font:{size:14,weight:'bold'}},");
            html.append("ticks:{");
            html.append("color:textColor,");
            html.append("autoSkip:false,");
            html.append("maxRotation:0,");
            html.append("minRotation:0,");
            html.append("callback:function(value,index){");
            // Only every fifteenth index is labelled; index 119, the last of 120 points, is shown
            // as 120 so the axis reads as a full two hours.
            html.append("if(index===0||index===15||index===30||index===45||index===60||index===75||index===90||index===105||index===119){");
            html.append("return index===119?120:index;");
            html.append("}");
            html.append("return '';");
            html.append("}");
            html.append("},");
            html.append("grid:{display:false,offset:false},");
            html.append("offset:false");
            html.append("},");
            html.append("y:{");
            html.append("title:{display:false},");
            html.append("beginAtZero:true,");
            // The axis stops at 0.6, so larger values are drawn at the top edge.
            html.append("max:0.6,");
            html.append("ticks:{");
            html.append("color:textColor,");
            html.append("mirror:true,");
            html.append("z:1,");
            html.append("padding:0,");
            html.append("font:{size:13},");
            html.append("callback:function(value){");
            // The 0.005 tolerance matches tick values that are not exactly equal as floating-point
            // numbers; any other value gets an empty label.
            html.append("if(Math.abs(value-0.031)<0.005)return '無雨';");
            html.append("if(Math.abs(value-0.25)<0.005)return '小雨';");
            html.append("if(Math.abs(value-0.35)<0.005)return '中雨';");
            html.append("if(Math.abs(value-0.48)<0.005)return '大雨';");
            html.append("if(Math.abs(value-0.6)<0.005)return '暴雨';");
            html.append("return '';");
            html.append("}");
            html.append("},");
            // Replaces Chart.js's automatic ticks with the five rain-level boundaries, so the
            // labels above always have matching ticks.
            html.append("afterBuildTicks:function(axis){");
            html.append("axis.ticks=[");
            html.append("{value:0.031},");
            html.append("{value:0.25},");
            html.append("{value:0.35},");
            html.append("{value:0.48},");
            html.append("{value:0.6}");
            html.append("];");
            html.append("},");
            html.append("grid:{color:gridColor,drawBorder:false,offset:false},");
            html.append("border:{display:false}");
            html.append("}");
            html.append("},");
            html.append("interaction:{mode:'nearest',axis:'x',intersect:false}");
            html.append("}");
            html.append("});}");
            // 準備數據數組
            html.append("const rainData=[");
            // Numbers are written straight into a JavaScript array literal. getDouble also accepts
            // numeric strings such as "0.0", and the commas go only between items.
            for (int i = 0; i < rain_2h.length(); i++) {
                html.append(rain_2h.getDouble(i));
                if(i < rain_2h.length() - 1) html.append(",");
            }
            html.append("];");
            html.append("initRainChart(rainData);");
            html.append("</script>");
            

            // 設置動態圖
            String imgs = sections[1];
            // aniimg[0] is the frame shown at once. The others are added only when play is first
            // pressed.
            String[] aniimg = imgs.split("@");
            html.append("<span class=\"graytitle\">雷達回波圖有地形</span>");
            html.append("<script type=\"text/javascript\" src=\"LunchTimeCoder_AutoSlideShow.js\"></script>");
            html.append("<div align=\"center\" id=\"divMainSlideShow1\" style=\"width: 95%; margin:0 auto;border: solid 1px black;align=center;\"></div>");
            html.append("<script type=\"text/javascript\">");
            // initstart makes playani add the remaining frames only the first time; later play
            // presses just restart the slideshow.
            html.append("var initstart= Boolean(true);var autoSlideShow1 = new LunchTimeCoder.AutoSlideShow(\"divMainSlideShow1\",200);");
            html.append("autoSlideShow1.AddImage(");
            html.append(JSONObject.quote("https://www.cwa.gov.tw/Data/radar/" + aniimg[0] + ".png"));
            html.append(");");
            html.append("autoSlideShow1.Stop();");
            html.append("function playani() { if(initstart){ ");
            // The loop walks down by two from the last index, capped at 122, and stops above 1, so
            // it adds every other frame in reverse. For example, 10 names give 9, 7, 5, 3, and 200
            // names give 122, 120, down to 2.
            int start = Math.min(aniimg.length - 1, 122);
            for (int i = start; i > 1; i -= 2) {
                html.append("autoSlideShow1.AddImage(");
                html.append(JSONObject.quote("https://www.cwa.gov.tw/Data/radar/" + aniimg[i] + ".png"));
                html.append(");");
            }
            html.append("initstart=false;}}");
            html.append("</script>");
            html.append("<p align=\"center\">");
            
            html.append("<input type=\"image\" img src=\"https://lh5.googleusercontent.com/");
            html.append("-FLrf6Qxaf4M/U325zTR2kiI/AAAAAAAACUc/radG_HCKubQ/s800/pre.png\"   ");
            html.append("alt=\"<\" onclick=\"autoSlideShow1.Previous();\"/>");
            html.append("<input type=\"image\" img src=\"https://lh3.googleusercontent.com/");
            html.append("-BkCnBItreBs/U325zBmhw1I/AAAAAAAACUU/uoNzX_ebiP0/s800/play.png\"  ");
            html.append("alt=\"播放&nbsp;\" onclick=\"autoSlideShow1.Start();playani();\"/>");
            html.append("<input type=\"image\" img src=\"https://lh5.googleusercontent.com/");
            html.append("-9eghGQl2A-E/U325z9pgbHI/AAAAAAAACUY/O9nsTS6-azk/s800/stop.png\"  ");
            html.append("alt=\"&nbsp;停止&nbsp;\" onclick=\"autoSlideShow1.Stop();\"/>");
            html.append("<input type=\"image\" img src=\"https://lh4.googleusercontent.com/");
            html.append("-LwVhGCsueFc/U325zLs2erI/AAAAAAAACUQ/nBmvDZ3kRdo/s800/next.png\"  ");
            html.append("alt=\"&nbsp;>&nbsp;\" onclick=\"autoSlideShow1.Next();\"/>");
            html.append("<input type=\"image\" img src=\"https://lh6.googleusercontent.com/");
            html.append("-8QngNNfOxyM/U372p-7EA6I/AAAAAAAACUw/lXa98NPeaNg/s800/zoom.png\"  ");
            html.append("alt=\"&nbsp;放大\" onclick=\"javascript:location.href=");
            // The quoted URL sits inside a double-quoted onclick attribute, so it is HTML-encoded
            // after JSON quoting to keep its quote marks from ending the attribute.
            html.append(TextUtils.htmlEncode(JSONObject.quote("https://www.cwa.gov.tw/Data/radar/" + aniimg[0] + ".png"))).append("\"/>");
            html.append("</p>");
            html.append("</div>");
            
            // Footer
            html.append("<div id=\"footer\"><p align=\"center\">Skyline Apps 2015<br>彩雲天氣技術提供<br>以上僅供參考,請勿作為預報用途</p></div><br><br><br><br><br><br><br><br></body></html>");
            // 將所有資料添加到 WebView
            final String finalHtml = html.toString();
            // Posting runs the load on the WebView's thread, whichever thread delivered the
            // response.
            webView.post(() -> webView.loadDataWithBaseURL("file:///android_asset/", finalHtml, "text/html", "UTF-8", "http://page.example"));
        } catch (JSONException e) {
            // 記錄 JSON 解析錯誤
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The weak reference holds the base context that openCitySelector uses to build its
        // intent.
        contextRef = new WeakReference<>(getBaseContext());
        
        // 確保 adContainer 被初始化
        adContainer = findViewById(R.id.adView);
        
        // 獲取傳入的位置資料
        if (this.getIntent() != null) {
            // Coordinates and names arrive in a nested bundle. Without it all three stay null,
            // which triggers the location dialog below.
            Bundle passedInBundle = this.getIntent().getBundleExtra("_key_bundle_location_information");
            if (passedInBundle != null) {
                lonLat = passedInBundle.getString("_key_lat_and_lon");
                county = passedInBundle.getString("_key_county");
                district = passedInBundle.getString("_key_district");
            }
        }

        // Show dialog if location is not enabled
        if(county == null || county.isEmpty() || "自動定位".equals(county)){
            showLocationDialog();
        }
        
        // 初始化 WebView
        initWebView(webView);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float dpWidth = metrics.widthPixels / metrics.density;
        // Scales against a 320 dp baseline: a 600 dp wide screen gives 1.875, so the page starts
        // at 180%. A 411 dp screen gives about 1.28 and keeps the default.
        double scalePercent = (dpWidth / 320);
        if (webView != null) {
            if(scalePercent > 1.8){
                webView.setInitialScale(180);
            } else if(scalePercent > 1.5){
                webView.setInitialScale(150);
            }
            // 創建 WebViewClient
            RainWebViewClient webViewClient = new RainWebViewClient(this);
            webView.setWebViewClient(webViewClient);
            WebChromeClientBase webChromeClient = new WebChromeClientBase();
            webChromeClient.setActionBar(actionBar);
            webChromeClient.setActivity(this);
            webView.setWebChromeClient(webChromeClient);
        }
        
        // 使用 Activity Result API 初始化 launcher
        cityPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), locationResultCallback);
        
        // Show first run dialog for rain hour feature
        showFirstRunDialog();
        
        loadBannerAd(getString(R.string.admob_banner_1_ad_unit_id));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_detailview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen. Refresh reloads with the current lonLat. The district item opens
        // the picker and marks districtSelected.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.menu_refresh){
            String lonLatForURL= formatLatLon(lonLat);
            String fullUrl = "https://forecast.example/rainhour?lonlat=" + lonLat + "&rlatlon=" + lonLatForURL + "&v=v3";
            Log.d("detailview", "rainhour_debug:menu_refresh - Loading URL: " + fullUrl);
            new UrlLoadCallback("123", rainCallback).loadUrl(fullUrl);
            return true;
        }
        if(id ==  R.id.menu_district){
            districtSelected = true;
            openCitySelector();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreate as well, so the first load normally happens here.
        AnalyticsLogger.logScreenView(this, "待會下雨嗎");
        // Once the picker has been used, reloading here would race the picker's own load, so it is
        // skipped.
        if(!districtSelected) {
            String lonLatForURL = formatLatLon(lonLat);
            String fullUrl = "https://forecast.example/rainhour?lonlat=" + lonLat + "&rlatlon=" + lonLatForURL + "&v=v3";
            
            Log.d("detailview", "rainhour_debug:onResume - Loading URL: " + fullUrl);
            
            new UrlLoadCallback("101", rainCallback).loadUrl(fullUrl);
        }
    }


    // 自定義 WebViewClient 類別，實現 handleUrl 方法
    private static class RainWebViewClient extends ErrorHandlingWebViewClient {
        public RainWebViewClient(Context context) {
            super(context);
        }
        
        /**
         * Returning false lets the WebView open every link itself, including the zoom button's
         * radar image.
         */
        @Override
        protected boolean handleUrl(WebView webView, String url) {
            // Rain hour 不需要特殊的 URL 處理，讓 WebView 正常處理所有 URL
            return false;
        }
    }

    /**
     * Shared by every load in this class. Both outcomes hide the progress indicator; failures are
     * only recorded, so the old page stays visible.
     */
    private final retrofit2.Callback<ResponseBody> rainCallback = new retrofit2.Callback<ResponseBody>() {
        @Override
        public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
            showProgress(false);
            FirebaseCrashlytics.getInstance().recordException(t);
        }

        @Override
        public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
            showProgress(false);
            try {
                // Retrofit gives a null body for unsuccessful HTTP codes, so such responses render
                // nothing.
                ResponseBody body = response.body();
                if (body != null) {
                    try {
                        // Reading the whole body can throw IOException, which is recorded below.
                        // The finally block closes the body whether or not rendering succeeds.
                        String responseData = body.string();
                        showRainHourPage(responseData);
                    } finally {
                        body.close();
                    }
                }
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    };

}
