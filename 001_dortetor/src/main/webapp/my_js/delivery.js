// Delivery page (doEditDelivery): header form delheaderparamsfrm and the item entry, whose fields are
// sent one by one (delitemdtchng) and answered with a JSON array of objects told apart by "ID".
function delEl(aId) { return document.getElementById(aId); }

// Sets a field and its "<id>Data" copy (the last value the server knows).
function delSetFld(aId, aValue) {
  if (aValue == null) return;
  var e = delEl(aId), d = delEl(aId + 'Data');
  if (e) e.value = aValue;
  if (d) d.value = aValue;
}

function delSetTxt(aId, aText) {
  var e = delEl(aId);
  if (e && (aText != null)) e.innerHTML = htmlEsc(aText);
}

function checkControls() {
  if (delEl('DeliveryHasSpecialFormNo')) changeHasSpecialFormNo();
  if (typeof initKeyCtrls == 'function') initKeyCtrls();
}

function changeHasSpecialFormNo() {
  var s = delEl('DeliveryHasSpecialFormNo').checked;
  var ids = ['DeliverySpecialFormNo', 'DeliverySpecialFormNoLabel', 'DeliverySpecialFormDate', 'DeliverySpecialFormDateLabel'];
  for (var i = 0; i < ids.length; i++) {
    var e = delEl(ids[i]);
    if (!e) continue;
    e.style.display = s ? '' : 'none';
    e.disabled = !s;
  }
}

function submitDelHeaderParams() {
  delEl('DeliveryIsTaxedParam').value = delEl('DeliveryIsTaxed').checked ? 1 : 0;
  delEl('DeliveryIsRebateParam').value = delEl('DeliveryIsRebate').checked ? 1 : 0;
  document.delheaderparamsfrm.submit();
}

function cancelDelHeaderEdit() {
  location.href = 'doEditDelivery?action_id=-1&deltypeid=' + delEl('deltypeid').value;
}

// A supplier registered for VAT gets a tax invoice by default.
function checkIsTaxRegistered(aId) {
  ajaxPost('doEditDelivery', ajaxParam('supplRegCheck', delEl(aId).value), function(r) {
    var c = delEl('DeliveryIsTaxed');
    c.checked = r.replace(/\s/g, '') == '1';
    delEl('DeliveryIsTaxedParam').value = c.checked ? 1 : 0;
  });
}

function delMessages(aRes) {
  var m = aRes.ErrMsg ? [aRes.ErrMsg] : [];
  var l = aRes.Errors || aRes.Warnings || [];
  for (var i = 0; i < l.length; i++) m.push(l[i].Error || l[i].Warning);
  return m.join('\n');
}

// Applies an answer; returns its ResultInfo object.
function delProcess(aText) {
  var a = ajaxEval(aText);
  if (!a) { alert('\u0413\u0440\u0435\u0448\u043a\u0430 \u043f\u0440\u0438 \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0430\u0442\u0430 \u043d\u0430 \u043e\u0442\u0433\u043e\u0432\u043e\u0440\u0430 \u043e\u0442 \u0441\u044a\u0440\u0432\u044a\u0440\u0430!'); return null; }
  var res = null, qst = null, sender = null;
  for (var i = 0; i < a.length; i++) {
    var o = a[i];
    if (o.ID == 'ResultInfo') res = o;
    else if (o.ID == 'QuestionType') qst = o;
    else if (o.ID == 'Sender') {
      sender = o;
      delSetFld(o.SenderName, o.NewData);
      delSetFld('DelItemArtQnt', o.DelItemArtQnt);
    } else if (o.ID == 'ArtLookupInfo') {
      delSetTxt('ArtNameLabel', o.ArtName);
      delSetTxt('ArtBasePriceLabel', o.ArtBasePrice);
      delSetTxt('ArtVatLabel', o.ArtVat);
      delSetTxt('ArtMaxSalePriceLabel', o.ArtMaxSalePrice);
      delSetTxt('ArtLastPricesLabel', o.ArtLastPrices);
      delSetTxt('ArtMaxSalePriceNZOKLabel', o.ArtMaxSalePriceNZOK);
      delSetTxt('ArtRealOverrateLabel', o.ArtRealOverrate);
    } else if (o.ID == 'ArtRealOverrateInfo') {
      delSetTxt('ArtRealOverrateLabel', o.ArtRealOverrateInfo);
    } else if (o.ID == 'ArtMeasuresInfo') {
      var s = delEl('DelItemArtMeasureID');
      s.options.length = 0;
      for (var j = 0; j < (o.Measures || []).length; j++) s.options[j] = new Option(o.Measures[j].Name, o.Measures[j].ID);
      delSetFld('DelItemArtMeasureID', o.PackMeasureID);
    } else if (o.ID == 'ArtPriceInfo') {
      var f = ['DelItemSUPrice', 'DelItemDiscount', 'DelItemBuyPrice', 'DelItemOverrate', 'DelItemSalePrice', 'DelItemArtShelfID'];
      for (var k = 0; k < f.length; k++) delSetFld(f[k], o[f[k]]);
    } else if (o.ID == 'ArtParcelInfo') {
      delSetFld('DelItemParcelNo', o.ParcelNo);
      delSetFld('DelItemParcelExpiryDate', o.ExpiryDate);
    } else if (o.ID == 'GridDelItem') {
      delGridUpdateRow(o);
    }
  }
  if (res && (res.Res == '0')) {
    alert(delMessages(res));
    if (sender && delEl(sender.SenderName)) delEl(sender.SenderName).focus();
  }
  if (res && (res.Res == '2') && qst)
    delSend('qstResp=1&' + ajaxParam(qst.Type, confirm(qst.Msg) ? '1' : '0') + '&' + ajaxParam('qstData', qst.NoAns));
  return res;
}

