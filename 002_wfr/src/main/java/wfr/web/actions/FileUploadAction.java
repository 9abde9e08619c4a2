/*
 * Handles an upload request for a form component, choosing its path by the "type" parameter. The
 * types "f", "r" and "webcam" (a base64 photo) accept a multipart upload. "remove" clears the
 * component's file, and any other type decodes an "img64" signature image for updateDigital.
 * Uploaded files are saved under the web root in "Upload", or in "chat/upload" for chat
 * components. They must pass the security extension rule and validateImageExtensions. They are
 * then reduced to a name for chat, inserted into a gallery table (with a thumbnail from
 * ebfGenerateThumbnail), or passed to htmlInterface.updateFile. Success answers with a script that
 * refreshes the component in the opener and closes the popup, and errors inside the main try
 * answer 400 with JSON.
 */
package wfr.web.actions;

import com.oreilly.servlet.Base64Decoder;
import com.oreilly.servlet.MultipartRequest;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLMakerFlowComponent;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Settings;
import wfr.web.Action;

public class FileUploadAction extends Action {

    private static final long serialVersionUID = -8227471945131027502L;

    /**
     * Lowercase whitelist used by validateImageExtensions; a saved file whose extension is not
     * listed is deleted before its content is even probed.
     */
    private static final String[] allowFilesExtensions = new String[]{"jpeg", "jpg", "png", "bmp", "wbmp", "gif"};

