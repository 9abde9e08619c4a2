// Loaded by the order grid page (OrderServlet); no script of the page checks the browser, so it holds nothing.
