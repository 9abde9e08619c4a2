/*
 * Exports the rows behind a form's grid as a downloadable file in TXT, HTML, XML, LST, XLS/XLSX,
 * JSON or PDF format. doGet finds the user's session interface, the grid field list and the form,
 * runs the authorization checks, takes the form's connection and cached result set, then
 * dispatches on the type parameter. Each exporter re-runs the cached SQL, writes a uniquely named
 * temp file, sets attachment headers from that file's size, copies the file into the response, and
 * then closes the cursor and deletes the file. On failure the exporter closes what it opened,
 * deletes the file and rethrows, and doGet replaces the response with a 500 error script. The
 * request, response and connection live in instance fields set by doGet, so every exporter depends
 * on doGet having run first in the same call.
 */
package wfr.web;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.GrayColor;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;

import wfr.com.WFRComponent;
import wfr.com.WFRExport;
import wfr.com.WFRForm;
import wfr.com.WFRGridShowInterface;
import wfr.com.WFRMetaData;
import wfr.com.WFRSystem;
import wfr.database.CachedResultSet;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WebrunException;
import wfr.rules.Variant;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;
import wfr.util.WFROffice;

public class WFRGridExport extends HttpServlet {

    private static final long serialVersionUID = 8123377837591628058L;
    /**
     * Shared static logger; getCheckNull and both loggerException overloads write to it.
     */
    private static Logger logger = Logger.getLogger(WFRGridExport.class);
    /**
     * Connection of the form being exported, set in doGet; every exporter runs its fresh query
     * through it.
     */
    private DBConnection db;
    /**
     * Set in doGet from the session interface, then passed to verifySecurity.
     */
    private WFRSystem system;
    /**
     * Per-call request and response kept in fields; setResponseFinalize and the exporters write
     * through response, so they only hold meaningful values during a doGet call.
     */
    HttpServletRequest request;
    HttpServletResponse response;
    /**
     * Base name of the download: setResponseFinalize appends "." and the lower-cased type, e.g.
     * "result" and "PDF" give "result.pdf".
     */
    String nameArchive="result";

    /**
     * Landscape page sizes, tried from smallest to largest by exportToPdf; rotate swaps the sides
     * so getWidth returns the long edge.
     */
    private Rectangle _A1 =  PageSize.A1.rotate();
    private Rectangle _A2 =  PageSize.A2.rotate();
    private Rectangle _A3 =  PageSize.A3.rotate();
    private Rectangle _A4 =  PageSize.A4.rotate();

