// Order grid (ordMasterGrid): article totals, per-pharmacy detail with editable ordered quantities,
// adding and deleting articles. All calls go to doEditOrder.
var ordSel = -1;
var ordCols = ['article_id', 'article_nzok_code', 'article_cyr_name', 'quantity_min_reserve', 'quantity_max_reserve',
               'quantity_left', 'quantity_sold', 'quantity_ordered', 'total_buy_price', 'measure_name'];

function ordSetCell(aArtId, aCol, aValue) {
  var c = document.getElementById('ordCell' + aArtId + aCol);
  if (c && (aValue != null)) c.innerHTML = htmlEsc(aValue);
}

// The row is marked by gridSelRow of my_grid.js (loaded by the order page).
function ordSelRow(aArtId) {
  ordSel = aArtId;
  gridSelRow(document.getElementById('ordRow' + aArtId));
  ajaxPost('doEditOrder', ajaxParam('getArtDetailInfo', aArtId), function(t) {
    var a = ajaxEval(t) || [];
    var h = '<table border="1" cellpadding="2" cellspacing="0"><tr class="rptTblHeader"><td>\u0410\u043f\u0442\u0435\u043a\u0430</td><td>\u041d\u0430\u043b. \u043a\u043e\u043b.</td>'
      + '<td>\u041f\u0440\u043e\u0434\u0430\u0434\u0435\u043d\u043e</td><td>\u041f\u043e\u0440\u044a\u0447\u0430\u043d\u043e</td><td>\u041f\u043e\u043a. \u0446\u0435\u043d\u0430</td><td>\u0421\u0442\u043e\u0439\u043d\u043e\u0441\u0442</td><td>\u0414\u043e\u0441\u0442\u0430\u0432\u0447\u0438\u043a</td></tr>';
    for (var i = 0; i < a.length; i++)
      h += '<tr><td>' + htmlEsc(a[i].ObjectName) + '</td><td>' + htmlEsc(a[i].QuantityLeft) + '</td><td>'
        + htmlEsc(a[i].QuantitySold) + '</td><td><input type="text" style="width: 60px" id="mfIdRow' + a[i].ObjectID
        + '" value="' + htmlEsc(a[i].QuantityOrdered) + '"></td><td>' + htmlEsc(a[i].BuyPrice) + '</td><td>'
        + htmlEsc(a[i].TotalBuyPrice) + '</td><td>' + htmlEsc(a[i].SupplierName) + '</td></tr>';
    h += '</table><a href="javascript:ordSaveDetail(' + aArtId + ');">\u0417\u0430\u043f\u0438\u0448\u0438 \u043a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u0430\u0442\u0430</a>';
    document.getElementById('ordDetail').innerHTML = h;
  });
}

function ordSaveDetail(aArtId) {
  var p = ajaxParam('setArtDetailInfo', aArtId);
  var inputs = document.getElementById('ordDetail').getElementsByTagName('input');
  for (var i = 0; i < inputs.length; i++) p += '&' + ajaxParam(inputs[i].id, inputs[i].value);
  ajaxPost('doEditOrder', p, function(t) {
    var o = ajaxEval(t);
    if (!o) return;
    ordSetCell(aArtId, 'quantity_ordered', o.ArticleQuantityOrdered);
    ordSetCell(aArtId, 'total_buy_price', o.ArticleTotalBuyPrice);
    ordSelRow(aArtId);
  });
}

function ordDelArt(aArtId) {
  if (!confirm('\u0421\u0438\u0433\u0443\u0440\u043d\u0438 \u043b\u0438 \u0441\u0442\u0435, \u0447\u0435 \u0436\u0435\u043b\u0430\u0435\u0442\u0435 \u0434\u0430 \u0438\u0437\u0442\u0440\u0438\u0435\u0442\u0435 \u0441\u0442\u043e\u043a\u0430\u0442\u0430 \u043e\u0442 \u0437\u0430\u044f\u0432\u043a\u0430\u0442\u0430?')) return;
  ajaxPost('doEditOrder', ajaxParam('deleteOrderArticleID', aArtId), function(t) {
    var r = document.getElementById('ordRow' + aArtId);
    if (r) r.parentNode.removeChild(r);
    if (ordSel == aArtId) document.getElementById('ordDetail').innerHTML = '';
  });
}

// The matches are listed by nomSelList of nom_select.js (loaded by the order page), which also hides the list on a click.
function ordArtSearch(aEl) {
  nomSelList('artSelect', 'doEditOrder', 'artSelectFilterField', aEl.value, 2, 'ordAddArt(');
}

function ordAddArt(aIndex) {
  document.getElementById('artSelectList').style.display = 'none';
  ajaxPost('doEditOrder', ajaxParam('addOrderArticleID', nomSelRows['artSelect'][aIndex][0]), function(t) {
    var o = ajaxEval(t);
    if (!o) return;
    var id = o.ArticleID;
    if (!document.getElementById('ordRow' + id)) {
      var r = document.getElementById('ordMasterGrid').insertRow(-1);
      r.id = 'ordRow' + id;
      r.style.cursor = 'pointer';
      r.onclick = function() { ordSelRow(id); };
      for (var i = 0; i < ordCols.length; i++) r.insertCell(-1).id = 'ordCell' + id + ordCols[i];
      r.insertCell(-1).innerHTML = '<a href="javascript:ordDelArt(' + id + ');"><img src="images/nom_delete.png" border="0"></a>';
    }
    var v = [id, o.ArticleNZOKCode, o.ArticleCyrName, o.ArticleQntMinRes, o.ArticleQntMaxRes, o.ArticleQuantityLeft,
             o.ArticleQuantitySold, o.ArticleQuantityOrdered, o.ArticleTotalBuyPrice, o.ArticleMeasureName];
    for (var j = 0; j < ordCols.length; j++) ordSetCell(id, ordCols[j], v[j]);
    ordSelRow(id);
  });
}
