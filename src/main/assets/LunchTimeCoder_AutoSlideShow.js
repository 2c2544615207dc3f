/*
 * Slide show of the two-hour rain page:
 *   var show = new LunchTimeCoder.AutoSlideShow(divId, intervalMs);
 *   show.AddImage(url); show.Start(); show.Stop(); show.Next(); show.Previous();
 * The div shows one image at a time; Start() steps to the next one every intervalMs.
 */
var LunchTimeCoder = window.LunchTimeCoder || {};

LunchTimeCoder.AutoSlideShow = function (divId, intervalMs) {
	this.divId = divId;
	this.intervalMs = intervalMs;
	this.images = [];
	this.index = 0;
	this.timer = null;
	this.img = null;
};

LunchTimeCoder.AutoSlideShow.prototype.show = function () {
	if (!this.img) {
		var div = document.getElementById(this.divId);
		if (!div) return;
		this.img = document.createElement("img");
		this.img.style.width = "100%";
		div.appendChild(this.img);
	}
	if (this.images.length > 0) this.img.src = this.images[this.index];
};

LunchTimeCoder.AutoSlideShow.prototype.AddImage = function (url) {
	this.images.push(url);
	// Loads the image ahead so that playing does not wait for each frame.
	new Image().src = url;
	if (this.images.length === 1) {
		this.index = 0;
		this.show();
	}
};

LunchTimeCoder.AutoSlideShow.prototype.Start = function () {
	if (this.timer !== null) return;
	var self = this;
	this.timer = setInterval(function () {
		self.Next();
	}, this.intervalMs);
};

LunchTimeCoder.AutoSlideShow.prototype.Stop = function () {
	if (this.timer === null) return;
	clearInterval(this.timer);
	this.timer = null;
};

LunchTimeCoder.AutoSlideShow.prototype.Next = function () {
	if (this.images.length === 0) return;
	this.index = (this.index + 1) % this.images.length;
	this.show();
};

LunchTimeCoder.AutoSlideShow.prototype.Previous = function () {
	if (this.images.length === 0) return;
	this.index = (this.index - 1 + this.images.length) % this.images.length;
	this.show();
};
