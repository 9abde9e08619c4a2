// Small helpers for the AJAX calls of the pages (answers are windows-1251 text, JS arrays or JSON).
function ajaxPost(aUrl, aParams, aCallback) {
  var x = new XMLHttpRequest();
  x.open('POST', aUrl, true);
  x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
  x.onreadystatechange = function() {
    if ((x.readyState == 4) && (x.status == 200)) aCallback(x.responseText);
  };
  x.send(aParams);
}

// The server's JSON is not always strict JSON, so it is evaluated; null when it cannot be read.
function ajaxEval(aText) {
  try { return eval('(' + aText + ')'); } catch (e) { return null; }
}

function ajaxParam(aName, aValue) {
  return encodeURIComponent(aName) + '=' + encodeURIComponent(aValue);
}

function htmlEsc(s) {
  return String(s == null ? '' : s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
}
