// On-blur checks of the edit forms (ObjectHTMLUtils.getOnBlurDataValidationHandler).
// aType is a DataObjectPropertyType name; -1 means no limit (length for STRING, value for numbers).
function checkFieldData(aEl, aType, aRequired, aMin, aMax) {
  var v = aEl.value.replace(/^\s+|\s+$/g, '');
  var msg = '';
  if (v == '') {
    if (aRequired) msg = '\u041f\u043e\u043b\u0435\u0442\u043e \u0435 \u0437\u0430\u0434\u044a\u043b\u0436\u0438\u0442\u0435\u043b\u043d\u043e!';
  } else if ((aType == 'INTEGER') || (aType == 'FLOAT')) {
    var n = Number(v.replace(',', '.'));
    if (isNaN(n) || ((aType == 'INTEGER') && (n != Math.floor(n)))) msg = '\u041d\u0435\u0432\u0430\u043b\u0438\u0434\u043d\u043e \u0447\u0438\u0441\u043b\u043e!';
    else if ((aMin != -1) && (n < aMin)) msg = '\u0421\u0442\u043e\u0439\u043d\u043e\u0441\u0442\u0442\u0430 \u043d\u0435 \u043c\u043e\u0436\u0435 \u0434\u0430 \u0435 \u043f\u043e-\u043c\u0430\u043b\u043a\u0430 \u043e\u0442 ' + aMin + '!';
    else if ((aMax != -1) && (n > aMax)) msg = '\u0421\u0442\u043e\u0439\u043d\u043e\u0441\u0442\u0442\u0430 \u043d\u0435 \u043c\u043e\u0436\u0435 \u0434\u0430 \u0435 \u043f\u043e-\u0433\u043e\u043b\u044f\u043c\u0430 \u043e\u0442 ' + aMax + '!';
  } else if ((aType == 'DATE') || (aType == 'DATETIME')) {
    var m = /^(\d{1,2})\.(\d{1,2})\.(\d{4})$/.exec(v);
    var d = m ? new Date(m[3], m[2] - 1, m[1]) : null;
    if (!d || (d.getDate() != m[1]) || (d.getMonth() != m[2] - 1)) msg = '\u041d\u0435\u0432\u0430\u043b\u0438\u0434\u043d\u0430 \u0434\u0430\u0442\u0430 (\u0434\u0434.\u043c\u043c.\u0433\u0433\u0433\u0433)!';
  } else if (aType == 'STRING') {
    if ((aMin != -1) && (v.length < aMin)) msg = '\u0422\u0435\u043a\u0441\u0442\u044a\u0442 \u0442\u0440\u044f\u0431\u0432\u0430 \u0434\u0430 \u0435 \u043f\u043e\u043d\u0435 ' + aMin + ' \u0441\u0438\u043c\u0432\u043e\u043b\u0430!';
    else if ((aMax != -1) && (v.length > aMax)) msg = '\u0422\u0435\u043a\u0441\u0442\u044a\u0442 \u043d\u0435 \u043c\u043e\u0436\u0435 \u0434\u0430 \u0435 \u043f\u043e-\u0434\u044a\u043b\u044a\u0433 \u043e\u0442 ' + aMax + ' \u0441\u0438\u043c\u0432\u043e\u043b\u0430!';
  }
  return markField(aEl, msg);
}

// Marks a box as wrong (colour, tooltip, alert) or clears the mark; myDateUtils.js uses it too.
function markField(aEl, aMsg) {
  aEl.style.backgroundColor = (aMsg == '') ? '' : '#ffd0d0';
  aEl.title = aMsg;
  if (aMsg != '') alert(aMsg);
  return aMsg == '';
}