    public FileUploadAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext)
            throws Exception {
        super(request, response, servletContext);
    }

    @Override
    protected void beforeExecute() throws Exception {
        // Flags read by the base Action: the caller must be authorized for the form, and requests
        // from outside the application are let through.
        checkFormAuthorization = true;
        allowsExternalAccess = true;
    }

    /**
     * Scales the image at pathToReal to exactly thumbWidth by thumbHeight, without keeping the
     * aspect ratio, and writes it to pathToThumb in the format named by the source's extension, so
     * 800x600 "a.jpg" with 100x100 gives a stretched 100x100 JPEG. Does nothing when either path
     * is null or either size is zero or less.
     */
    protected static void ebfGenerateThumbnail(String pathToReal, String pathToThumb, int thumbWidth, int thumbHeight)
            throws Exception {

        if ((pathToReal != null) && (pathToThumb != null) && (thumbWidth > 0) && (thumbHeight > 0)) {
            File realImg = new File(pathToReal);
            File thumb = new File(pathToThumb);

            String ext = Functions.getFileExtension(realImg).toLowerCase();

            // The canvas has no alpha channel, so transparent areas of PNG or GIF sources are
            // drawn over the canvas's initial black pixels.
            BufferedImage image = new BufferedImage(thumbWidth, thumbHeight, BufferedImage.TYPE_INT_RGB);
            // ImageIO.read returns null when no reader recognizes the file, in which case this
            // chained call throws a NullPointerException.
            Image thumbImage = ImageIO.read(realImg).getScaledInstance(thumbWidth, thumbHeight,
                    Image.SCALE_SMOOTH);
            Graphics2D graphics2D = image.createGraphics();
            graphics2D.drawImage(thumbImage, 0, 0, null);

            // The lowercase source extension is used as the ImageIO format name; ImageIO.write
            // returns false and writes nothing when no writer exists for it.
            ImageIO.write(image, ext, thumb);
        }
    }

    @Override
    protected void execute() throws Exception {
        String formID = getParameter("formID");
        String comID = getParameter("comID");
        String type = getParameter("type");
        // A missing or empty type is treated as a plain file upload.
        if (type == null || type.length() == 0) type = "f";

        // path is the absolute path of the saved file and later feeds the MD5 reply value. par is
        // the string sent back to the browser's refresh call. refreshRow becomes false only for
        // "remove".
        String path = "";
        String par = "";
        boolean refreshRow = true;

        // The form and component lookups sit outside the try, so failures here do not produce the
        // JSON 400 reply.
        WFRForm form = system.getForm(this.form, htmlInterface.getData().connection());

        WFRComponent component = form.getComponent(getParameter("comID"));
        // The component class selects both the upload folder and the post-save handling: "chat",
        // "galeria de imagens", or the default updateFile.
        String classeCOM = component
                .getProperty(ComponentProperty.CLASSE_COMPONENTE);

        try {

            if (type.equalsIgnoreCase("f") || type.equalsIgnoreCase("r")
                    || type.equalsIgnoreCase("webcam")) {
                // Every upload type, the webcam type included, must arrive as multipart/form-data.
                if (!ServletFileUpload.isMultipartContent(request)) {
                    throw new ServletException(
                            "You can upload files only for multipart requests.");
                }

                File uploadDir = null;
                if (classeCOM.equalsIgnoreCase("chat"))

                    uploadDir = new File(getServletContext().getRealPath("")
                            + File.separator + "chat" + File.separator
                            + "upload" + File.separator);
                else
                    uploadDir = new File(getServletContext().getRealPath("")
                            + File.separator + "Upload" + File.separator);

                // Creates any missing folders; when the folder already exists the call just
                // returns false and processing continues.
                uploadDir.mkdirs();

                File f = null;

                if (type.equalsIgnoreCase("webcam")) {
                    // MultipartRequest needs a directory for file parts, so a fresh temp directory
                    // is used and removed in finally. Only the in-memory form parameters, such as
                    // "photo", are read afterwards.
                    File tmpDir = Files.createTempDirectory("upload").toFile();
                    MultipartRequest multipartRequest;
                    try {
                        multipartRequest = new MultipartRequest(
                                request, tmpDir.getAbsolutePath(), java.lang.Integer.MAX_VALUE);
                    } finally {
                        FileUtils.deleteQuietly(tmpDir);
                    }

                    // The webcam photo always gets a random UUID name ending in ".png", whatever
                    // the decoded bytes are. validateImageExtensions then probes the content and
                    // deletes the file if ImageIO has no reader for it.
                    f = new File(uploadDir, UUID.randomUUID().toString() + ".png");
                    byte[] bytes = Functions.getFromBase64(multipartRequest
                            .getParameter("photo"));
                    Functions.saveBytesToFile(bytes, f);

                    // Valid extension file
                    htmlInterface.getSystem().getSecurityProperties().uploadValidateExtension(f);

                    path = f.getAbsolutePath();
                    validateImageExtensions(f);

                } else {

                    DiskFileItemFactory factory = new DiskFileItemFactory();
                    // Parts above 1024 bytes are buffered as temporary files inside uploadDir
                    // itself, and smaller ones stay in memory.
                    factory.setSizeThreshold(1024);
                    factory.setRepository(uploadDir);
                    ServletFileUpload upload = new ServletFileUpload(factory);
                    upload.setFileSizeMax(java.lang.Integer.MAX_VALUE);
                    upload.setHeaderEncoding(Settings.CHARSET);
                    List<FileItem> items = upload.parseRequest(request);

                    if (items != null && items.size() > 0) {

                        // Takes the first real file part. If every part is a plain form field, it
                        // falls back to the first item, whose getName() is null.
                        FileItem item = items.stream().filter(i -> !i.isFormField()).findFirst().orElse(items.get(0));

                        String sourceCharset = Settings.CHARSET;
                        String nomeArquivo = item.getName();

                        // Under an ISO-8859-1 setting, the name's Latin-1 bytes are re-read as
                        // UTF-8 to recover a UTF-8 name. For example, "Ã©" (bytes C3 A9) becomes
                        // "é".
                        if (Settings.CHARSET
                                .equalsIgnoreCase("iso-8859-1"))
                            nomeArquivo = new String(nomeArquivo
                                    .getBytes(sourceCharset), "UTF-8");

                        // Strips any directory part sent with the name, so "C:\fotos\a.png"
                        // becomes "a.png" and the file lands directly in uploadDir.
                        nomeArquivo = FilenameUtils.getName(nomeArquivo);

                        f = new File(uploadDir, nomeArquivo);

                        // Valid extension file
                        htmlInterface.getSystem().getSecurityProperties().uploadValidateExtension(f);

                        path = f.getAbsolutePath();

                        item.write(f);

                        // The content check runs after the write because it reads the saved file;
                        // on failure that file is deleted and the exception reaches the 400
                        // handler.
                        validateImageExtensions(f);
                    }
                }

                // For chat, the reply carries the file name without its extension. Setting path to
                // null skips the MD5 step below.
                if (classeCOM.equalsIgnoreCase("chat")) {
                    par = FilenameUtils.getBaseName(f.getName());
                    path = null;
                } else if (classeCOM.equalsIgnoreCase("galeria de imagens")) {

                    // Works on a copy of the property map so that translating the properties
                    // leaves the component's own map unchanged.
                    Map<String, Object> props = new HashMap<>(component
                            .getComponentProperties().getMap());

                    // traduz elementos
                    HTMLMakerFlowComponent.translateNeededProperties(system, form,
                            props);

                    String campoMiniatura = (String) props.get("campoMiniatura");
                    String campoImagem = (String) props.get("campoImagem");

                    // Thumbnail sizes may be stored as Integer or as text; text is parsed, so
                    // "120" becomes 120.
                    Object imgHeight = props.get("AlturaMiniatura");
                    Object imgWidth = props.get("TamanhoMiniatura");

                    if (!(imgHeight instanceof Integer))
                        imgHeight = Integer.parseInt(imgHeight.toString());
                    if (!(imgWidth instanceof Integer))
                        imgWidth = Integer.parseInt(imgWidth.toString());
                    DBConnection con = data.connection(component
                            .getProperty(ComponentProperty.FONTEDEDADOS));

                    String sql = (String) props.get("consultaSQL");
                    // Rows are inserted into the main table that WFRData derives from the
                    // component's "consultaSQL".
                    String tabela = WFRData.getMainTable(sql);
                    PreparedStatement ps;
                    // Three cases are handled here. With only an image field (or image and
                    // thumbnail naming the same column), the raw file is stored. With only a
                    // thumbnail field, a generated thumbnail is stored. With two distinct fields,
                    // one row gets both. For example, campoImagem "FOTO" with an empty
                    // campoMiniatura takes the first case.
                    if ((campoImagem != null && campoImagem.equals(campoMiniatura))
                            || (campoImagem != null && campoImagem.length() > 0 && (campoMiniatura == null || campoMiniatura
                            .length() == 0))) {
                        String sqlInsert = "INSERT INTO " + tabela + " ("
                                + campoImagem + ") VALUES (?)";
                        ps = con.getPreparedStatement(sqlInsert);
                        ps.setBytes(1, Functions.getBytesFromFile(path));
                        con.execStatement(ps);
                    } else {
                        if (campoMiniatura != null && campoMiniatura.length() > 0
                                && (campoImagem == null || campoImagem.length() == 0)) {
                            // The thumbnail is written beside the upload with ".thumb" appended,
                            // such as "Upload/a.png.thumb", and keeps the source's PNG format.
                            ebfGenerateThumbnail(path, path + ".thumb",
                                    (Integer) imgWidth, (Integer) imgHeight);
                            String sqlInsert = "INSERT INTO " + tabela + " ("
                                    + campoMiniatura + ") VALUES (?)";
                            ps = con.getPreparedStatement(sqlInsert);
                            ps.setBytes(1, Functions
                                    .getBytesFromFile(path + ".thumb"));
                            con.execStatement(ps);

                        } else {

                            ebfGenerateThumbnail(path, path + ".thumb",
                                    (Integer) imgWidth, (Integer) imgHeight);
                            String sqlInsert = "INSERT INTO " + tabela + " ("
                                    + campoMiniatura + ", " + campoImagem
                                    + ") VALUES (?, ?)";
                            ps = con.getPreparedStatement(sqlInsert);
                            ps.setBytes(1, Functions
                                    .getBytesFromFile(path + ".thumb"));
                            ps.setBytes(2, Functions.getBytesFromFile(path));
                            con.execStatement(ps);
                        }
                    }

                } else {
                    // Any other component class hands the saved file to updateFile, which writes
                    // its reply to out.
                    htmlInterface.updateFile(formID, comID, f, out, request,
                            response);
                }
            } else if (type.equalsIgnoreCase("remove")) {
                // Passing a null file clears the component's value, and the refresh call then
                // receives false.
                htmlInterface.updateFile(formID, comID, null, out, request,
                        response);
                refreshRow = false;
            } else {
                // The signature path: "_n_" markers are turned back into line breaks before base64
                // decoding, and crip is true only when the "crip" parameter is exactly "1".
                byte[] bytesValue = Base64Decoder.decodeToBytes(request.getParameter("img64").replaceAll("_n_", "\n"));
                String firma = request.getParameter("fir");
                boolean crip = ("1".equals(request.getParameter("crip")));
                htmlInterface.updateDigital(formID, comID, bytesValue, firma, crip, out, request,
                        response);
            }

            // When a saved file still exists, par becomes the MD5 of its contents. It stays the
            // base name for chat and stays empty for remove and signature requests.
            if (path != null && path.length() > 0 && new File(path).exists()) {
                par = Functions.MD5AsString(Functions.getBytesFromFile(path));
            }

            // The reply is script run by the popup: it calls refresh on the opener's object "c_"
            // plus comID, then closes the window.
            response.setContentType("text/javascript");

            // sinalizar ao navegador qual foi o arquivo que selecionou
            out.println("opener.d.c_" + comID + ".refresh("
                    + (refreshRow ? "true" : "false") + ", '"
                    + Functions.stringToJs(par) + "');");
            out.println("closeWindow();");

        } catch (Exception e1) {
            // In debug mode the JSON also carries the stack trace; otherwise it carries only the
            // message.
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.setContentType("application/json");

            JSONObject root = new JSONObject();
            if (Functions.isDebugMode()) {
                root.put("title", e1.getMessage());
                root.put("stack", e1.getStackTrace());
                out.println(root.toString());
            } else {
                root.put("title", e1.getMessage());
                out.println(root.toString());
            }
        }
        // Reached after both the success reply and the JSON error reply.
        out.close();
    }

    /**
     * Accepts the file only when its lowercased extension is in allowFilesExtensions and ImageIO
     * has at least one reader for its content. Otherwise it deletes the file and throws the
     * localized unsupported-format message. For example, "x.png" that holds text finds no reader
     * and is deleted.
     */
    protected final void validateImageExtensions(File imageFile) throws Exception {
        // getExtension returns an empty string for a name without an extension, which sends it to
        // the delete branch.
        String extension = FilenameUtils.getExtension(imageFile.getAbsolutePath()).toLowerCase();
        if (extension != null && !extension.isEmpty() &&
                Arrays.asList(allowFilesExtensions).contains(extension)) {
            ImageInputStream iis = ImageIO.createImageInputStream(imageFile);
            // The reader iterator is obtained before the stream is closed, and only hasNext is
            // used afterwards.
            Iterator<?> readers = ImageIO.getImageReaders(iis);
            iis.flush();
            iis.close();
            if (!readers.hasNext()) {
                Files.delete(imageFile.toPath());
                throw new Exception(resources.getString(ExceptionMessage.ERROR_UNSUPPORTED_FILE_FORMAT));
            }
        } else {
            Files.delete(imageFile.toPath());
            throw new Exception(resources.getString(ExceptionMessage.ERROR_UNSUPPORTED_FILE_FORMAT));
        }
    }

}
