// Step 1 of the payments wizard (form delheaderparamsfrm).
function submitDelPaymentsParams() { document.delheaderparamsfrm.submit(); }

function cancelDelPaymentsParams() { location.href = 'main.jsp'; }
