/*
 * Supplies the fixed text a weather client loads. Two builders assemble the query address for a
 * weather service, and getPageHtml maps an integer key to either a complete HTML document or a
 * bare service address. All three methods are static and the class keeps no fields, so no state
 * passes between calls and they may be made in any order. Both builders begin from the same base
 * query and return it unchanged when either location code is missing. The pages that carry inline
 * scripts find their elements by id, so ids in the markup and in the script must change together.
 */
package com.norrator.getweatherAPP;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Declared abstract with only static methods and no access modifier. It is used through its class
 * name, cannot itself be instantiated, and is reachable only from inside its package.
 */
abstract class WeatherPages {

	// Weather service URL; location parameters are only added when both ct and lc are given
	static String buildWeatherUrl(double lat, double lon, String nat, String ct, String lc,
			String pst, String rut) {
		// At least one integer digit and exactly three decimals, with the default rounding of
		// DecimalFormat. For example, 25.03456 gives "25.035", 121.5 gives "121.500" and 0.0004
		// gives "0.000", with a point whatever the default locale.
		NumberFormat fmt = new DecimalFormat("######0.000", DecimalFormatSymbols.getInstance(Locale.US));
		// Both codes must be non-null and non-empty, and null is tested before isEmpty so a null
		// never reaches the method call. If either code is missing, the whole location block is
		// dropped, coordinates included. For example, ct "A" with lc "" returns the bare base,
		// exactly as if lat, lon, nat, pst and rut had never been passed.
		if (ct == null || ct.isEmpty() || lc == null || lc.isEmpty()) {
			// The base literal appears in this method, in buildCityUrl and in case 51 of
			// getPageHtml, so changing the service address means editing every copy.
			return "https://forecast.example/weather_grab?s=t&hl=zh_tw&os=and&v=a28";
		}
		// Parameters go out in a fixed order: ct, lc, raw lat and lon, their three-decimal forms
		// as slat and slon, then nat, pst and rut. The raw values come from string concatenation,
		// which uses Double.toString, so they keep full precision and switch to exponent form
		// below 0.001. For example, lat 25.03456 gives "&lat=25.03456&slat=25.035", while 0.0004
		// gives "&lat=4.0E-4&slat=0.000". String arguments are inserted exactly as passed: a null
		// nat, pst or rut becomes the text "null", and any escaping a value needs has to happen
		// before the call.
		return "https://forecast.example/weather_grab?s=t&hl=zh_tw&os=and&v=a28"
					+ "&ct=" + ct
					+ "&lc=" + lc
					+ "&lat=" + lat
					+ "&lon=" + lon
					+ "&slat=" + fmt.format(lat)
					+ "&slon=" + fmt.format(lon)
					+ "&nat=" + nat
					+ "&pst=" + pst
					+ "&rut=" + rut;
	}

	// Weather service URL for a city; ct and lc are only added when both are given
	static String buildCityUrl(String ct, String lc) {
		// Follows the same rule as buildWeatherUrl: both codes need at least one character,
		// otherwise the base address comes back unchanged. For example, buildCityUrl(null, "5")
		// and buildCityUrl("", "") both return the base.
		if (ct == null || ct.isEmpty() || lc == null || lc.isEmpty())
			return "https://forecast.example/weather_grab?s=t&hl=zh_tw&os=and&v=a28";

		// Only the two codes are appended, ct first and then lc, so buildCityUrl("A", "B") ends in
		// "&ct=A&lc=B". No coordinates or other parameters are sent on this path.
		return "https://forecast.example/weather_grab?s=t&hl=zh_tw&os=and&v=a28" + "&ct=" + ct + "&lc="
					+ lc;
	}

