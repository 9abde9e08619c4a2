/* tableScroll: keeps a report table's thead and tfoot in view while its body scrolls.
   Usage: $('#tableId').tableScroll({height: 400}); */
(function ($) {
	$.fn.tableScroll = function (options) {
		var settings = $.extend({height: 300}, options);
		return this.each(function () {
			var table = $(this);
			if (table.parent().hasClass('tablescroll')) return;
			table.wrap('<div class="tablescroll"></div>');
			table.parent().css('max-height', parseInt(settings.height, 10) + 'px');
			// several header (footer) rows stick one below (above) the other
			var top = 0, bottom = 0;
			table.find('thead tr').each(function () { $(this).children().css('top', top + 'px'); top += $(this).outerHeight(); });
			$(table.find('tfoot tr').get().reverse()).each(function () { $(this).children().css('bottom', bottom + 'px'); bottom += $(this).outerHeight(); });
		});
	};
})(jQuery);
