// Browser of the order page, for browser-specific grid code.
var BrowserDetect = { isIE: /MSIE|Trident/.test(navigator.userAgent) };
