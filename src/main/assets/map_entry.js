/*
 * Map layer links of the home page (page 1).
 * The app calls MapEntry.mount(status) with HomeMapEntryStore.buildStatusJson:
 *   {"layers":[{"id":"radar","title":"雷達回波"}, ...], "newIds":["live"], "seen":["live"], "status":null}
 * Each layer becomes a row; a tap calls Bridge.openMapLayer(id, badge), badge "new" for a new layer
 * not yet opened, otherwise null.
 */
var MapEntry = (function () {
	var box = null;

	function ready(fn) {
		if (document.readyState === "loading") {
			document.addEventListener("DOMContentLoaded", fn);
		} else {
			fn();
		}
	}

	function escape(text) {
		return String(text)
			.replace(/&/g, "&amp;")
			.replace(/</g, "&lt;")
			.replace(/>/g, "&gt;")
			.replace(/"/g, "&quot;");
	}

	// The rows go just above the home list, inside the weather tab; the home list itself is
	// rewritten by writehome, so they are kept outside it.
	function container() {
		if (box) return box;
		var home = document.getElementById("homelist");
		if (!home || !home.parentNode) return null;
		box = document.createElement("div");
		box.id = "mapEntry";
		box.className = "map-entry";
		home.parentNode.insertBefore(box, home);
		box.onclick = function (e) {
			var a = e.target;
			while (a && a !== box && !a.getAttribute("data-layer")) a = a.parentNode;
			if (!a || a === box) return;
			e.preventDefault();
			var badge = a.getAttribute("data-badge") || null;
			var mark = a.querySelector(".badge");
			if (mark) mark.parentNode.removeChild(mark);
			a.removeAttribute("data-badge");
			if (window.Bridge) Bridge.openMapLayer(a.getAttribute("data-layer"), badge);
		};
		return box;
	}

	function mount(data) {
		if (typeof data === "string") data = JSON.parse(data);
		ready(function () {
			var target = container();
			if (!target || !data) return;
			var layers = data.layers || [];
			var newIds = data.newIds || [];
			var seen = data.seen || [];
			var rows = "";
			for (var i = 0; i < layers.length; i++) {
				var id = layers[i].id;
				var fresh = newIds.indexOf(id) >= 0 && seen.indexOf(id) < 0;
				rows += '<li class="menu"><a href="#" data-layer="' + escape(id) + '"' +
					(fresh ? ' data-badge="new"' : "") + '>' +
					'<span class="name">' + escape(layers[i].title) + '</span>' +
					(fresh ? '<span class="badge">NEW</span>' : "") +
					'<span class="arrow"></span></a></li>';
			}
			target.innerHTML = rows
				? '<span class="graytitle">天氣地圖</span><ul class="pageitem">' + rows + "</ul>"
				: "";
		});
	}

	return { mount: mount };
})();
