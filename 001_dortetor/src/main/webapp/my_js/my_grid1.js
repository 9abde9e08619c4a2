// Delivery items grid (table delItemsTbl): row selection and rows from the server's GridDelItem objects.
var delSelRow = -1;

function selDelItemRow(aRowIndex) {
  var r = document.getElementById('delItemRow' + delSelRow);
  if (r) r.style.backgroundColor = '';
  delSelRow = aRowIndex;
  r = document.getElementById('delItemRow' + aRowIndex);
  if (r) r.style.backgroundColor = '#c0d8f0';
}

function delGridUpdateRow(o) {
  var r = document.getElementById('delItemRow' + o.RowIndex);
  if (!r) {
    r = document.getElementById('delItemsTbl').insertRow(-1);
    r.id = 'delItemRow' + o.RowIndex;
    r.style.cursor = 'pointer';
    r.onclick = function() { selDelItemRow(o.RowIndex); };
  }
  while (r.cells.length > 0) r.deleteCell(0);
  var v = [o.RowIndex, o.ArtID, o.ArtNZOKCode, o.ArtCyrName, o.ParcelNo, o.Quantity, o.MeasureName,
           o.BuyPrice, o.SupplierDiscount, o.SalePrice, o.ShelfName];
  for (var i = 0; i < v.length; i++) r.insertCell(-1).innerHTML = htmlEsc(v[i]);
}
