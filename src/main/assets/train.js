// 点击正文中的图片时，把图片序号和全部图片地址交给 android.showImageGallary 打开图集
(function () {
	var imgs = document.getElementsByTagName("img");
	var srcs = [];
	for (var i = 0; i < imgs.length; i++) {
		srcs.push(imgs[i].src);
	}
	for (var j = 0; j < imgs.length; j++) {
		imgs[j].onclick = (function (index) {
			return function () {
				window.android.showImageGallary(index, srcs);
			};
		})(j);
	}
})();