	// Built-in HTML pages (1-7) and service URLs (50, 51)
	static String getPageHtml(int which) {
		// Every branch, the default included, assigns a non-null literal to page, so it is
		// definitely assigned at the return and the method never returns null.
		String page;
		// Keys 1 to 7 select HTML documents, and 50 and 51 select service addresses. The result is
		// plain text either way, so only the key tells the caller which kind it got. Keys between
		// and beyond these, such as 0, 8, 49 or 52, reach the default branch.
		switch (which) {
		// The main page holds three panels, weather, envm and other, and only weather starts
		// visible because the other two carry display:none. The inline show_swich takes a single
		// letter and shows the panel it names while hiding the rest. For example, show_swich("e")
		// sets envm to block and weather and other to none, and any letter other than w, e or o
		// hides all three. Links whose host is a single word with no domain, and the relative
		// stylesheet, images and two script files, depend on how the loading view resolves them.
		case 1:
			// The four write functions are how the page changes after it loads. Each hands its
			// argument to writeContentIntoElement with a fixed id: weatherResult, homelist,
			// envlist or infolist. That function logs the call, sets the element's innerHTML
			// inside a try block, and logs instead of throwing if the assignment fails or the
			// element is absent. The tables in weatherResult, filled with loading images and
			// non-breaking spaces, are placeholders that the first writeweather call replaces
			// wholesale. Likewise homelist, envlist and infolist lose their menus when their
			// writer runs.
			page = "<html><head><meta " +
						"content=\"minimum-scale=1.0, width=device-width, " +
						"maximum-scale=0.6667, user-scalable=no\" " +
						"name=\"viewport\">" +
					"<meta " +
						"content=\"text/html; charset=utf-8\" " +
						"http-equiv=\"Content-Type\">" +
					"<link " +
						"rel=\"stylesheet\" " +
						"type=\"text/css\" " +
						"href=\"css/style.css\">" +
					"<title>&#35264;&#22825;&#27683;</title>" +
					"<script type=\"text/javascript\">" +
						"function show_swich(e){" +
							"var t=document.getElementById(\"weather\")," +
							"n=document.getElementById(\"envm\")," +
							"o=document.getElementById(\"other\");" +
							"t.style.display=\"w\"==e?\"block\":\"none\"," +
							"n.style.display=\"e\"==e?\"block\":\"none\"," +
							"o.style.display=\"o\"==e?\"block\":\"none\"" +
						"}" +

						"function writeweather(e){" +
							"writeContentIntoElement(\"weatherResult\",e)" +
						"}" +

						"function writehome(e){" +
							"writeContentIntoElement(\"homelist\",e)" +
						"}" +

						"function writeenv(e){" +
							"writeContentIntoElement(\"envlist\",e)" +
						"}" +

						"function writeinfo(e){" +
							"writeContentIntoElement(\"infolist\",e)" +
						"}" +

						"function writeContentIntoElement(t,e){" +
							"console.log(\"writeContentIntoElement(\"+t+\" invoked!!\"),console.log(e);" +
							"var n=document.getElementById(t);" +
							"if(n)try{" +
								"n.innerHTML=e" +
							"}catch(e){" +
								"console.log(\"--\"+t+\"--\"),console.log(e)" +
							"}else console.log(\"element:weatherResult not ready!!!\")" +
						"}" +
					"</script>" +
					"<style type=\"text/css\">" +
					".divCenter{" +
						"margin:0 auto;" +
						"width:300px" +
					"}" +
					"</style>" +
					"<script type=\"text/javascript\" src=\"radar_card.js\"></script>" +
					"<script type=\"text/javascript\" src=\"map_entry.js\"></script>" +
					"</head><body>" +

					"<div id=\"content\" style=\"margin:0;padding:0\">" +

						"<div id=\"weather\">" +
							"<div id=\"weatherResult\">" +
								"<table " +
									"cellspacing=\"0\" " +
									"cellpadding=\"3\" " +
									"border=\"0\" " +
									"bordercolor=\"#111111\" " +
									"bgcolor=\"#FAAFBE\" " +
									"width=\"100%\">" +
									"<tr>" +
										"<td rowspan=\"2\">" +
											"<img " +
												"height=\"31\" " +
												"src=\"images/loadding.png\" " +
												"width=\"38\">" +
										"</td>" +
										"<td colspan=\"3\">" +
											"<strong></strong>" +
											"<div id=\"errResult\"></div>&nbsp;" +
										"</td>" +
									"</tr>" +
									"<tr>" +
										"<td>&nbsp;<br>&nbsp;</td>" +
									"</tr>" +
								"</table>" +
								"<table " +
									"cellspacing=\"0\" " +
									"cellpadding=\"3\" " +
									"border=\"0\" " +
									"bordercolor=\"#111111\" " +
									"bgcolor=\"#FFFFFF\" " +
									"width=\"100%\">" +
									"<tr>" +
										"<td align=\"center\" bgcolor=\"#FFF8C6\">&nbsp;</td>" +
										"<td align=\"center\">&nbsp;</td>" +
										"<td align=\"center\" bgcolor=\"#FFF8C6\">&nbsp;</td>" +
										"<td align=\"center\">&nbsp;</td>" +
									"</tr>" +
									"<tr>" +
										"<td align=\"center\" bgcolor=\"#FFF8C6\">" +
											"<img " +
												"height=\"31\" " +
												"src=\"images/loadding.png\" " +
												"width=\"38\">" +
										"</td>" +
										"<td align=\"center\">" +
											"<img " +
												"height=\"31\" " +
												"src=\"images/loadding.png\" " +
												"width=\"38\">" +
										"</td>" +
										"<td align=\"center\" bgcolor=\"#FFF8C6\">" +
											"<img " +
												"height=\"31\" " +
												"src=\"images/loadding.png\" " +
												"width=\"38\">" +
										"</td>" +
										"<td align=\"center\">" +
											"<img " +
												"height=\"31\" " +
												"src=\"images/loadding.png\" " +
												"width=\"38\">" +
										"</td>" +
									"</tr>" +
									"<tr>" +
										"<td align=\"center\" bgcolor=\"#FFF8C6\">&nbsp;</td>" +
										"<td align=\"center\">&nbsp;</td>" +
										"<td align=\"center\" bgcolor=\"#FFF8C6\">&nbsp;</td>" +
										"<td align=\"center\">&nbsp;</td>" +
									"</tr>" +
									"<tr>" +
										"<td align=\"center\" bgcolor=\"#FFF8C6\">" +
											"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" +
										"</td>" +
										"<td align=\"center\">" +
											"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" +
										"</td>" +
										"<td align=\"center\" bgcolor=\"#FFF8C6\">" +
											"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" +
										"</td>" +
										"<td align=\"center\">" +
											"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" +
										"</td>" +
									"</tr>" +
								"</table>" +
								"<br><br>" +
							"</div>" +

							"<div id=\"homelist\">" +
								"<span class=\"graytitle\">&#22825;&#27683;&#35264;&#28204;</span>" +
								"<ul class=\"pageitem\">" +

									"<li class=\"menu\">" +
										"<a href=\"http://xsat\">" +
											"<img src=\"images/satlite.png\">" +
											"<span class=\"name\">&#34907;&#26143;&#38642;&#22294;</span>" +
										"</a>" +
									"</li>" +

									"<li class=\"menu\">"+
										"<a href=\"http://bxja.forecast-app.example/cwb_show"+"?t=rainmax\">"+
											"<img src=\"images/umbrl.jpg\">"+
												"<span class=\"name\">&#29694;&#22312;&#19979;&#38632;&#21966;?</span>"+
										"</a>"+
									"</li>" +

									"<li class=\"menu\">"+
										"<a href=\"http://bxja.forecast-app.example/cwb_show"+"?t=rain\">"+
											"<img src=\"images/rain.jpg\">"+
												"<span class=\"name\">&#32047;&#31309;&#38632;&#37327;&#22294;</span>"+
										"</a>"+
									"</li>"+

									"<li class=\"menu\">"+
										"<a href=\"http://xja.forecast-app.example/cwb_show"+"?t=temp\">"+
											"<img src=\"images/temp.png\">"+
												"<span class=\"name\">&#28331;&#24230;&#20998;&#24067;&#22294;</span>"+
										"</a>"+
									"</li>"+

									"<li class=\"menu\">"+
										"<a href=\"http://bxja.forecast-app.example/taiwan/radient.html"+"\">"+
											"<img src=\"images/weather.png\">"+
												"<span class=\"name\">&#32043;&#22806;&#32218;</span>"+
										"</a>"+
									"</li>"+

									"<li class=\"menu\">"+
										"<a href=\"http://bxja.forecast-app.example/taiwan/rada.html"+"\">"+
											"<img src=\"images/rada.jpg\">"+
												"<span class=\"name\">&#38647;&#36948;&#22238;&#27874;</span>"+
										"</a>"+
									"</li>"+

								"</ul>"+
								"<span class=\"graytitle\">&#22825;&#27683;&#38928;&#22577;</span>"+
								"<ul class=\"pageitem\">"+
									"<li class=\"menu\">"+
										"<a href=\"http://vja.forecast-app.example/tv_show"+"?os=and&v=a1\">"+
											"<img src=\"images/getweather_tv.png\">"+
												"<span class=\"name\">&#35264;&#22825;&#27683;&#24433;&#38899;&#21488;</span>"+
										"</a>"+
									"</li>"+

									"<li class=\"menu\">"+
										"<a href=\"http://xja.forecast-app.example/data_show"+"?t=itenki&os=and"+"\">"+
											"<img src=\"images/dr32.png\">"+
												"<span class=\"name\">&#27683;&#35937;&#36948;&#20154;</span>"+
										"</a>"+
									"</li>"+

									"<li class=\"menu\">"+
										"<a href=\"http://xja.forecast-app.example/data_show"+"?t=lhelp"+"\">"+
											"<img src=\"images/msg.png\">"+
												"<span class=\"name\">&#22825;&#27683;&#23567;&#24171;&#25163;</span>"+
										"</a>"+
									"</li>"+

									"<li class=\"menu\">"+
										"<a href=\"http://bxja.www.cwb.gov.tw/pda/forecast/index.htm"+"\">"+
											"<img src=\"images/star.png\">"+
												"<span class=\"name\">&#20013;&#22830;&#27683;&#35937;&#23616;&#26381;&#21209;</span>"+
										"</a>"+
									"</li>"+

									"<li class=\"menu\">"+
										"<a href=\"http://xforcastpic\">"+
											"<img src=\"images/ana.png\">"+
												"<span class=\"name\">&#20998;&#26512;&#21450;&#38928;&#28204;&#22294;</span>"+
										"</a>"+
									"</li>"+
								"</ul>"+
								"</div>"+
							"</div>"+

							"<div id=\"envm\" style=\"display:none\">"+
							"<div id=\"envlist\">"+
								"<span class=\"graytitle\">&#29872;&#22659;&#35264;&#28204;</span>"+
								"<ul class=\"pageitem\">"+
									"<li class=\"menu\">"+
										"<a href=\"http://bxja.taqm.epa.gov.tw/taqm/Chart/PsiMap/map.aspx"+"\">"+
											"<img src=\"images/airpul.png\">"+
												"<span class=\"name\">&#31354;&#27683;&#27745;&#26579;&#25351;&#27161;</span>"+
										"</a>"+
									"</li>"+

									"<li class=\"menu\">"+
										"<a href=\"http://bxja.taqm.epa.gov.tw/taqm/Chart/PM25/map.aspx"+"\">"+
											"<img src=\"images/mask.png\">"+
												"<span class=\"name\">&#32048;&#25080;&#28014;&#24494;&#31890;</span>"+
										"</a>"+
									"</li>"+

									"<li class=\"menu\">"+
										"<a href=\"http://bxja.taqm.epa.gov.tw/taqm/Chart/O3_8/map.aspx"+"\">"+
											"<img src=\"images/o3.png\">"+
												"<span class=\"name\">&#33261;&#27687;8&#23567;&#26178;</span>"+
										"</a>"+
									"</li>"+

									"<li class=\"menu\">"+
										"<a href=\"http://xja.forecast-app.example/data_show"+"?t=trmc\">"+
											"<img src=\"images/radiation.png\">"+
												"<span class=\"name\">&#29872;&#22659;&#36667;&#23556;&#30435;&#28204;</span>"+
										"</a>"+
									"</li>"+
								"</ul>"+

								"<span class=\"graytitle\">&#22320;&#38663;</span>"+
								"<ul class=\"pageitem\">"+
									"<li class=\"menu\">"+
										"<a href=\"http://bxja.www.cwb.gov.tw/pda/seismic/quake.htm"+"\">"+
											"<img src=\"images/earthquake.png\">"+
												"<span class=\"name\">&#22320;&#38663;&#28204;&#22577;</span>"+
										"</a>"+
									"</li>"+

									"<li class=\"menu\">"+
										"<a href=\"http://bxja.scman.cwb.gov.tw/rtd/world/world.asp"+"\">"+
											"<img src=\"images/earthquakeall.png\">"+
												"<span class=\"name\">&#20840;&#29699;&#22320;&#38663;</span>"+
										"</a>"+
									"</li>"+

									"<li class=\"menu\">"+
										"<a href=\"http://bxja.scweb.cwb.gov.tw/Page.aspx?ItemId=11&loc=tw"+"\">"+
											"<img src=\"images/star.png\">"+
												"<span class=\"name\">&#22320;&#38663;&#38450;&#35703;</span>"+
										"</a>"+
									"</li>"+

									"<li class=\"menu\">"+
										"<a href=\"http://bxja.scweb.cwb.gov.tw/Page.aspx?ItemId=10&loc=tw"+"\">"+
											"<img src=\"images/question.png\">"+
												"<span class=\"name\">&#22320;&#38663;&#30334;&#21839;</span>"+
									"</a></li>"+
									"<li class=\"menu\">"+
										"<a href=\"http://bxja.scweb.cwb.gov.tw/Page.aspx?ItemId=4&loc=tw"+"\">"+
											"<img src=\"images/ana.png\">"+
												"<span class=\"name\">&#27511;&#21490;&#28023;&#22063;</span>"+
										"</a>"+
									"</li>"+
								"</ul>"+
								"</div>"+
							"</div>"+

							"<div id=\"other\" style=\"display:none\">"+
								"<div id=\"infolist\">"+
									"<span class=\"graytitle\">&#30456;&#38364;&#36039;&#35338;</span>"+
									"<ul class=\"pageitem\">"+

										"<li class=\"menu\">"+
											"<a href=\"http://bxja.www.cwb.gov.tw//V7/prevent/typhoon/Data/PTA_NEW/index.htm"+"\">"+
												"<img src=\"images/typhoon.png\">"+
													"<span class=\"name\">&#39089;&#39080;&#36039;&#35338;</span>"+
											"</a>"+
										"</li>"+

										"<li class=\"menu\">"+
											"<a href=\"http://xja.forecast-app.example/data_show"+"?t=duty&os=and"+"\">"+
												"<img src=\"images/brifcase32.png\">"+
													"<span class=\"name\">&#20572;&#27490;&#36774;&#20844;&#19978;&#35506;</span>"+
											"</a>"+
										"</li>"+

									"</ul>"+

									"<ul class=\"pageitem\">"+

										"<li class=\"menu\">"+
											"<a href=\"http://xabout\">"+
												"<img src=\"images/aboutapp.png\">"+
													"<span class=\"name\">&#38364;&#26044;&#26412;&#31243;&#24335;</span>"+
														"<span class=\"arrow\"></span></a></li>"+

										"<li class=\"menu\">"+
											"<a href=\"http://m.facebook.com/examplepage?v=feed&brw=brw\">"+
												"<img src=\"images/fb.png\">"+
													"<span class=\"name\">&#35264;&#22825;&#27683;&#31881;&#32114;&#22296;</span>"+
										"</a></li>"+

										"<li class=\"menu\">"+
												"<a href=\"http://xfeedback\">"+
													"<img src=\"images/mailto32.png\">"+
														"<span class=\"name\">&#21839;&#38988;&#21453;&#25033;&#33287;&#24314;&#35696;</span>"+
											"</a>"+
										"</li>"+
									"</ul>"+
								"</div>"+
							"</div>"+
							"<div id=\"footer\">"+
								"<p align=\"center\">"+
										"By ExampleSoft 2010<br>"+
										"&#36039;&#26009;&#20358;&#28304; "+
										"&#20013;&#22830;&#27683;&#35937;&#23616; www.cwb.gov.tw"+"<br>"+
										"&#34892;&#25919;&#38498;&#29872;&#22659;&#20445;&#35703;&#32626; www.epa.gov.tw"+
								"</p>"+
							"</div>"+
						"</div>"+
					"</body>"+
				"</html>";
			// Each case ends in break. Without this one, control would fall into case 2 and key 1
			// would return that page instead, and every later break guards its case the same way.
			break;

		case 2:
			// A static page with no script, made of a top bar with a Back link to a fixed address,
			// a warning image and one textbox message. The message span uses the same entity
			// sequence as the failure branch of pages 3 and 5, so a wording change has to be made
			// in all three. Like every page here it is built only from literals, so the
			// concatenation is a constant expression joined once rather than on each call.
			page = "<html><head><link rel=\"stylesheet\" type=\"text/css\" "+
					"href=\"css/style.css\" />"+
					"<title>&#35264;&#22825;&#27683;</title>"+
					"</head>"+
					"<body>"+
					"<div id=\"topbar\">"+
					"<div id=\"title\">&#35264;&#22825;&#27683;</div>"+
					"<div id=\"leftnav\"><a href=\""+
					"http://xja.home.com"+
					"\">Back</a></div>"+
					"</div>"+
					"<div id=\"content\">"+
					"<div class=\"Center\">"+
					"<img src=\"./images/warning.gif\"/>"+
					"</div>"+
					"<ul class=\"pageitem\">"+
					"<li class=\"textbox\">"+
					"<span class=\"header\">&#28961;&#32178;&#36335;&#26381;&#21209;!&#35531;&#27298;&#26597;&#36899;&#32218;,&#35373;&#23450;.</span>"+
					"</li>"+
					"</ul>"+
					"</div>"+
					"</div>"+
					"<div id=\"footer\">"+
					"<p align=\"center\">By ExampleSoft 2010</p>"+
					"</div>"+
					"</body></html>";
			break;

		// A loading page whose body holds only showResult wrapping content with a placeholder
		// title; its script fetches and injects the real body. The warning markup sits in a
		// JavaScript string inside this Java string, so it is quoted at three levels. Each
		// backslash-backslash-backslash-quote in the source becomes backslash-quote in the script,
		// and the script string turns that into a plain quote. As a result, the Center class
		// attribute reaches the DOM with ordinary quotes.
		case 3:
			// xja opens a GET with the async flag false, so send blocks until the response arrives
			// and writecontent then runs on the same request. Without XMLHttpRequest, xja returns
			// false and leaves the page as it is. On status 200 the response text replaces
			// everything inside showResult, content included; on any other status only content is
			// replaced by the warning markup. No onload or inline call runs loadxja, so the fetch
			// of its fixed address starts only when something outside the markup calls it. back
			// steps one entry back in history.
			page = "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"css/style.css\" />"+
					"<script type=\"text/javascript\">"+
					" function xja(url) {"+
					" var page_request = false;"+
					" if (window.XMLHttpRequest)"+
					" page_request = new XMLHttpRequest();"+
				    " else"+
					" return false;"+
					" page_request.open('GET', url, false); "+
					" page_request.send(null);"+
					" writecontent(page_request);"+
					"} "+
					"function writecontent(page_request) { "+
					"if (page_request.status==200) { "+
					"document.getElementById('showResult').innerHTML = "+
					"page_request.responseText;"+
					"} else "+
					"document.getElementById('content').innerHTML = "+
					"\"<div class=\\\"Center\\\"><img src=\\\"./images/warning.gif\\\"/></div>"+
					"<ul class=\\\"pageitem\\\"><li class=\\\"textbox\\\">"+
					"<span class=\\\"header\\\">&#28961;&#32178;&#36335;&#26381;&#21209;!&#35531;&#27298;&#26597;&#36899;&#32218;,&#35373;&#23450;.</span></li></ul></div>\";"+
					"} function loadxja() { "+
					"xja(\"http://g\");"+
					"} function back() { "+
					"history.go(-1);"+
					"} </script>"+
					"<title>&#35264;&#22825;&#27683;</title></head><body><div id=\"showResult\""+
					"><div id=\"content\"><span class=\"graytitle\">&#36039;&#26009;&#36617;&#20837;&#20013;...</span>"+
					"</div>"+
					"</div></body></html>";
			break;

		// A static text page with no script and no links beyond the stylesheet. It mixes two kinds
		// of escape. The backslash-u sequences become characters as soon as this source is read,
		// while the numeric references stay as text in the string until the browser renders them,
		// so both end up as characters on screen. The runs of spaces that open each piece exist
		// only in the source, since HTML collapses them on display.
		case 4:
			// Any change to this markup must keep the quotes and brackets of the surrounding tags
			// balanced.
			page = "<html><head><link href=\"css/style.css\" rel=\"stylesheet\" "+
					"media=\"screen\" type=\"text/css\" /><title>&#35264;&#22825;&#27683;</title>"+
					"</head><body><div id=\"content\"><span class=\"graytitle\">&#35498;&#26126;"+
				"</span>"+
					"    <ul class=\"pageitem\"><li class=\"textbox\">&#35264;&#22825;&#27683;, &#29694;&#22312;&#19979;&#38632;&#21966;? &#22825;&#27683;&#35264;&#28204;&#19968;&#25226;&#32617;! "+
					"               <p>&#21151;&#33021;&#25551;&#36848;: "+
					"               <br>1.&#21488;&#28771;&#22825;&#27683;&#36039;&#35338;&#26597;&#35426;,&#35264;&#28204; "+
					"               <br>&#21033;&#29992;&#32178;&#36335;&#23450;&#20301;&#24471;&#30693;&#25152;&#22312;&#20301;&#32622;(&#32291;&#24066;)&#30340;&#22825;&#27683;&#29694;&#27841;&#21450;&#26410;&#20358;&#24190;&#22825;&#22825;&#27683;&#24773;&#27841;&#12290; "+
					"               </p><br><p>2.&#29694;&#22312;&#19979;&#38632;&#21966;? "+
					"               <br>&#36889;&#19981;&#26159;&#38928;&#28204;\uff0c&#36889;&#26159;&#27599;&#24190;&#20998;&#37912;&#23601;&#26356;&#26032;&#30340;&#21363;&#26178;&#36039;&#35338;!&#26681;&#25818;&#20013;&#22830;&#27683;&#35937;&#23616;&#22312;&#20840;&#21488;&#20116;&#30334;&#22810;&#20491;&#37327;&#28204;&#40670;&#30340;&#21363;&#26178;&#38632;&#37327;\uff0c&#32147;&#36942;&#35264;&#22825;&#27683;&#30340;&#38642;&#31471;&#36939;&#31639;&#20006;&#25972;&#29702;&#20986;&#26368;&#26131;&#29702;&#35299;&#30340;&#29256;&#38754;&#21576;&#29694;&#12290; "+
					"               </p><br><p>3.&#35264;&#22825;&#27683;&#24433;&#38899;&#21488; "+
					"               <br>&#27683;&#35937;&#21253;&#32645;&#33836;&#35937;\uff0c&#35264;&#22825;&#27683;&#24433;&#38899;&#21488;&#35731;&#20320;&#25484;&#25569;&#22825;&#27683;\uff0c&#35469;&#35672;&#22825;&#27683;&#12290;&#27683;&#35937;&#22577;&#23566;,&#27683;&#35937;&#30693;&#35672;&#38568;&#36523;&#30475;&#12290; "+
					"               </p><br><p>4.&#27683;&#35937;&#36948;&#20154; "+
					"               <br>&#38500;&#20102;&#20013;&#22830;&#27683;&#35937;&#23616;\uff0c&#35264;&#22825;&#27683;&#24341;&#36914;&#30001;&#27683;&#35937;&#36948;&#20154;&#38515;&#22823;&#25991;&#21338;&#22763;&#30340;&#22296;&#38538;&#28858;&#20320;&#27599;&#22825;&#22577;&#23566;&#26368;&#23560;&#26989;&#27683;&#35937;&#26032;&#32862;&#21450;&#30693;&#35672;&#12290; "+
					"               </p><br><p>5.&#34907;&#26143;&#38642;&#22294;,&#26085;&#32047;&#31309;&#38632;&#37327;&#22294;,&#28331;&#24230;&#20998;&#24067;&#22294;,&#32043;&#22806;&#32218;,&#38647;&#36948;&#22238;&#27874; "+
					"               <br>&#20197;&#19978;&#36039;&#35338;&#30001;&#20013;&#22830;&#27683;&#35937;&#23616;&#21462;&#24471;, &#20381;&#29031;&#20013;&#22830;&#27683;&#35937;&#23616;&#25152;&#25552;&#20379;,&#24744;&#21487;&#20197;&#30693;&#36947;&#26368;&#36817;&#21322;&#23567;&#26178;&#25110;&#19968;&#23567;&#26178;&#21069;&#30340;&#27683;&#35937;&#36039;&#35338;&#12290; "+
					"               </p><br><p>6.&#29872;&#22659;&#35264;&#28204; "+
					"               <br>&#29872;&#22659;&#36667;&#23556;&#21363;&#26178;&#30435;&#28204;&#36039;&#35338;,&#31354;&#27683;&#27745;&#26579;&#25351;&#27161;,&#32048;&#25080;&#28014;&#24494;&#31890;,&#33261;&#27687;8&#23567;&#26178; "+
					"               </p><br><p>7.&#20854;&#23427;&#21151;&#33021; "+
					"                <br>&#22320;&#38663;&#35264;&#28204;,&#20572;&#27490;&#36774;&#20844;&#21450;&#19978;&#35506;&#24773;&#24418; "+
					"               </p><br><p>&#36039;&#26009;&#20358;&#28304; : "+
					"               <br>&#20013;&#22830;&#27683;&#35937;&#23616; www.cwa.gov.tw "+
					"               <br>&#20154;&#20107;&#34892;&#25919;&#23616; www.cpa.gov.tw "+
					"               <br>&#34892;&#25919;&#38498;&#21407;&#23376;&#33021;&#22996;&#21729;&#26371;&#36667;&#23556;&#20597;&#28204;&#20013;&#24515; www.trmc.aec.gov.tw "+
					"               <br>&#22825;&#27683;&#39080;&#38570;&#20844;&#21496; www.weatherrisk.com "+
					"               <br>&#35531;&#20197;&#19978;&#36848;&#32178;&#31449;&#36039;&#26009;&#28858;&#28310; "+
					"               <br>&#20197;&#19978;&#25152;&#36848;&#36039;&#26009;&#20358;&#28304;&#21253;&#25324;&#20294;&#19981;&#38480;&#23450;&#26044;&#25991;&#23383;,&#36039;&#35338;,&#22294;&#24418;,&#24433;&#29255;&#31561;&#36039;&#26009;&#30340;&#25152;&#26377;&#27402;&#21033;&#21450;&#32681;&#21209;&#22343;&#23660;&#36039;&#26009;&#20358;&#28304;&#32773;&#25152;&#26377;&#12290; "+
					"               </p><br><p>&#20813;&#36012;&#32882;&#26126;(&#20351;&#29992;&#26412;&#31243;&#24335;&#21363;&#34920;&#21516;&#24847;): "+
					"               <br>&#23565;&#26044;&#26412;&#31243;&#24335;&#25152;&#36617;&#36039;&#26009;&#30340;&#28310;&#30906;&#24615;&#12289;&#21487;&#29992;&#24615;&#12289;&#23436;&#25972;&#24615;&#25110;&#25928;&#29992;\uff0c&#27010;&#19981;&#20316;&#20986;&#26126;&#30906;&#25110;&#26263;&#31034;&#30340;&#20445;&#35657;&#12289;&#32882;&#26126;&#25110;&#38515;&#36848;\uff1b&#22312;&#27861;&#24459;&#35377;&#21487;&#30340;&#31684;&#22285;&#20839;\uff0c&#23565;&#26044;&#25552;&#20379;&#25110;&#20351;&#29992;&#36889;&#20123;&#36039;&#26009;&#32780;&#21487;&#33021;&#30452;&#25509;&#25110;&#38291;&#25509;&#24341;&#33268;&#20219;&#20309;&#25613;&#22833;&#12289;&#25613;&#22750;&#25110;&#20663;&#23475;\uff08&#21253;&#25324;&#27515;&#20129;\uff09\uff0c&#20134;&#19981;&#36000;&#20219;&#20309;&#27861;&#24459;&#25215;&#25812;&#25110;&#36012;&#20219;\uff08&#21253;&#25324;&#30095;&#24573;&#36012;&#20219;\uff09&#12290; "+
					"               </p></li></ul></div>"+
					"<div id=\"footer\"><p align=\"center\">ExampleSoft 2012</p></div></div>"+
					"</body></html>";
			break;

		case 5:
			// Repeats case 3 word for word, including the script, the fallback markup and the
			// fixed fetch address. The only difference is that its body carries the class list;
			// the empty string joined after that word adds nothing. A change to the loader or its
			// warning markup in either page has to be copied to the other to keep them alike.
			page = "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"css/style.css\" />"+
					"<script type=\"text/javascript\">"+
					" function xja(url) {"+
					" var page_request = false;"+
					" if (window.XMLHttpRequest)"+
					" page_request = new XMLHttpRequest();"+
				    " else"+
					" return false;"+
					" page_request.open('GET', url, false); "+
					" page_request.send(null);"+
					" writecontent(page_request);"+
					"} "+
					"function writecontent(page_request) { "+
					"if (page_request.status==200) { "+
					"document.getElementById('showResult').innerHTML = "+
					"page_request.responseText;"+
					"} else "+
					"document.getElementById('content').innerHTML = "+
					"\"<div class=\\\"Center\\\"><img src=\\\"./images/warning.gif\\\"/></div>"+
					"<ul class=\\\"pageitem\\\"><li class=\\\"textbox\\\">"+
					"<span class=\\\"header\\\">&#28961;&#32178;&#36335;&#26381;&#21209;!&#35531;&#27298;&#26597;&#36899;&#32218;,&#35373;&#23450;.</span></li></ul></div>\";"+
					"} function loadxja() { "+
					"xja(\"http://g\");"+
					"} function back() { "+
					"history.go(-1);"+
					"} </script>"+
					"<title>&#35264;&#22825;&#27683;</title></head><body class=\"list"+"\"><div id=\"showResult\""+
					"><div id=\"content\"><span class=\"graytitle\">&#36039;&#26009;&#36617;&#20837;&#20013;...</span>"+
					"</div>"+
					"</div></body></html>";
			break;

		// A static menu of three sections with five entries each, fifteen links in all to the same
		// service path that differ only in the t parameter.
		case 6:
			// Each entry is a list item whose link wraps an image, a name span, a comment span and
			// an empty arrow span, the same shape used in case 7. The images in the three sections
			// share base names and differ by the suffix hd, t or g, and within a section one image
			// serves two entries. No script runs here, so following a link leaves this page for
			// the address it names.
			page = "<html><head><meta content=\"minimum-scale=1.0, "+
				"width=device-width, maximum-scale=0.6667, user-scalable=no\" name=\"viewport\""+
							"><meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\" />"+
							"<link rel=\"stylesheet\" type=\"text/css\" href=\"css/style.css\" />"+
							"<title>&#34907;&#26143;&#38642;&#22294;</title></head>"+
							"<body><div id=\"content\"><span class=\"graytitle\">&#26481;&#20126;&#39640;&#35299;&#26512;&#34907;&#26143;&#38642;&#22294;</span>"+
							"<ul class=\"pageitem\">"+
							"<li class=\"menu\"><a href=\""+
							"https://forecast.example/cwb_show?t=hs1p"+"\">"+
							"<img src=\"images/weather1hd.jpg\" /><span class=\"name\"> &#24425;&#33394;</span>"+
							"<span class=\"comment\">NEW</span><span class=\"arrow\"></span></a></li>"+
							"<li class=\"menu\"><a href=\""+
							"https://forecast.example/cwb_show?t=ts1p"+"\">"+
							"<img src=\"images/weather1hd.jpg\" /><span class=\"name\"> &#30495;&#23526;&#33394;&#24425;</span>"+
							"<span class=\"comment\">NEW</span><span class=\"arrow\"></span></a></li>"+
							"<li class=\"menu\"><a href=\""+
							"https://forecast.example/cwb_show?t=hsao"+"\">"+
							"<img src=\"images/weather2hd.jpg\" /><span class=\"name\"> &#21487;&#35211;&#20809;</span>"+
							"<span class=\"comment\">NEW</span><span class=\"arrow\"></span></a></li>"+
							"<li class=\"menu\"><a href=\""+
							"https://forecast.example/cwb_show?t=hs1q"+"\">"+
							"<img src=\"images/weather4hd.jpg\" /><span class=\"name\"> &#33394;&#35519;&#24375;&#21270;</span>"+
							"<span class=\"comment\">NEW</span><span class=\"arrow\"></span></a></li>"+
							"<li class=\"menu\"><a href=\""+
							"https://forecast.example/cwb_show?t=hs1o"+"\">"+
							"<img src=\"images/weather3hd.jpg\" /><span class=\"name\"> &#32005;&#22806;&#32218;&#40657;&#30333;</span>"+
							"<span class=\"comment\">NEW</span><span class=\"arrow\"></span></a></li>"+
							"</ul>"+
							"  <span class=\"graytitle\">&#21488;&#28771;&#39640;&#35299;&#26512;&#34907;&#26143;&#38642;&#22294;</span>"+
							"<ul class=\"pageitem\">"+
							"<li class=\"menu\"><a href=\""+
							"https://forecast.example/cwb_show?t=s3p"+"\">"+
							"<img src=\"images/weather1t.jpg\" /><span class=\"name\"> &#24425;&#33394;</span>"+
							"<span class=\"comment\">NEW</span><span class=\"arrow\"></span></a></li>"+
							"<li class=\"menu\"><a href=\""+
							"https://forecast.example/cwb_show?t=ts3p"+"\">"+
							"<img src=\"images/weather1t.jpg\" /><span class=\"name\"> &#30495;&#23526;&#33394;&#24425;</span>"+
							"<span class=\"comment\">NEW</span><span class=\"arrow\"></span></a></li>"+
							"<li class=\"menu\"><a href=\""+
							"https://forecast.example/cwb_show?t=sbo"+"\">"+
							"<img src=\"images/weather2t.jpg\" /><span class=\"name\"> &#21487;&#35211;&#20809;</span>"+
							"<span class=\"comment\">NEW</span><span class=\"arrow\"></span></a></li>"+
							"<li class=\"menu\"><a href=\""+
							"https://forecast.example/cwb_show?t=s3q"+"\">"+
							"<img src=\"images/weather4t.jpg\" /><span class=\"name\"> &#33394;&#35519;&#24375;&#21270;</span>"+
							"<span class=\"comment\">NEW</span><span class=\"arrow\"></span></a></li>"+
							"<li class=\"menu\"><a href=\""+
							"https://forecast.example/cwb_show?t=s3o"+"\">"+
							"<img src=\"images/weather3t.jpg\" /><span class=\"name\"> &#32005;&#22806;&#32218;&#40657;&#30333;</span>"+
							"<span class=\"comment\">NEW</span><span class=\"arrow\"></span></a></li>"+
							"</ul>"+"    "+
							"<span class=\"graytitle\">&#20840;&#29699;&#39640;&#35299;&#26512;&#34907;&#26143;&#38642;&#22294;</span>"+
							"<ul class=\"pageitem\">"+
							"<li class=\"menu\"><a href=\""+
							"https://forecast.example/cwb_show?t=s0p"+"\">"+
							"<img src=\"images/weather1g.jpg\" /><span class=\"name\"> &#24425;&#33394;</span>"+
							"<span class=\"comment\">NEW</span><span class=\"arrow\"></span></a></li>"+
							"<li class=\"menu\"><a href=\""+
							"https://forecast.example/cwb_show?t=ts0p"+"\">"+
							"<img src=\"images/weather1g.jpg\" /><span class=\"name\"> &#30495;&#23526;&#33394;&#24425;</span>"+
							"<span class=\"comment\">NEW</span><span class=\"arrow\"></span></a></li>"+
							"<li class=\"menu\"><a href=\""+
							"https://forecast.example/cwb_show?t=sco"+"\">"+
							"<img src=\"images/weather2g.jpg\" /><span class=\"name\"> &#21487;&#35211;&#20809;</span>"+
							"<span class=\"comment\">NEW</span><span class=\"arrow\"></span></a></li>"+
							"<li class=\"menu\"><a href=\""+
							"https://forecast.example/cwb_show?t=s0q"+"\">"+
							"<img src=\"images/weather4g.jpg\" /><span class=\"name\"> &#33394;&#35519;&#24375;&#21270;</span>"+
							"<span class=\"comment\">NEW</span><span class=\"arrow\"></span></a></li>"+
							"<li class=\"menu\"><a href=\""+
							"https://forecast.example/cwb_show?t=s0o"+"\">"+
							"<img src=\"images/weather3g.jpg\" /><span class=\"name\"> &#32005;&#22806;&#32218;&#40657;&#30333;</span>"+
							"<span class=\"comment\">NEW</span><span class=\"arrow\"></span></a></li>"+
							"</ul></div>"+
							"<div id=\"footer\"><p align=\"center\">By ExampleSoft 2010<br>&#36039;&#26009;&#20358;&#28304; "+
							"&#20013;&#22830;&#27683;&#35937;&#23616; www.cwb.gov.tw"+"</p></div></body></html>";
			break;

		// A static menu of ten entries in one section, each linking to a separate page under one
		// service path.
		case 7:
			// Several tags and attribute values are cut between literals mid-word, for example a
			// closing span split into "</s" and "pan>", and the footer's align value and the
			// Content-Type name each split across two pieces. Since the pieces are joined before
			// use the output is unaffected, but an edit that inserts text at such a seam breaks
			// the tag. The runs of br elements before and after the footer only add vertical
			// space.
			page = "<html><head><meta content=\"minimum-scale=1.0, "+
				"width=device-width, maximum-scale=0.6667, user-scalable=no\" name=\"viewport\""+
						"><meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-"+
						"Type\" /><link rel=\"stylesheet\" type=\"text/css\" href=\"css/style"+
						".css\" />"+
						"<title>&#20998;&#26512;&#21450;&#38928;&#28204;&#22294;</title></head>"+
						"<body><div id=\"content\"><span class=\"graytitle\">&#20998;&#26512;&#21450;&#38928;&#28204;&#22294;</span>"+
						"<ul class=\"pageitem\">"+
						"<li class=\"menu\"><a href=\""+
						"https://forecast.example/taiwan/weatheranaly.html"+"\">"+
						"<img src=\"images/rainbow.png\" /><span class=\"name\"> &#26368;&#26032;&#22825;&#27683;&#22294;</span>"+
						"<span class=\"comment\">NEW</span><span class=\"arrow\"></span></a>"+
						"</li>"+
						"<li class=\"menu\"><a href=\""+
						"https://forecast.example/taiwan/groundanaly.html"+"\">"+
						"<img src=\"images/ana.png\" /><span class=\"name\">&#22320;&#38754;&#22825;&#27683;&#22294;</span>"+
						"<span class=\"comment\">NEW</span><span class=\"arrow\"></span></a>"+
						"</li>"+
						"<li class=\"menu\"><a href=\""+
						"https://forecast.example/taiwan/weekanaly.html"+"\">"+
						"<img src=\"images/ana.png\" /><span class=\"name\">&#19968;&#36913;&#22825;&#27683;&#38928;&#28204;&#22294;</span>"+
						"<span class=\"comment\">NEW</span><span class=\"arrow\"></span></a>"+
						"</li>"+
						"<li class=\"menu\"><a href=\""+
						"https://forecast.example/taiwan/rainforecastpic.html"+"\">"+
						"<img src=\"images/raincloud32.png\" /><span class=\"name\"> &#23450;&#37327;&#38477;&#27700;"+
						"&#38928;&#22577;</span><span class=\"comment\">NEW</span><span class=\"arrow\"></s"+
						"pan></a>"+
						"</li>"+
						"<li class=\"menu\"><a href=\""+
						"https://forecast.example/taiwan/waveanaly.html"+"\">"+
						"<img src=\"images/wave32.png\" /><span class=\"name\"> &#27874;&#28010;&#20998;&#26512;&#22294;</s"+
						"pan><span class=\"comment\">NEW</span><span class=\"arrow\"></span></"+
						"a>"+
						"</li>"+
						"<li class=\"menu\"><a href=\""+
						"https://forecast.example/taiwan/wave24.html"+"\">"+
						"<img src=\"images/wave32.png\" /><span class=\"name\"> 24&#23567;&#26178;&#27874;&#28010;&#38928;"+
						"&#22577;&#22294;</span><span class=\"comment\">NEW</span><span class=\"arrow\"></"+
						"span></a>"+
						"</li>"+
						"<li class=\"menu\"><a href=\""+
						"https://forecast.example/taiwan/wave36.html"+"\">"+
						"<img src=\"images/wave32.png\" /><span class=\"name\"> 36&#23567;&#26178;&#27874;&#28010;&#38928;"+
						"&#22577;&#22294;</span><span class=\"comment\">NEW</span><span class=\"arrow\"></"+
						"span></a>"+
						"</li>"+
						"<li class=\"menu\"><a href=\""+
						"https://forecast.example/taiwan/wave48.html"+"\">"+
						"<img src=\"images/wave32.png\" /><span class=\"name\"> 48&#23567;&#26178;&#27874;&#28010;&#38928;"+
						"&#22577;&#22294;</span><span class=\"comment\">NEW</span><span class=\"arrow\"></"+
						"span></a>"+
						"</li>"+
						"<li class=\"menu\"><a href=\""+
						"https://forecast.example/taiwan/sea_temp.html"+"\">"+
						"<img src=\"images/sea_temp.png\" /><span class=\"name\"> &#28023;&#27700;&#34920;&#38754;&#28331;"+
						"&#24230;</span><span class=\"comment\">NEW</span><span class=\"arrow\"></spa"+
						"n></a>"+
						"</li>"+
						"<li class=\"menu\"><a href=\""+
						"https://forecast.example/taiwan/sea_heat.html"+"\">"+
						"<img src=\"images/sea_heat.png\" /><span class=\"name\"> &#28023;&#27915;&#29105;&#28507;&#21218;"+
						"</span><span class=\"comment\">NEW</span><span class=\"arrow\"></span>"+
						"</a>"+
						"</li>"+
						"</ul></div><br><br><br><br><br><br><br><div id=\"footer\"><p align=\"cen"+
						"ter\">By ExampleSoft 2010<br>&#36039;&#26009;&#20358;&#28304; &#20013;&#22830;&#27683;&#35937;&#32626; www.cwa.gov.tw</p></div>"+
						"<br><br><br><br><br><br><br><br><br></body></html>";
			break;

		// Key 50 returns a service address with no query string rather than markup.
		case 50:
			page = "https://notice-app.example/getweathernotice";
			break;

		// Key 51 returns the same base query address that both builders start from. It equals
		// buildCityUrl(null, null) and any buildWeatherUrl call that lacks ct or lc.
		case 51:
			page = "https://forecast.example/weather_grab?s=t&hl=zh_tw&os=and&v=a28";
			break;

		// Any other key yields an empty string instead of null, so a caller can detect an unknown
		// key with isEmpty and needs no null test.
		default:
			page = "";
		}

		// Every branch only sets page and breaks, so this is the single place the result leaves
		// the method.
		return page;
	}
}