function delSend(aParams) {
  ajaxPost('doEditDelivery', 'delitemdtchng=1&' + aParams, delProcess);
}

// A changed item field is sent to the server, which recalculates the prices.
function artInfoCtrlBlurHandler(aEl) {
  var d = delEl(aEl.id + 'Data');
  if (d && (d.value == aEl.value)) return;
  delSend(ajaxParam(aEl.id, aEl.value));
}

// Adds the entered item (or saves the edited one); warnings need a confirmation.
function addDelItem(aWarnConfirmed) {
  ajaxPost('doEditDelivery', 'delitemaddorupd=1' + (aWarnConfirmed ? '&WarnConfirm=1' : ''), function(t) {
    var res = delProcess(t);
    if (!res) return;
    if (res.Res == '2') {
      if (confirm(delMessages(res) + '\n\n\u0414\u0430 \u0431\u044a\u0434\u0435 \u043b\u0438 \u0434\u043e\u0431\u0430\u0432\u0435\u043d\u0430 \u043f\u043e\u0437\u0438\u0446\u0438\u044f\u0442\u0430?')) addDelItem(true);
    } else if (res.Res == '1') {
      delSetFld('DelItemArtIDParam', '');
      delSetFld('DelItemArtQnt', '0');
      delEl('DelItemArtIDParam').focus();
    }
  });
}

// Loads the selected grid row into the item fields.
function editDelItem() {
  if (delSelRow < 0) { alert('\u0418\u0437\u0431\u0435\u0440\u0435\u0442\u0435 \u043f\u043e\u0437\u0438\u0446\u0438\u044f \u043e\u0442 \u0441\u043f\u0438\u0441\u044a\u043a\u0430!'); return; }
  ajaxPost('doEditDelivery', 'delitemaddorupd=1&' + ajaxParam('rowSel', delSelRow), function(t) {
    var a = ajaxEval(t) || [];
    for (var i = 0; i < a.length; i++)
      if (a[i].ID == 'GridDelItem') {
        delSetFld('DelItemArtIDParam', a[i].ArtID);
        delSetFld('DelItemArtQnt', a[i].Quantity);
      }
    delProcess(t);
  });
}

// Removes the selected grid row from the delivery being edited (stored by confirmDelivery, written by DeliveryServlet).
function delDelItem() {
  var row = delSelRow;
  if (row < 0) { alert('\u0418\u0437\u0431\u0435\u0440\u0435\u0442\u0435 \u043f\u043e\u0437\u0438\u0446\u0438\u044f \u043e\u0442 \u0441\u043f\u0438\u0441\u044a\u043a\u0430!'); return; }
  ajaxPost('doEditDelivery', 'delitemaddorupd=1&' + ajaxParam('rowDel', row), function(t) {
    var res = delProcess(t), r = delEl('delItemRow' + row);
    if (res && (res.Res == '1') && r) { r.parentNode.removeChild(r); if (delSelRow == row) delSelRow = -1; }
  });
}
