// New order form (orderParamsFrm): panels follow the chosen options.
function showPan(aId, aShow) {
  var e = document.getElementById(aId);
  if (e) e.style.display = aShow ? '' : 'none';
}

// The sales period is used by the types based on sales or refusals (2, 3, 4).
function checkControls() {
  var t = document.getElementById('OrderTypeParam').value;
  showPan('DelSalesPeriodPan', (t == '2') || (t == '3') || (t == '4'));
  changeArtFromSupplier();
  changeBestDeliveryPrices();
}

function changeArtFromSupplier() {
  showPan('SupplierCodePan', document.getElementById('ArticlesFromCertainSupplerOnlyParam').checked);
}

function changeBestDeliveryPrices() {
  showPan('BestDeliveryPricesPan', document.getElementById('BestDeliveryPricesParam').checked);
}

// 1 = generate the order, 2 = cancel.
function submOrdParam(aAction) {
  document.getElementById('ordFrmActionIdParam').value = aAction;
  document.getElementById('ShowInactiveArticlesParamData').value =
    document.getElementById('ShowInactiveArticlesParam').checked ? 'T' : 'F';
  document.orderParamsFrm.submit();
}
