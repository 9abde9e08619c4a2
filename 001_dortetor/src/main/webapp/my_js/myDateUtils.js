// Date and time boxes: the value is completed to the form the server parses, or marked as wrong
// (markField of dataCheck.js, which every page with these boxes loads).
function pad2(n) { return (n < 10 ? '0' : '') + n; }

// d.m.yyyy or d.m.yy -> dd.MM.yyyy
function checkDateFieldValue(aEl) {
  var m = /^\s*(\d{1,2})\.(\d{1,2})\.(\d{2}|\d{4})\s*$/.exec(aEl.value);
  if (!m) return markField(aEl, '\u041d\u0435\u0432\u0430\u043b\u0438\u0434\u043d\u0430 \u0434\u0430\u0442\u0430 (\u0434\u0434.\u043c\u043c.\u0433\u0433\u0433\u0433)!');
  var y = (m[3].length == 2) ? 2000 + Number(m[3]) : Number(m[3]);
  var d = new Date(y, m[2] - 1, m[1]);
  if ((d.getDate() != m[1]) || (d.getMonth() != m[2] - 1)) return markField(aEl, '\u041d\u0435\u0432\u0430\u043b\u0438\u0434\u043d\u0430 \u0434\u0430\u0442\u0430 (\u0434\u0434.\u043c\u043c.\u0433\u0433\u0433\u0433)!');
  aEl.value = pad2(d.getDate()) + '.' + pad2(d.getMonth() + 1) + '.' + y;
  return markField(aEl, '');
}

// H:m or H:m:s -> HH:mm:ss
function checkTimeFieldValue(aEl) {
  var m = /^\s*(\d{1,2}):(\d{1,2})(:(\d{1,2}))?\s*$/.exec(aEl.value);
  if (!m || (m[1] > 23) || (m[2] > 59) || (m[4] && (m[4] > 59))) return markField(aEl, '\u041d\u0435\u0432\u0430\u043b\u0438\u0434\u0435\u043d \u0447\u0430\u0441 (\u0447\u0447:\u043c\u043c:\u0441\u0441)!');
  aEl.value = pad2(Number(m[1])) + ':' + pad2(Number(m[2])) + ':' + pad2(Number(m[4] || 0));
  return markField(aEl, '');
}

// Month and year (expiry dates): m.yy or m.yyyy -> MM.yy; an empty box is allowed.
function checkMonthYearDate(aEl) {
  if (aEl.value.replace(/\s/g, '') == '') { aEl.value = ''; return markField(aEl, ''); }
  var m = /^\s*(\d{1,2})\.(\d{2}|\d{4})\s*$/.exec(aEl.value);
  if (!m || (m[1] < 1) || (m[1] > 12)) return markField(aEl, '\u041d\u0435\u0432\u0430\u043b\u0438\u0434\u043d\u0430 \u0434\u0430\u0442\u0430 (\u043c\u043c.\u0433\u0433)!');
  aEl.value = pad2(Number(m[1])) + '.' + m[2].substr(m[2].length - 2);
  return markField(aEl, '');
}
