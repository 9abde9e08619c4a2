// Grids: links, delete with confirmation, row selection.
function gridGo(aUrl) { location.href = aUrl; }

function gridDel(aUrl) {
  if (confirm('\u0421\u0438\u0433\u0443\u0440\u043d\u0438 \u043b\u0438 \u0441\u0442\u0435, \u0447\u0435 \u0436\u0435\u043b\u0430\u0435\u0442\u0435 \u0434\u0430 \u0438\u0437\u0442\u0440\u0438\u0435\u0442\u0435 \u0437\u0430\u043f\u0438\u0441\u0430?')) location.href = aUrl;
}

var gridSel = null;
function gridSelRow(aRow) {
  if (gridSel) gridSel.style.backgroundColor = '';
  gridSel = aRow;
  aRow.style.backgroundColor = '#c0d8f0';
}
