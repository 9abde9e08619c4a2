// Text boxes of the form select their text on focus; the first one gets the focus.
function initFormCtrls(aFormName) {
  var f = document.forms[aFormName];
  if (!f) return;
  var first = null;
  for (var i = 0; i < f.elements.length; i++) {
    var e = f.elements[i];
    if ((e.type != 'text') || e.disabled) continue;
    e.onfocus = function() { this.select(); };
    if (!first && (e.offsetParent !== null)) first = e;
  }
  if (first) first.focus();
}
