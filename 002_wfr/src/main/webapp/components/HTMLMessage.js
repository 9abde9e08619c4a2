/*
 * HTMLMessage in its plainest form, with only what the pages the runtime writes call: the error
 * page of Functions.getNewErrorMessage (new HTMLMessage(), then msgErro.showErrorMessage(title,
 * message, callback, details)) and ErrorMessageTag (error.showErrorMessage). The title, the message
 * and, in debug mode, the details are shown as plain text in an element added to the page.
 */
function HTMLMessage() {
}

HTMLMessage.prototype.showErrorMessage = function(title, message, callback, details) {
	var element = document.createElement("pre");
	element.textContent = [title, message, details].filter(Boolean).join("\n");
	document.body.appendChild(element);
	if (typeof callback == "function")
		callback();
};