    /**
     * POST requests are handled exactly like GET.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, OutOfMemoryError {
        doGet(request, response);
    }

    /**
     * Synchronized because request, response, db and system are instance fields, and two
     * overlapping calls would otherwise overwrite each other's values.
     */
    @Override
    protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, OutOfMemoryError {
        this.request=request;
        this.response=response;
        Resources resources = null;
        try {
            String sysName = request.getParameter("sys");
            String formGuid = request.getParameter("formGUID");

            // The session interface is stored under "WFR" followed by the sys parameter, e.g. sys
            // "ABC" reads attribute "WFRABC"; if it is missing the user gets the system-not-loaded
            // error.
            HTMLInterface htmli = (HTMLInterface) request.getSession().getAttribute("WFR" + sysName);
            // The session attribute keyed by the form GUID, which may be null, is passed together
            // with the GUID to getGridFields to obtain the ordered grid column definitions.
            List sessionFields = (List) request.getSession().getAttribute(formGuid);

            if (htmli == null) {
                throw new WFRException(ExceptionMessage.ERROR_SYSTEM_NOT_LOADED);
            }
            List gridFields = htmli.getUserInfo().getGridFields(formGuid, sessionFields);
            // The form ID parameter is converted with fromISOtoBASE before the form lookup and
            // authorization check use it.
            String formId = Functions.fromISOtoBASE(request.getParameter("formID"));
            String type = request.getParameter("type");

            WFRForm form = htmli.getSystem().getForm(formId, htmli.getData().connection());
            // Authorization is checked before the connection and result set are fetched;
            // verifySecurity then adds the manager and visible/enabled permission checks.
            htmli.checkFormAuthorization(formId);
            system = htmli.getSystem();
            verifySecurity(form, htmli, system);
            db = form.getConnection(htmli.getData().connection());
            // The exporters cast this to CachedResultSet and use only its SQL and parameters to
            // run a new query, so the data is always read from the first row onward.
            ResultSet formResultSet = htmli.getData().getFormResultSet(formId);

            // Type matching is case sensitive; XLS and XLSX share one writer, and any other value
            // raises the invalid parameter type error.
            if (type.equals("TXT")) {
                exportToText(form, formResultSet, gridFields, type);
            } else if (type.equals("HTML")) {
                exportSimpleHtml(form, formResultSet, gridFields, type);
            } else if (type.equals("XML")) {
                exportToXml(form, formResultSet, gridFields, type);
            } else if (type.equals("LST")) {
                exportToHtml(form, formResultSet, gridFields, htmli.getData(), type);
            } else if (type.equals("XLS") || type.equals("XLSX")) {
                exportToXLSX(form, formResultSet, gridFields, type);
            } else if (type.equals("JSON")) {
                exportToJson(form, formResultSet, gridFields, type);
            } else if (type.equals("PDF")) {
                exportToPdf(form, formResultSet, gridFields, type);
            } else {
                throw new WFRException(ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
            }
        } catch (Exception e) {
            // resources is not assigned inside the try, so on any failure it is taken from the
            // current thread here.
            if (resources == null) {
                resources = Resources.getThreadResources();
            }
            String showMessage;

            // WebrunException supplies a localized message through the resources; any other
            // exception contributes its raw message.
            if (e instanceof WebrunException) {
                showMessage = ((WebrunException) e).getShowMessage(resources);
            } else {
                showMessage = e.getMessage();
            }
            // reset drops headers and any buffered body already produced, so the error text
            // replaces partial export output as long as the response is not yet committed.
            this.response.reset();
            this.response.setContentType("text/plain;charset=" + Settings.CHARSET);
            this.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

            // The body is two lines of script that build an HTMLMessage and show the localized
            // export-failed title; the detail text goes through stringToJs before being placed
            // inside single quotes.
            PrintWriter writer = response.getWriter();
            writer.println("var msg = new HTMLMessage();");
            writer.println("msg.showErrorMessage('" + resources.getString(ExceptionMessage.ERROR_GRID_EXPORT_DATA_FAILED) + "', '" + Functions.stringToJs(showMessage) + "', 5);");
            writer.flush();
            writer.close();
        }
    }


    /**
     * Writes a bare HTML table with no html or body element: a header row of translated
     * descriptions, then one row per record with alternating backgrounds. Binary columns become
     * inline base64 images, boolean columns become checkboxes unless the type is XLS or XLSX, and
     * other values are masked and XML-escaped. The file is fully written before the response
     * headers are set.
     */
    public void exportSimpleHtml(WFRForm form, ResultSet set, List list, String type) throws Exception {
        ResultSet rs = null;

        // A .tmp file under the tmp directory, so concurrent exports never share a path.
        String pathExport = tempExportPath(".tmp");
        File fileExport = new File(pathExport);
        // Taken before the try; on success finalizeOut closes it, on failure it stays open for
        // doGet's error output.
        OutputStream outBinary = response.getOutputStream();

        PrintStream out = new PrintStream(fileExport);

        try {
            // Re-runs the cached SQL with its bound parameters on the form's connection, giving a
            // fresh cursor.
            rs = db.getResultSet(((CachedResultSet) set).getSQL(), ((CachedResultSet) set).getParams());

            //HEADER
            out.println("<table border=\"1\"><tr>");
            for (int j = 0; j < list.size(); j++) {
                WFRGridShowInterface gf = (WFRGridShowInterface) list.get(j);
                WFRComponent component = form.getComponentByName(gf.getGridField());
                // Header and body use the same filter (grid show on and DB-aware component), which
                // keeps the columns aligned.
                if (gf.getGridShow() && component.isDBAware()) {
                    out.println("<td>" + Functions.translate(gf.getDescription(), form, form.getSystem().getApplicationResources()) + "</td>");
                }
            }
            out.println("</tr>");

            //BODY
            String retCheck = "";
            int i = 0;
            while (rs.next()) {
                // Counting starts at 1, so the first record (1 % 2 = 1) gets a white background
                // and the second (2 % 2 = 0) gets gray.
                i++;
                out.println("<tr>");
                for (int j = 0; j < list.size(); j++) {
                    WFRGridShowInterface gf = (WFRGridShowInterface) list.get(j);
                    WFRComponent component = form.getComponentByName(gf.getGridField());

                    if (gf.getGridShow() && component.isDBAware()) {
                        if((i%2)==0){
                            out.println("<td bgcolor=\"#CCCCCC\">");
                        }else{
                            out.println("<td bgcolor=\"#FFFFFF\">");
                        }
                        if (WFRData.isBinary(rs, component.getField())) {

                            // Null bytes, or a value that is not a byte array, make
                            // ebfBytesToBase64 return null, which getCheckNull turns into "", so
                            // the cell falls back to the masked raw value instead of an image.
                            retCheck = getCheckNull(component, ebfBytesToBase64(rs.getObject(component.getField())));
                            if (retCheck.equals("")|| retCheck == null){
                                out.println(getCheckNull(component, rs.getObject(component.getField()))+"</td>");
                            }else{
                                out.println("<img style=\"width:100px;\" src=\"data:image/jpeg;base64,"+retCheck+ "\"></td>");
                            }
                        }else if(WFRData.isBoolean(rs, component.getField())){
                            // With XLS or XLSX the masked text is written as is; any other type
                            // renders a checkbox.
                            if(type.equals("XLS") || type.equals("XLSX")){
                                out.println(getCheckNull(component, rs.getObject(component.getField())) + "</td>");
                            }else{
                                retCheck = getCheckNull(component, rs.getObject(component.getField()));
                                if (retCheck.equals("")|| retCheck == null){
                                    out.println(getCheckNull(component, rs.getObject(component.getField()))+"</td>");
                                }else{
                                    // Boolean.valueOf is true only for "true" in any letter case,
                                    // so masked text such as "1" or "S" renders an unchecked box.
                                    out.println("<input type=\"checkbox\""+(Boolean.valueOf(retCheck) ? "checked" : "")+">"+ "</td>");
                                }
                            }
                        }else{
                            // Cell values are XML-escaped; header descriptions above are written
                            // unescaped.
                            out.println(WFRExport.escapeXml(getCheckNull(component, rs.getObject(component.getField()))) + "</td>");
                        }
                    }
                }
            }
            out.println("</tr>");
            out.println("</table>");

            // Headers are set only after the table is complete so Content-Length matches the file,
            // and "HTML" becomes the extension "html".
            setResponseFinalize(fileExport, type, "application/octet-stream");

            // Copies in 4 KB chunks and stops once read returns 0 or -1; the try-with-resources
            // closes the input before the file is deleted.
            try (FileInputStream inBinary = new FileInputStream(fileExport)) {
                byte[] bufferBinary = new byte[4096];
                int readByteBinary;
                while ((readByteBinary = inBinary.read(bufferBinary)) > 0) {
                    outBinary.write(bufferBinary, 0, readByteBinary);
                }
            }
            // Closing the print stream and the response stream comes before the delete, so the
            // file is no longer held open when it is removed.
            finalizeOut(out, outBinary);
            DBConnection.close(rs);
            fileExport.delete();
        }catch (Exception e) {
            // On failure the cursor and print stream are closed and the temp file deleted; the
            // exception then goes to doGet.
            loggerException(e, rs, out, fileExport);
            throw e;
        }
    }


    /**
     * Builds an XLSX workbook at a temp path through WFROffice: a header row of translated
     * descriptions, then one row per record with typed cell values. Columns whose component type
     * is 'I' are left out of the header, and binary columns are left out of the body. The workbook
     * is saved, streamed to the response as a forced download, and then deleted.
     */
    private void exportToXLSX(WFRForm form, ResultSet set, List list, String type) throws Exception {
        ResultSet rs = null;
        File fileExport = null;
        InputStream inBinary = null;

        // The lower-cased type ("xls" or "xlsx") serves both as the temp file suffix and as the
        // download extension.
        String typeFile = type.toLowerCase();
        String pathExport = tempExportPath("." + typeFile);

        // createExcel receives the target path and VARIANT_NULL; the Variant it returns wraps the
        // workbook, and writing goes into its first sheet.
        Variant varExcel = WFROffice.createExcel(new Variant(pathExport), Variant.VARIANT_NULL);
        XSSFWorkbook wb = (XSSFWorkbook) varExcel.getObject();
        XSSFSheet sheet = wb.getSheetAt(0);

        int rowNo = 0;
        // When getLastRowNum is 0 writing starts at row 0; otherwise it starts below the last used
        // row, e.g. last row 4 gives a header at row 5.
        if (sheet.getLastRowNum() != 0) {
            rowNo = sheet.getLastRowNum() + 1;
        }

        int len = list.size();
        // Counts the header cells actually written; it later bounds the auto-size loop.
        int lenFiltered = 0;

        XSSFRow row = sheet.createRow(rowNo);

        //HEADER
        for (int i = 0; i < len; i++) {
            WFRGridShowInterface gf = (WFRGridShowInterface) list.get(i);
            WFRComponent component = form.getComponentByName(gf.getGridField());
            // Header cells are packed left through lenFiltered, so skipped fields leave no empty
            // columns.
            if (gf.getGridShow() && component.isDBAware() && component.getType() != 'I') {
                row.createCell(lenFiltered).setCellValue(Functions.translate(gf.getDescription(), form, form.getSystem().getApplicationResources()));
                lenFiltered++;
            }
        }
        rowNo++;

        try {
            //BODY
            rs = db.getResultSet(((CachedResultSet) set).getSQL(), ((CachedResultSet) set).getParams());
            while (rs.next()) {
                row = sheet.createRow(rowNo);
                int colNo = 0;
                for (int i = 0; i < len; i++) {
                    WFRGridShowInterface gf = (WFRGridShowInterface) list.get(i);
                    WFRComponent component = form.getComponentByName(gf.getGridField());

                    // colNo advances only for null, Boolean, String, Number and Date values; a
                    // null leaves the created cell blank.
                    if (gf.getGridShow() && component.isDBAware() && (!WFRData.isBinary(rs, component.getField()))) {
                        Cell cell = row.createCell(colNo);
                        Object value = rs.getObject(component.getField());
                        if (value == null) {
                            colNo++;
                        } else if (value instanceof Boolean) {
                            cell.setCellValue((boolean) value);
                            colNo++;
                        } else if (value instanceof String) {
                            cell.setCellValue((String) value);
                            colNo++;
                        } else if (value instanceof Number) {
                            // A non-empty format mask gets a new data format and cell style for
                            // each numeric cell; the value is converted through its text form,
                            // e.g. a BigDecimal 12.50 becomes the double 12.5.
                            if (!component.getDataField().getDataType().getFormatMask().isEmpty()) {
                                DataFormat format = wb.createDataFormat();
                                CellStyle cellStyle = wb.createCellStyle();
                                cellStyle.setDataFormat(format.getFormat(component.getDataField().getDataType().getFormatMask()));
                                cell.setCellStyle(cellStyle);
                            }
                            cell.setCellValue(Double.valueOf(value.toString()));
                            colNo++;
                        } else if (value instanceof Date) {
                            // Dates are stored as real date cells, with a style built from the
                            // field's format mask so the sheet shows them formatted.
                            cell.setCellValue((Date) value);
                            CreationHelper createHelper = wb.getCreationHelper();
                            CellStyle cellStyle = wb.createCellStyle();
                            cellStyle.setDataFormat(createHelper.createDataFormat().getFormat(component.getDataField().getDataType().getFormatMask()));
                            cell.setCellStyle(cellStyle);
                            colNo++;
                        }
                    }
                }
                rowNo++;
            }

            //AUTO SIZE COLUMN
            for (int i = 0; i < lenFiltered; i++) {
                sheet.autoSizeColumn(i);
            }

            // The workbook must be saved to the path before the file is created from it and its
            // length measured for the headers.
            WFROffice.saveExcel(varExcel, new Variant(pathExport));
            fileExport = new File(pathExport);

            setResponseFinalize(fileExport, typeFile, "application/force-download");

            //START Binary File
            byte[] buffer = new byte[1024];
            int noOfBytes = 0;
            inBinary = new FileInputStream(fileExport);
            OutputStream outBinary = response.getOutputStream();

            //Write binary file to the response
            while ((noOfBytes = inBinary.read(buffer)) >= 0) {
                outBinary.write(buffer, 0, noOfBytes);
            }

            //CLOSE EVERYTHING
            inBinary.close();
            outBinary.flush();
            outBinary.close();
            DBConnection.close(rs);
            fileExport.delete();
        } catch (Exception e) {
            // Uses the InputStream overload, which also closes the file input if it was opened.
            loggerException(e, rs, inBinary, fileExport);
            throw e;
        }
    }

    /**
     * Renders a PDF table with iText: column widths come from the grid widths, and the landscape
     * page size is the smallest one wider than their total. Rows alternate a light gray
     * background, binary fields become images, and boolean fields become one of two symbol
     * characters. The PDF is written to a temp file, streamed as a forced download and deleted.
     */
    public void exportToPdf(WFRForm form, ResultSet set, List list, String type) throws Exception {
        ResultSet rs = null;
        InputStream inBinary = null;
        Document document = null;
        FileOutputStream pdfOut = null;

        String typeFile = type.toLowerCase();
        String pathExport = tempExportPath("." + typeFile);
        File fileExport = new File(pathExport);
        // Loads a TTF from the config directory with Identity-H encoding and without embedding; it
        // is used only for the boolean cells.
        BaseFont bf = BaseFont.createFont(Functions.adjustPath(WFRConfig.dir()+"components/isomorphic/skins/resources/fonts/wingding.ttf"), BaseFont.IDENTITY_H, false);
        Font font = new Font(bf, 12, Font.NORMAL);

        try {
            rs = db.getResultSet(((CachedResultSet) set).getSQL(), ((CachedResultSet) set).getParams());

            // aDim holds each visible column's grid width; PdfPTable treats them as relative
            // widths, e.g. 100 and 200 take one third and two thirds of the full table width.
            float totalX = 0;
            int len = list.size();
            float[] aDim = new float[0];
            for (int i = 0; i < len; i++) {
                WFRGridShowInterface gf = (WFRGridShowInterface) list.get(i);
                WFRComponent component = form.getComponentByName(gf.getGridField());
                if (gf.getGridShow() && component.isDBAware()) {
                    aDim = ArrayUtils.add(aDim, gf.getGridWidth());
                    totalX += gf.getGridWidth();
                }
            }

            // Picks the first landscape size whose width exceeds the total; e.g. a total of 900
            // points is not under A4's 842, but is under A3's 1191, so A3 is used; totals beyond
            // A1 fall to landscape A0.
            if(totalX < _A4.getWidth()){
                document = new Document(_A4);
            }else if(totalX < _A3.getWidth()){
                document = new Document(_A3);
            }else if(totalX < _A2.getWidth()){
                document = new Document(_A2);
            }else if(totalX < _A1.getWidth()){
                document = new Document(_A1);
            }else{
                document = new Document(PageSize.A0.rotate());
            }

            pdfOut = new FileOutputStream(fileExport);
            // The writer binds the document to the temp file before open; content can only be
            // added after open.
            PdfWriter.getInstance(document, pdfOut);
            document.open();

            document.addTitle(form.getDescription());
            document.addCreationDate();

            PdfPTable table = new PdfPTable(aDim);
            // Zero header rows means the header cells are not repeated when the table breaks
            // across pages.
            table.setHeaderRows(0);
            table.setWidthPercentage(100f);

            //HEADER
            for (int i = 0; i < len; i++) {
                WFRGridShowInterface gf = (WFRGridShowInterface) list.get(i);
                WFRComponent component = form.getComponentByName(gf.getGridField());

                if (gf.getGridShow() && component.isDBAware()) {
                    String description = Functions.translate(gf.getDescription(), form, form.getSystem().getApplicationResources());
                    // Header cells have a fixed 20-point height, so long descriptions are clipped
                    // rather than wrapped.
                    PdfPCell cellHeader = new PdfPCell(new Paragraph(description, new Font(Font.BOLD, 12)));
                    cellHeader.setFixedHeight(20f);
                    table.addCell(cellHeader);
                }
            }

            //BODY
            int i = 0;
            while (rs.next()) {
                for (int j = 0; j < list.size(); j++) {
                    WFRGridShowInterface gf = (WFRGridShowInterface) list.get(j);
                    WFRComponent component = form.getComponentByName(gf.getGridField());
                    if (gf.getGridShow() && component.isDBAware()) {
                        if (WFRData.isBinary(rs, component.getField())) {
                            // Image.getInstance detects the image format from the raw bytes; null
                            // bytes give an empty cell that keeps the alternating background.
                            byte[] content = rs.getBytes(component.getField());
                            if (content != null) {
                                Image img = Image.getInstance(content);
                                img.setWidthPercentage(10);
                                PdfPCell cellHeader = new PdfPCell(img);
                                cellHeader.setFixedHeight(16f);
                                if ((i % 2) == 0) {
                                    cellHeader.setBackgroundColor(GrayColor.LIGHT_GRAY);
                                }
                                table.addCell(cellHeader);
                            } else {
                                PdfPCell cellHeader = new PdfPCell(new Paragraph(""));
                                cellHeader.setFixedHeight(16f);
                                if ((i % 2) == 0) {
                                    cellHeader.setBackgroundColor(GrayColor.LIGHT_GRAY);
                                }
                                table.addCell(cellHeader);
                            }
                        } else if (WFRData.isBoolean(rs, component.getField())) {
                            // The masked text is converted with stringToBoolean, then one of two
                            // characters is drawn in the loaded font, centered, one for checked
                            // and one for unchecked.
                            boolean checked = Functions.stringToBoolean(getCheckNull(component, rs.getObject(component.getField())));
                            PdfPCell cellHeader;
                            if (checked) {
                                cellHeader = new PdfPCell(new Paragraph(String.valueOf('þ'), font));
                            }else{
                                cellHeader = new PdfPCell(new Paragraph(String.valueOf('¨'), font));
                            }
                            cellHeader.setFixedHeight(16f);
                            if ((i % 2) == 0) {
                                cellHeader.setBackgroundColor(GrayColor.LIGHT_GRAY);
                            }
                            cellHeader.setHorizontalAlignment(Element.ALIGN_CENTER);
                            table.addCell(cellHeader);
                        } else {
                            // Plain values use masked text in a 10-point font with wrapping
                            // enabled and no fixed height, so the row grows to fit.
                            PdfPCell cellHeader = new PdfPCell(new Paragraph(getCheckNull(component, rs.getObject(component.getField())), new Font(Font.BOLD, 10)));
                            cellHeader.setNoWrap(false);
                            if ((i % 2) == 0) {
                                cellHeader.setBackgroundColor(GrayColor.LIGHT_GRAY);
                            }
                            table.addCell(cellHeader);
                        }
                    }
                }
                i++;
            }
            // The table is added once, after all rows; close finishes the PDF and closes the
            // writer's output so the file is complete before it is measured.
            document.add(table);
            document.close();

            setResponseFinalize(fileExport, typeFile, "application/force-download");

            //START Binary File
            byte[] buffer = new byte[1024];
            int noOfBytes = 0;
            inBinary = new FileInputStream(fileExport);
            OutputStream outBinary = response.getOutputStream();

            //Write binary file to the response
            while ((noOfBytes = inBinary.read(buffer)) >= 0) {
                outBinary.write(buffer, 0, noOfBytes);
            }

            //CLOSE EVERYTHING
            inBinary.close();
            outBinary.flush();
            outBinary.close();
            DBConnection.close(rs);
            fileExport.delete();
        } catch (Exception e) {
            // Closes the file output on failure so the partial PDF can be deleted by
            // loggerException.
            if (pdfOut != null) {
                pdfOut.close();
            }
            loggerException(e, rs, inBinary, fileExport);
            throw e;
        }
    }

    /**
     * Writes the rows as XML: a declaration naming Settings.CHARSET, a data root, one result
     * element per record and one child element per visible field, named after the component's
     * field.
     */
    public void exportToXml(WFRForm form, ResultSet set, List list, String type) throws Exception {
        ResultSet rs = null;
        File fileExport = getFile();
        PrintStream out = new PrintStream(fileExport);

        OutputStream outBinary = response.getOutputStream();
        try {
            rs = db.getResultSet(((CachedResultSet) set).getSQL(), ((CachedResultSet) set).getParams());

            out.println("<?xml version=\"1.0\" encoding=\"" + Settings.CHARSET + "\"?>");

            out.println("<data>");
            while (rs.next()) {
                out.println("  <result>");
                for (int j = 0; j < list.size(); j++) {
                    WFRGridShowInterface gf = (WFRGridShowInterface) list.get(j);
                    WFRComponent component = form.getComponentByName(gf.getGridField());

                    if (gf.getGridShow() && component.isDBAware()) {

                        String content = "";
                        if (WFRData.isBinary(rs, component.getField())) {
                            // Base64 text uses only letters, digits, '+', '/' and '=', so it is
                            // written without XML escaping; masked text is escaped.
                            content = getCheckNull(component, ebfBytesToBase64(rs.getObject(component.getField())));
                        } else {
                            content = WFRExport.escapeXml(getCheckNull(component, rs.getObject(component.getField())));
                        }

                        // The element name is the raw field name, so a field named NAME produces a
                        // NAME element inside each result.
                        out.println("    <" + component.getField() + ">" + content + "</" + component.getField() + ">");
                    }
                }
                out.println("  </result>");
            }
            out.println("</data>");
            setResponseFinalize(fileExport, type, "application/octet-stream");

            try(FileInputStream inBinary = new FileInputStream(fileExport)){
                byte[] bufferBinary = new byte[4096];
                int readByteBinary;
                while ((readByteBinary = inBinary.read(bufferBinary)) > 0) {
                    outBinary.write(bufferBinary, 0, readByteBinary);
                }
            }
            finalizeOut(out, outBinary);
            DBConnection.close(rs);
            fileExport.delete();
        } catch (Exception e) {
                loggerException(e, rs, out, fileExport);
            throw e;
        }
    }

    /**
     * Builds a JSON object shaped as data, then result, then an array of one object per record,
     * mapping each visible field name to its string value, and writes it with two-space
     * indentation.
     */
    public void exportToJson(WFRForm form, ResultSet set, List list, String type) throws Exception {
        ResultSet rs = null;
        File fileExport = getFile();
        PrintStream out = new PrintStream(fileExport);

        OutputStream outBinary = response.getOutputStream();
        try {
            rs = db.getResultSet(((CachedResultSet) set).getSQL(), ((CachedResultSet) set).getParams());
            JSONObject jsResult = new JSONObject();
            JSONObject jsData = new JSONObject();
            JSONArray arrdata = new JSONArray();

            // Reused across fields, but it is reassigned for every field before it is put, so no
            // value carries over.
            String content = "";
            while (rs.next()) {
                JSONObject jsField = new JSONObject();
                for (int j = 0; j < list.size(); j++) {
                    WFRGridShowInterface gf = (WFRGridShowInterface) list.get(j);
                    WFRComponent component = form.getComponentByName(gf.getGridField());
                    if (gf.getGridShow() && component.isDBAware()) {
                        if (WFRData.isBinary(rs, component.getField())) {
                            content = getCheckNull(component, ebfBytesToBase64(rs.getObject(component.getField())));
                        } else {
                            content = getCheckNull(component, rs.getObject(component.getField()));
                        }
                        // Every value is stored as a string with line breaks and tabs removed; a
                        // repeated field name keeps the last value put.
                        jsField.put(component.getField().toString(), ebfRemoveLineBreak(content));
                    }
                }
                arrdata.put(jsField);
            }
            jsData.put("result", arrdata);
            jsResult.put("data", jsData);

            out.print(jsResult.toString(2));

            setResponseFinalize(fileExport, type, "application/octet-stream");

            try (FileInputStream inBinary = new FileInputStream(fileExport)) {
                byte[] bufferBinary = new byte[4096];
                int readByteBinary;
                while ((readByteBinary = inBinary.read(bufferBinary)) > 0) {
                    outBinary.write(bufferBinary, 0, readByteBinary);
                }
            }
            finalizeOut(out, outBinary);
            DBConnection.close(rs);
            fileExport.delete();
        } catch (Exception e) {
            loggerException(e, rs, out, fileExport);
            throw e;
        }
    }

    /**
     * Produces the LST listing: a full HTML page with the entity name, system description, listing
     * label and form description as a title block, a table whose column widths are percentages of
     * the total grid width, one row per record, and a closing line with the record count.
     */
    public void exportToHtml(WFRForm form, ResultSet set, List list, WFRData data, String type) throws Exception {
        int width = 0;
        WFRGridShowInterface gfGrid;
        WFRComponent component;
        int cols = 0;

        Resources res = form.getSystem().getResources();

        File fileExport = getFile();

        //Calculate Totals
        for (int i = 0; i < list.size(); i++) {
            gfGrid = (WFRGridShowInterface) list.get(i);
            component = form.getComponentByName(gfGrid.getGridField());
            if (gfGrid.getGridShow() && component.isDBAware()) {
                width += gfGrid.getGridWidth();
                cols++;
            }
        }

        PrintStream out = new PrintStream(fileExport);

        OutputStream outBinary = response.getOutputStream();
        out.println("<html>");
        out.println("<head>");
        out.println("<title>" + form.getDescription() + "</title>");
        out.println("</head>");
        out.println("<body>");

        // The entity name is translated when present and replaced by "" when null, so the heading
        // never prints "null".
        String entityName = form.getSystem().getEntityName(data);
        if (entityName != null) {
            entityName = Functions.translate(entityName, form, form.getSystem().getApplicationResources());
        }
        if (entityName == null) {
            entityName = "";
        }

        out.println("<p>&nbsp;</p>");
        out.println("<font size=\"5\" face=\"Arial, Helvetica, sans-serif\"><strong><center>" + entityName + "</center></strong></font>");
        out.println("<font size=\"5\" face=\"Arial, Helvetica, sans-serif\"><strong><center> " + form.getSystem().getDescription());
        out.println("<font size=\"5\" face=\"Arial, Helvetica, sans-serif\"><strong> &nbsp;&nbsp;- " + res.getString(ExceptionMessage.LABEL_LISTING) + " -</strong></font>");
        out.println("<font size=\"5\" face=\"Arial, Helvetica, sans-serif\"><strong> &nbsp;&nbsp;" + form.getDescription() + "</center></strong></font></p>");

        out.println("<table width=\"100%\"  bgcolor=\"#FFFFFF\">");
        // A 1-pixel row with a black background spanning all columns acts as a horizontal rule.
        out.println("<tr bgcolor=\"#000000\"><td height=\"1\" colspan=\"" + cols + "\"></td></tr>");

        out.println("<tr>");
        for (int j = 0; j < list.size(); j++) {
            gfGrid = (WFRGridShowInterface) list.get(j);
            component = form.getComponentByName(gfGrid.getGridField());
            if (gfGrid.getGridShow() && component.isDBAware()) {
                double gridPercent;
                // Each column's share of the total, truncated to an integer, e.g. widths 100 and
                // 200 give 33% and 66%.
                gridPercent = (((double) gfGrid.getGridWidth() / (double) width) * 100);
                out.println("<td width=" + (int) gridPercent + "% bordercolor=\"#000000\" bgcolor=\"#FFFFFF\"><font face=\"Arial, Helvetica, sans-serif\"><strong>");
                out.println(Functions.stringToHTMLString(Functions.translate(gfGrid.getDescription(), form, form.getSystem().getApplicationResources())) + "</strong></font></td>");
            }
        }
        out.println("</tr>");
        out.println("<tr bgcolor=\"#000000\"><td height=\"1\" colspan=\"" + cols + "\"></td></tr>");

        int i = 0;
        String retCheck = "";
        ResultSet rs = null;
        try {
            rs = db.getResultSet(((CachedResultSet) set).getSQL(), ((CachedResultSet) set).getParams());
            while (rs.next()) {
                // i counts records for the total line at the bottom.
                i++;
                out.println("<tr>");
                for (int j = 0; j < list.size(); j++) {
                    gfGrid = (WFRGridShowInterface) list.get(j);
                    component = form.getComponentByName(gfGrid.getGridField());

                    if (gfGrid.getGridShow() && component.isDBAware()) {
                        if (WFRData.isBinary(rs, component.getField())) {

                            // Null bytes or a non-byte value give "", which falls back to the
                            // masked raw text instead of an image.
                            retCheck = getCheckNull(component, ebfBytesToBase64(rs.getObject(component.getField())));
                            if (retCheck.equals("")|| retCheck == null){
                                out.println("<td><font size=\"2\" face=\"Arial, Helvetica, sans-serif\">"+ (getCheckNull(component, rs.getObject(component.getField()))) +"</font></td>");
                            }else{
                                out.println("<td>");
                                out.println("<img style=\"width:100px;\" src=\"data:image/jpeg;base64," + retCheck + "\"></td>");
                            }
                        }else if(WFRData.isBoolean(rs, component.getField())){
                            retCheck = getCheckNull(component, rs.getObject(component.getField()));
                            if (retCheck.equals("")|| retCheck == null){
                                out.println("<td><font size=\"2\" face=\"Arial, Helvetica, sans-serif\">"+ (getCheckNull(component, rs.getObject(component.getField()))) +"</font></td>");
                            }else{
                                out.println("<td>");
                                // Checked only when the masked text is "true" in any letter case.
                                out.println("<input type=\"checkbox\"" + (Boolean.valueOf(retCheck) ? "checked" : "") + "></td>");
                            }
                        }else{
                            out.println("<td><font size=\"2\" face=\"Arial, Helvetica, sans-serif\">" + WFRExport.escapeXml(getCheckNull(component, rs.getObject(component.getField()))) + "</font></td>");
                        }
                    }
                }
            }
            out.println("</tr>");
            out.println("<tr bgcolor=\"#000000\"><td height=\"1\" colspan=\"" + cols + "\"></td></tr>");
            // Reports the number of records read from the cursor, i.e. the final value of i.
            out.println("<tr><td colspan=\"" + cols + "\"><font size=\"2\" face=\"Arial, Helvetica, sans-serif\">" + res.getString(ExceptionMessage.INFO_TOTAL_RECORDS) + ": " + i + "</font></td></tr>");

            out.println("</table>");
            out.println("</body>");
            out.println("</html>");

            setResponseFinalize(fileExport, type, "application/octet-stream");

            try(FileInputStream inBinary = new FileInputStream(fileExport)){
                byte[] bufferBinary = new byte[4096];
                int readByteBinary;
                while ((readByteBinary = inBinary.read(bufferBinary)) > 0) {
                    outBinary.write(bufferBinary, 0, readByteBinary);
                }
            }
            finalizeOut(out, outBinary);
            DBConnection.close(rs);
            fileExport.delete();
        }catch (Exception e) {
            loggerException(e, rs, out, fileExport);
            throw e;
        }
    }

    /**
     * Writes semicolon-separated text: a header of quoted translated descriptions, then one line
     * per record. Numeric fields are written bare, other fields are quoted with embedded quotes
     * doubled. The whole content is built in memory before it is written to the temp file.
     */
    public void exportToText(WFRForm form, ResultSet set, List list, String type) throws Exception {
        WFRGridShowInterface gfGrid;
        WFRComponent component;
        boolean first = true;
        boolean firstCol = true;
        StringBuilder buf = new StringBuilder();
        ResultSet rs = null;

        File fileExport = getFile();
        PrintStream out = new PrintStream(fileExport);

        OutputStream outBinary = response.getOutputStream();

        for (int j = 0; j < list.size(); j++) {
            gfGrid = (WFRGridShowInterface) list.get(j);
            component = form.getComponentByName(gfGrid.getGridField());
            if (gfGrid.getGridShow() && component.isDBAware()) {
                // first puts separators only between columns, e.g. three columns give two
                // semicolons.
                if (!first) {
                    buf.append(";");
                }
                first = false;
                buf.append("\"").append(Functions.translate(gfGrid.getDescription(), form, form.getSystem().getApplicationResources())).append("\"");
            }
        }

        try {
            rs = db.getResultSet(((CachedResultSet) set).getSQL(), ((CachedResultSet) set).getParams());
            
            while (rs.next()) {

                firstCol = true;
                // Each record starts with a newline instead of ending with one, so the output has
                // no trailing newline and an empty result yields only the header.
                buf.append("\n");
                for (int j = 0; j < list.size(); j++) {
                    gfGrid = (WFRGridShowInterface) list.get(j);
                    component = form.getComponentByName(gfGrid.getGridField());

                    if (gfGrid.getGridShow() && component.isDBAware()) {
                        if (!firstCol) {
                            buf.append(";");
                        }
                        firstCol = false;
                        String quote = "";
                        // Only non-numeric data types get quotes, e.g. the text He said "hi"
                        // becomes "He said ""hi""", while 12.5 stays bare.
                        if (!form.getComponentByName(gfGrid.getGridField()).getDataField().getDataType().isNumeric()) {
                            quote = "\"";
                        }
                        if (WFRData.isBinary(rs, component.getField())) {
                            // Base64 text contains no quotes, so it is wrapped without doubling.
                            buf.append(quote).append(getCheckNull(component, ebfBytesToBase64(rs.getObject(component.getField())))).append(quote);
                        } else {
                            buf.append(quote).append(getCheckNull(component, rs.getObject(component.getField())).replace("\"", "\"\"")).append(quote);
                        }
                    }
                }

            }

            out.print(buf.toString());
            setResponseFinalize(fileExport, type, "application/octet-stream");

            try(FileInputStream inBinary = new FileInputStream(fileExport)){
                byte[] bufferBinary = new byte[4096];
                int readByteBinary;
                while ((readByteBinary = inBinary.read(bufferBinary)) > 0) {
                    outBinary.write(bufferBinary, 0, readByteBinary);
                }
            }
            finalizeOut(out, outBinary);
            DBConnection.close(rs);
            fileExport.delete();
        }catch (Exception e) {
            loggerException(e, rs, out, fileExport);
            throw e;
        }
    }


    /**
     * Saves a byte array to a temp file and reads it back as base64 through Functions; any value
     * that is not a byte array, including null, yields null. The temp file is removed in the
     * finally block, so it is deleted even when reading fails.
     */
    protected final String ebfBytesToBase64(Object data) throws Exception {
        String value = null;
        File file = Functions.generateTempFile("WFR_", null);
        try {
            if (data instanceof byte[]) {
                Functions.saveBytesToFile((byte[]) data, file);
                value = Functions.getBase64File(file.getAbsolutePath());
            }
        } finally {
            file.delete();
        }
        return value;
    }

   /**
    * Denies access when the form is manager-only and the user is not a manager, when it is
    * root-manager-only and the user is not a root manager, or when the user's form permission is
    * not both visible and enabled. Any failure throws the same access-denied error.
    */
   private void verifySecurity(WFRForm form, HTMLInterface htmlInterface, WFRSystem system) throws Exception {
        if (form.onlyManager() && !htmlInterface.isManager()) {
            throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS_FORM_PERMISSION);
        }
        if (form.onlyRootManager() && !htmlInterface.isRootManager()) {
            throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS_FORM_PERMISSION);
        }
        if (system.getAccess().getFormPermission(htmlInterface.getAcessUser(), form.getCodeStr()).getVisible()
                && system.getAccess().getFormPermission(htmlInterface.getAcessUser(), form.getCodeStr()).getEnabled()) {
        } else {
            throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS_FORM_PERMISSION);
        }
    }

    /**
     * Returns the tmp folder under the configured directory, creating it with any missing parents
     * on first use, and normalizes the path with adjustPath.
     */
    protected final String ebfFileTempDir() throws Exception {
        String tempdir = WFRConfig.dir() + "/tmp";
        File dir = new File(tempdir);
        if (!dir.exists()){
            dir.mkdirs();
        }
        return Functions.adjustPath(tempdir);
    }

    /**
     * Removes every carriage return, tab and newline rather than replacing them with spaces;
     * callers pass getCheckNull output, which is never null.
     */
    protected final String ebfRemoveLineBreak(String value) throws Exception {
        // Remove line breaks and tabs
        value = value.replace("\r", "").replace("\t", "").replace("\n", "");
        return value;
    }

    /**
     * Returns the value formatted by the field data type's mask; null input, a null masked result,
     * or an exception (which is logged) all give "", so callers can always call string methods on
     * the result.
     */
    public String getCheckNull(WFRMetaData component, Object value) {
        String ret = "";
        try {
            if (value != null) {
                ret = component.getDataField().getDataType().getMaskedValue(value);
                if (ret == null) {
                    ret = "";
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }
        return ret;
    }

    /**
     * Same rule as the WFRMetaData overload, applied to a component.
     */
    public String getCheckNull(WFRComponent component, Object value) {
        String ret = "";
        try {
            if (value != null) {
                ret = component.getDataField().getDataType().getMaskedValue(value);
                if (ret == null) {
                    ret = "";
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }
        return ret;
    }


    /**
     * A fresh .tmp path in the tmp folder; the file itself is created only when a stream opens it.
     */
    protected final File getFile() throws Exception {
        String pathExport = tempExportPath(".tmp");
        return new File(pathExport);
    }

    /**
     * Builds tmp folder plus "/result_" plus a random UUID plus the suffix, e.g. ".pdf", so every
     * export gets its own file.
     */
    private String tempExportPath(String suffix) throws Exception {
        return ebfFileTempDir() + "/result_" + UUID.randomUUID().toString() + suffix;
    }

    /**
     * Failure cleanup for text exports: logs the exception, closes the cursor, flushes and closes
     * the print stream, and deletes the temp file; null arguments are skipped.
     */
    protected final void loggerException(Exception e, ResultSet rs, PrintStream printStream, File fileExport) throws Exception {
        logger.error("SYSTEM", "GER", e);

        DBConnection.close(rs);
        if(printStream!=null){
            printStream.flush();
            printStream.close();
        }
        if(fileExport!=null){
            fileExport.delete();
        }
    }

    /**
     * Same cleanup for binary exports, closing the file input stream instead of a print stream.
     */
    protected final void loggerException(Exception e, ResultSet rs, InputStream inBinary, File fileExport) throws Exception {
        logger.error("SYSTEM", "GER", e);

        DBConnection.close(rs);
        if(inBinary!=null){
            inBinary.close();
        }
        if(fileExport!=null){
            fileExport.delete();
        }
    }

    /**
     * Closes the temp-file stream first, then flushes and closes the response stream; null
     * arguments are skipped.
     */
    protected final void finalizeOut(PrintStream out, OutputStream outBinary) throws Exception {
        if(out!=null){
            out.flush();
            out.close();
        }
        if(outBinary!=null){
            outBinary.flush();
            outBinary.close();
        }
    }

    /**
     * Must run before any body bytes are copied, since the headers cannot change once the response
     * is committed; the file length becomes Content-Length as an int.
     */
    protected final void setResponseFinalize(File fileExport, String typeFile, String contentType) throws Exception {
        this.response.setHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", this.nameArchive + "." + typeFile.toLowerCase()));
        this.response.setContentType(contentType);
        this.response.setContentLength((int) fileExport.length());
    }
}
