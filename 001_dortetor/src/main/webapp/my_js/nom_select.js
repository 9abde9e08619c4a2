// Pickers (ObjectHTMLUtils.getNomSelectInputCtrlHTML): <name>Param holds the id, <name>Search the
// search text, <name>List the matches. nomSelCfg[name] = {key, url[, multi]} comes from the page.
var nomSelCfg = window.nomSelCfg || {};
var nomSelRows = {};

function nomSelSearch(aName, aUrl, aMinChars) {
  nomSelList(aName, aUrl, aName + 'SearchTxt', document.getElementById(aName + 'Search').value, aMinChars,
    "nomSelPick('" + aName + "', ");
}

// Posts aText as aParam to aUrl and lists the answer's rows in <name>List (kept in nomSelRows[name]);
// a row's mousedown calls aPickCall + its index + ');'. The order page's article search uses it too.
function nomSelList(aName, aUrl, aParam, aText, aMinChars, aPickCall) {
  var l = document.getElementById(aName + 'List');
  if (aText.length < aMinChars) { l.style.display = 'none'; return; }
  ajaxPost(aUrl, ajaxParam(aParam, aText), function(r) {
    var rows = ajaxEval(r) || [];
    var h = '';
    nomSelRows[aName] = rows;
    for (var i = 0; i < rows.length; i++)
      h += '<div style="cursor: pointer; padding: 2px; white-space: nowrap" onmousedown="' + aPickCall + i + ');">'
        + htmlEsc(rows[i].slice(1).join(' - ')) + '</div>';
    l.innerHTML = h;
    l.style.display = (rows.length > 0) ? '' : 'none';
  });
}

// Takes the picked row: its id goes to <name>Param (appended for multi pickers), its text to the search box.
function nomSelPick(aName, aIndex) {
  var row = nomSelRows[aName][aIndex];
  var p = document.getElementById(aName + 'Param');
  var cfg = nomSelCfg[aName] || {};
  p.value = (cfg.multi && p.value != '') ? p.value + ',' + row[0] : row[0];
  document.getElementById(aName + 'Search').value = row[1];
  document.getElementById(aName + 'List').style.display = 'none';
  if (p.onchange) p.onchange();
}

// An id typed by hand: ask the server for its name (getAjaxCmdKey).
function nomSelIdChanged(aName) {
  var cfg = nomSelCfg[aName];
  var id = document.getElementById(aName + 'Param').value;
  if (!cfg || !cfg.key || cfg.multi || (id == '')) return;
  ajaxPost(cfg.url, ajaxParam('getAjaxCmdKey', cfg.key) + '&' + ajaxParam('getAjaxCmdValue', id), function(r) {
    document.getElementById(aName + 'Search').value = r.replace(/^\s+|\s+$/g, '');
  });
}

document.addEventListener('click', function() {
  for (var n in nomSelRows) {
    var l = document.getElementById(n + 'List');
    if (l) l.style.display = 'none';
  }
});
