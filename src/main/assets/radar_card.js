/*
 * Radar preview card of the home page (page 1).
 * The app calls: onRadarCardEnabled(bool), onRadarRefresh(), onHeading(deg), onHeadingAccuracy(level),
 * onLocation(lat, lon); it sets window.__radarCardEnabled and window.__radarDark.
 * The card calls the app's "Bridge": openRadarMap() on a tap, hideRadarCard() on the close control.
 */
(function () {
	// Latest radar composite, from the same folder the two-hour rain page takes its frames from.
	var RADAR_IMAGE = "https://www.cwa.gov.tw/Data/radar/CV1_3600.png";

	var card = null;
	var enabled = window.__radarCardEnabled === true;
	var heading = null;
	var level = -1;
	var place = null;

	function ready(fn) {
		if (document.readyState === "loading") {
			document.addEventListener("DOMContentLoaded", fn);
		} else {
			fn();
		}
	}

	function pad(n) {
		return (n < 10 ? "0" : "") + n;
	}

	function part(name) {
		return card ? card.querySelector("." + name) : null;
	}

	// The card goes right under the current weather, inside the weather tab.
	function build() {
		if (card) return card;
		var result = document.getElementById("weatherResult");
		if (!result || !result.parentNode) return null;
		card = document.createElement("div");
		card.id = "radarCard";
		card.className = "radar-card";
		card.innerHTML =
			'<a class="radar-close" href="#">&times;</a>' +
			'<div class="radar-view"><img class="radar-img" alt="">' +
			'<span class="radar-arrow" style="display:none">&#9650;</span></div>' +
			'<span class="radar-title">雷達回波</span>' +
			'<span class="radar-time"></span><span class="radar-place"></span>' +
			'<a class="radar-cal" href="http://xcompasscal" style="display:none">指北方向不準確，點此校準電子羅盤</a>';
		result.parentNode.insertBefore(card, result.nextSibling);

		part("radar-close").onclick = function (e) {
			e.preventDefault();
			e.stopPropagation();
			if (window.Bridge) Bridge.hideRadarCard();
		};
		// The calibration link is followed by the app itself; it must not open the map too.
		part("radar-cal").onclick = function (e) {
			e.stopPropagation();
		};
		card.onclick = function () {
			if (window.Bridge) Bridge.openRadarMap();
		};
		var img = part("radar-img");
		img.onerror = function () {
			img.style.display = "none";
		};
		img.onload = function () {
			img.style.display = "";
		};
		return card;
	}

	function render() {
		if (!build()) return;
		card.style.display = enabled ? "" : "none";
		card.className = window.__radarDark === true ? "radar-card dark" : "radar-card";

		var arrow = part("radar-arrow");
		if (heading === null) {
			arrow.style.display = "none";
		} else {
			arrow.style.display = "";
			arrow.style.transform = "rotate(" + heading + "deg)";
		}
		// 0 = unreliable, 1 = low; -1 means the compass has not reported yet.
		part("radar-cal").style.display = level >= 0 && level <= 1 ? "block" : "none";
		part("radar-place").textContent = place
			? "目前位置 " + place.lat.toFixed(2) + ", " + place.lon.toFixed(2)
			: "";
	}

	function refresh() {
		if (!build()) return;
		var now = new Date();
		part("radar-img").src = RADAR_IMAGE + "?t=" + now.getTime();
		part("radar-time").textContent = pad(now.getHours()) + ":" + pad(now.getMinutes()) + " 更新";
		render();
	}

	window.onRadarCardEnabled = function (on) {
		enabled = on === true;
		ready(enabled ? refresh : render);
	};

	window.onRadarRefresh = function () {
		ready(enabled ? refresh : render);
	};

	window.onHeading = function (deg) {
		heading = deg;
		ready(render);
	};

	window.onHeadingAccuracy = function (value) {
		level = value;
		ready(render);
	};

	window.onLocation = function (lat, lon) {
		place = { lat: lat, lon: lon };
		ready(render);
	};

	ready(enabled ? refresh : render);
})();
