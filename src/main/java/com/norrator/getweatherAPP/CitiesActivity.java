/*
 * Lets the user pick a county and a district from two linked scroll wheels, and returns the choice
 * to the calling screen. It starts from indexes saved in the default shared preferences. The
 * county wheel uses its own adapter, which draws a region icon beside each name. The district
 * wheel is rebuilt from the matching row of cityNames when the county changes, and the scrolling
 * flag shared by the two listeners holds that rebuild back until a scroll ends. ButtonMethod reads
 * both wheel positions as indexes into the same two arrays, so countryNames and cityNames must
 * stay aligned row for row.
 */
package com.norrator.getweatherAPP;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.norrator.base.RegionAwareBase;
import com.norrator.base.StateManager;
import com.norrator.base.SystemBarUtils;

import java.lang.ref.WeakReference;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class CitiesActivity extends AppCompatActivity {

	private WheelView country;
	private WheelView city;
	private CheckBox noticecbox;
	/**
	 * True between onScrollingStarted and onScrollingFinished. While it is set, the changing
	 * listener skips the refill, so a fling across many counties rebuilds the district wheel once,
	 * at the end.
	 */
	private boolean scrolling = false;

	/**
	 * Position i here names the county whose districts are row i of cityNames. Entry 0 is paired
	 * with a one-entry row.
	 */
	private final String[] countryNames = new String[] { "自動定位", "基隆市", "臺北市",
			"新北市", "桃園市", "新竹縣", "新竹市", "宜蘭縣", "臺中市", "苗栗縣", "彰化縣", "雲林縣", "南投縣",
			"嘉義縣", "嘉義市", "臺南市", "高雄市", "屏東縣", "花蓮縣", "臺東縣", "澎湖縣", "金門縣", "連江縣" };

	/**
	 * Holds 23 rows, one per countryNames entry and in the same order. Both wheel indexes are read
	 * against this table, so adding a county means adding a row here and a drawable in
	 * countryflags.
	 */
	private final String cityNames[][] = new String[][] { new String[] { "自動定位" },
			new String[] { "中山區", "仁愛區", "信義區", "中正區", "暖暖區", "安樂區", "七堵區" },
			new String[] { "總統府", "士林區", "南港區", "中山區", "中正區", "北投區", "文山區",
					"大安區", "大同區", "萬華區", "松山區", "信義區", "內湖區" },
			new String[] { "板橋區", "萬里區", "土城區", "貢寮區", "三重區", "中和區", "樹林區",
					"三芝區", "瑞芳區", "蘆洲區", "平溪區", "三峽區", "鶯歌區", "林口區", "石門區",
					"雙溪區", "深坑區", "泰山區", "新莊區", "烏來區", "坪林區", "永和區", "八里區",
					"五股區", "淡水區", "新店區", "石碇區", "汐止區", "金山區" },
			new String[] { "中壢區", "桃園區", "平鎮區", "龜山區", "八德區", "蘆竹區", "新屋區",
					"龍潭區", "楊梅區", "大溪區", "大園區", "觀音區", "復興區" },
			new String[] { "五峰鄉", "峨眉鄉", "尖石鄉", "寶山鄉", "新豐鄉", "北埔鄉", "橫山鄉",
					"關西鎮", "竹東鎮", "湖口鄉", "芎林鄉", "竹北市", "新埔鎮" },
			new String[] { "北區", "香山區", "東區" },
			new String[] { "蘇澳鎮", "礁溪鄉", "壯圍鄉", "三星鄉", "冬山鄉", "頭城鎮", "羅東鎮",
					"宜蘭市", "南澳鄉", "五結鄉", "員山鄉", "大同鄉" },
			new String[] { "大肚區", "中區", "東區", "烏日區", "豐原區", "潭子區", "神岡區",
					"西屯區", "大甲區", "后里區", "梧棲區", "南屯區", "外埔區", "大雅區", "大里區",
					"清水區", "霧峰區", "龍井區", "和平區", "石岡區", "大安區", "西區", "東勢區",
					"北屯區", "南區", "沙鹿區", "新社區", "太平區", "北區" },
			new String[] { "苑裡鎮", "通霄鎮", "銅鑼鄉", "造橋鄉", "三義鄉", "後龍鎮", "頭屋鄉",
					"西湖鄉", "泰安鄉", "頭份市", "獅潭鄉", "大湖鄉", "竹南鎮", "公館鄉",
					"三灣鄉", "卓蘭鎮", "南庄鄉", "苗栗市" },
			new String[] { "秀水鄉", "福興鄉", "社頭鄉", "大村鄉", "二林鎮", "彰化市", "二水鄉",
					"芬園鄉", "北斗鎮", "田中鎮", "埔鹽鄉", "線西鄉", "伸港鄉", "溪湖鎮", "永靖鄉",
					"鹿港鎮", "員林市", "溪州鄉", "花壇鄉", "埤頭鄉", "和美鎮", "竹塘鄉",
					"埔心鄉", "田尾鄉", "芳苑鄉", "大城鄉" },
			new String[] { "土庫鎮", "褒忠鄉", "虎尾鎮", "斗六市", "元長鄉", "四湖鄉", "麥寮鄉",
					"崙背鄉", "大埤鄉", "西螺鎮", "莿桐鄉", "古坑鄉", "北港鎮", "二崙鄉", "水林鄉",
					"口湖鄉", "林內鄉", "東勢鄉", "斗南鎮", "臺西鄉" },
			new String[] { "竹山鎮", "水里鄉", "國姓鄉", "鹿谷鄉", "埔里鎮", "名間鄉", "草屯鎮",
					"仁愛鄉", "魚池鄉", "信義鄉", "中寮鄉", "集集鎮", "南投市" },
			new String[] { "竹崎鄉", "阿里山鄉", "鹿草鄉", "民雄鄉", "大埔鄉", "溪口鄉", "梅山鄉",
					"朴子市", "番路鄉", "中埔鄉", "太保市", "東石鄉", "新港鄉", "布袋鎮",
					"大林鎮", "義竹鄉", "水上鄉", "六腳鄉" },
			new String[] { "西區", "東區" },
			new String[] { "龍崎區", "山上區", "仁德區", "新市區", "佳里區", "善化區", "東山區",
					"左鎮區", "東區", "南化區", "關廟區", "北區", "官田區", "玉井區", "下營區",
					"鹽水區", "楠西區", "學甲區", "麻豆區", "六甲區", "安南區", "白河區", "永康區",
					"中西區", "後壁區", "新化區", "大內區", "歸仁區", "柳營區", "西港區", "七股區",
					"新營區", "北門區", "安平區", "南區", "安定區", "將軍區" },
			new String[] { "楠梓區", "美濃區", "六龜區", "那瑪夏區", "鼓山區", "茄萣區", "彌陀區",
					"路竹區", "前金區", "鳥松區", "仁武區", "林園區", "鹽埕區", "甲仙區", "新興區",
					"大樹區", "永安區", "左營區", "桃源區", "杉林區", "小港區", "旗津區", "茂林區",
					"田寮區", "鳳山區", "橋頭區", "三民區", "內門區", "燕巢區", "大寮區", "梓官區",
					"阿蓮區", "大社區", "旗山區", "苓雅區", "湖內區", "前鎮區", "岡山區" },
			new String[] { "崁頂鄉", "竹田鄉", "佳冬鄉", "里港鄉", "枋山鄉", "枋寮鄉", "東港鎮",
					"三地門鄉", "霧臺鄉", "鹽埔鄉", "南州鄉", "九如鄉", "林邊鄉", "獅子鄉", "萬巒鄉",
					"新埤鄉", "滿州鄉", "來義鄉", "車城鄉", "泰武鄉", "恆春鎮", "瑪家鄉", "高樹鄉",
					"春日鄉", "萬丹鄉", "內埔鄉", "新園鄉", "潮州鎮", "屏東市", "琉球鄉",
					"麟洛鄉", "牡丹鄉", "長治鄉" },
			new String[] { "壽豐鄉", "新城鄉", "秀林鄉", "吉安鄉", "花蓮市", "富里鄉", "豐濱鄉",
					"瑞穗鄉", "光復鄉", "萬榮鄉", "玉里鎮", "鳳林鎮", "卓溪鄉" },
			new String[] { "金峰鄉", "臺東市", "鹿野鄉", "海端鄉", "綠島鄉", "池上鄉", "卑南鄉",
					"長濱鄉", "太麻里鄉", "蘭嶼鄉", "東河鄉", "關山鎮", "成功鎮", "達仁鄉",
					"延平鄉", "大武鄉" },
			new String[] { "望安鄉", "湖西鄉", "馬公市", "西嶼鄉", "白沙鄉", "七美鄉" },
			new String[] { "烈嶼鄉", "金城鎮", "金湖鎮", "金沙鎮", "金寧鄉", "烏坵鄉" },
			new String[] { "南竿鄉", "莒光鄉", "北竿鄉", "東引鄉" } };

	/**
	 * Supplies the county wheel. Its item count and text both come from countryNames, and each row
	 * is drawn with a region icon.
	 */
	private class CountryWheelAdapter extends AbstractWheelTextAdapter {

		/**
		 * This is indexed by the same position as countryNames, so it must keep 23 entries. A
		 * shorter array throws ArrayIndexOutOfBoundsException in getItem.
		 */
		private int[] countryflags = new int[] { R.drawable.auto, R.drawable.north, R.drawable.north,
				R.drawable.north, R.drawable.north, R.drawable.north, R.drawable.north,
				R.drawable.north, R.drawable.central, R.drawable.central, 
				R.drawable.central, R.drawable.central,R.drawable.central,
				R.drawable.south, R.drawable.south, R.drawable.south, R.drawable.south, 
				R.drawable.south, R.drawable.east, R.drawable.east, R.drawable.isand, 
				R.drawable.isand, R.drawable.isand };

		CountryWheelAdapter(Context context) {
			super(context, R.layout.country_layout, R.id.country_name);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// The parent inflates or reuses a country_layout view and sets its text from
			// getItemText. The icon is then set on that same view, so a recycled view shows the
			// icon for the new index.
			View view = super.getItem(index, cachedView, parent);
			ImageView img = view.findViewById(R.id.flag);
			img.setImageResource(countryflags[index]);
			return view;
		}

		@Override
		public int getItemsCount() {
			return countryNames.length;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return countryNames[index];
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cities_layout);
		
		SystemBarUtils.fillStatusBar(this, Color.rgb(33,98,159));
		
		prefs = PreferenceManager.getDefaultSharedPreferences(CitiesActivity.this);
		// A missing key gives 0, which is the first county. Its row holds only one district, so a
		// city index of 0 is valid for it.
		int countryItem = prefs.getInt("setdefaultcountryitem", 0);
		int cityItem = prefs.getInt("setdefaultcityitem", 0);

		noticecbox = findViewById(R.id.changeNotice);
		boolean checked = prefs.getBoolean("placechangenotice", false);
		noticecbox.setChecked(checked);
		country = findViewById(R.id.country);
		// Shows five rows at a time. The selected row is the one in the middle.
		country.setVisibleItems(5);
		country.setViewAdapter(new CountryWheelAdapter(this));
		city = findViewById(R.id.city);
		city.setVisibleItems(5);

		// refill the city wheel right away unless the country wheel is still being scrolled
		country.addChangingListener((wheel, oldValue, newValue) -> {
			if (!scrolling) {
				populateWheel(city,cityNames,newValue);
			}
		});

		// When a scroll ends, the district wheel is rebuilt once from wherever the county wheel
		// came to rest.
		country.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				scrolling = true;
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				scrolling = false;
				populateWheel(city,cityNames,country.getCurrentItem());
			}
		});

		// The city item is set last. Any refill caused by the country change centres the city
		// wheel, so setting the city first would lose the saved city. The wheel starts on item
		// 0, which fires no change, so the city wheel is filled first.
		populateWheel(city,cityNames,countryItem);
		country.setCurrentItem(countryItem);
		city.setCurrentItem(cityItem);
	}

	/**
	 * Installs a new adapter built from row wheelIndex and centres the wheel on it. For example, a
	 * 3-entry row gives 3/2 = 1, the middle item, and a 1-entry row gives 0. wheelIndex must be a
	 * valid row of array.
	 */
	private void populateWheel(WheelView wheel,String [][]array,int wheelIndex)
	{
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(CitiesActivity.this,array[wheelIndex]);
		// Sets the district text size to 18 on each new adapter.
		adapter.setTextSize(18);
		wheel.setViewAdapter(adapter);
		wheel.setCurrentItem(array[wheelIndex].length/2);
	}
		
	/**
	 * Acts on the id of the clicked view. preview returns the choice without saving it. ok saves
	 * the choice through StateManager, returns it and tells the application. cancel closes the
	 * screen without setting a result here.
	 */
	public void ButtonMethod(View view)
	{
		boolean changeNotice = noticecbox.isChecked();
		switch (view.getId()) {
		case R.id.preview:
			Intent intent = new Intent();
			// Both lookups read the county wheel's current item, so the district index is taken
			// from that county's row.
			intent.putExtra("setdefaultcountry",countryNames[country.getCurrentItem()]);
			intent.putExtra("setdefaultcity",cityNames[country.getCurrentItem()][city.getCurrentItem()]);
			intent.putExtra("placechangenotice", changeNotice);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.ok:
			Context base =getBaseContext();
			// base is still held by a local variable, so each get() below returns it.
			WeakReference<Context> wrcontext = new WeakReference<Context>(base);
			
			// Stores both the names and the raw wheel indexes, along with the notice checkbox
			// state.
			StateManager.saveDefaultSelection(wrcontext.get(),
					countryNames[country.getCurrentItem()],
					cityNames[country.getCurrentItem()][city.getCurrentItem()],
					changeNotice,
					country.getCurrentItem(),
					city.getCurrentItem());

			// Carries the same three extras as preview, so the caller reads one result format from
			// either button.
			intent = new Intent();
			intent.putExtra("setdefaultcountry",countryNames[country.getCurrentItem()]);
			intent.putExtra("setdefaultcity",cityNames[country.getCurrentItem()][city.getCurrentItem()]);
			intent.putExtra("placechangenotice", changeNotice);
			setResult(RESULT_OK, intent);

			StateManager.saveDefaultLocation(wrcontext.get(),
					countryNames[country.getCurrentItem()],
					cityNames[country.getCurrentItem()][city.getCurrentItem()]);

			// This cast throws ClassCastException if the application object is not a
			// RegionAwareBase.
			RegionAwareBase wrapper = (RegionAwareBase) getApplication();
			wrapper.setSelectedRegion(countryNames[country.getCurrentItem()],
					cityNames[country.getCurrentItem()][city.getCurrentItem()]);

			finish();
			break;
		case R.id.cancel:
			finish();
			break;
		}
	}

	/**
	 * Set in onCreate and read only there, to restore the wheels and the checkbox.
	 */
	SharedPreferences prefs;
}
