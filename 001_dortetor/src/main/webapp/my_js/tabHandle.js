// Enter moves to the next control of the page's aTabStopArray (ids); the first one gets the focus.
function tabStopNext(aIndex) {
  for (var j = aIndex + 1; j < aTabStopArray.length; j++) {
    var e = document.getElementById(aTabStopArray[j]);
    if (e && !e.disabled && (e.offsetParent !== null)) {
      e.focus();
      if (e.select) e.select();
      return;
    }
  }
}

function initKeyCtrls() {
  if (typeof aTabStopArray == 'undefined') return;
  for (var i = 0; i < aTabStopArray.length; i++) {
    var e = document.getElementById(aTabStopArray[i]);
    if (!e || (e.tagName == 'A') || (e.tagName == 'TEXTAREA')) continue;
    e.onkeydown = (function(aIndex) {
      return function(ev) {
        if ((ev || window.event).keyCode != 13) return true;
        tabStopNext(aIndex);
        return false;
      };
    })(i);
  }
  tabStopNext(-1);
}
