/*
 * Turns a JRXML report definition into a compiled JasperReports report, a parameter entry form and
 * exported output files. create() reads the definition's source attribute from the raw text in
 * allFile, compiles that JRXML file into the report field, then builds one required text component
 * per user-facing parameter. run() depends on that compiled report: it converts the submitted
 * values to each parameter's Java type, fills the report through the data connection, and writes
 * the result in the requested format under the generated-reports directory. run() returns the
 * random base name of the written file or files.
 */
package wfr.com;

import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRGraphics2DExporter;
import net.sf.jasperreports.engine.export.JRGraphics2DExporterParameter;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.JRTextExporter;
import net.sf.jasperreports.engine.export.JRTextExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import wfr.exceptions.WFRException;
import wfr.rules.Variant;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.RandomGUID;
import wfr.util.WFRConfig;

public class WFRJasperReport extends WFRReport
{

    /**
     * Compiled report set by create(); it stays null until then, and both run() and
     * createComponents() read it.
     */
    private JasperReport report = null;

    public WFRJasperReport( WFRSystem sys, StringBuffer src ) throws WFRException
    {
        super( sys, src );
    }

    @Override
    public String run( WFRData data, String inputSrc, String param, String loaderId, String type,
                       String query, String tableNames, boolean uniqueFile ) throws Exception
    {

        // The random GUID is the base name shared by every file written in this call and is the
        // method's return value; each file adds the type as its extension, plus a page suffix for
        // JPG.
        String reportFile = new RandomGUID().toString();

        JasperPrint print = null;
        // The first seven characters of inputSrc are skipped. With seven or fewer characters there
        // are no values, and the report is filled with a null parameter map instead.
        if ( inputSrc != null && inputSrc.length() > 7 )
        {
            JRParameter[] params = report.getParameters();
            Map parameters = Functions.stringToMap( inputSrc.substring( 7 ), ";", "=" );
            Map iReportParams = new HashMap();
            // Only prompting, non-system parameters are set. SUBREPORT_DIR is always given the
            // reports directory, whatever the input holds.
            for ( int i = 0; i < params.length; i++ )
            {
                JRParameter p = params[i];
                if ( p.isForPrompting() && !p.isSystemDefined() )
                {
                    if ( "SUBREPORT_DIR".equals( p.getName() ) )
                    {
                        iReportParams.put( p.getName(), getReportsDir() );
                    }
                    else
                    {
                        String value = (String) parameters.get( p.getName() );
                        // One submitted value can carry two comma-separated values for two
                        // consecutive parameters. The check needs a following parameter, hence i <
                        // length - 1, and only works when the pair is declared next to each other
                        // in the report.
                        if ( value != null && i < params.length - 1 )
                        {
                            // For X followed by X_copy, "5,7" sets X to 5 and stores 7 under
                            // X_copy in the same map, where the next iteration reads it. Without a
                            // comma, X_copy keeps whatever value the input gave it.
                            if ( params[i + 1].getName().equals( p.getName() + "_copy" ) )
                            {
                                String[] values = value.split( "," );
                                if ( values.length >= 1 )
                                {
                                    value = values[0];
                                }
                                if ( values.length >= 2 )
                                {
                                    parameters.put( p.getName() + "_copy", values[1] );
                                }
                            }
                            // Same split for ranges: for valor_inicial followed by valor_final,
                            // "10,20" gives 10 and 20. A name without _inicial also matches, so X
                            // followed by X_final is split the same way.
                            if ( params[i + 1].getName().equals( p.getName().replace( "_inicial", "" ) + "_final" ) )
                            {
                                String[] values = value.split( "," );
                                if ( values.length >= 1 )
                                {
                                    value = values[0];
                                }
                                if ( values.length >= 2 )
                                {
                                    parameters.put( p.getName().replace( "_inicial", "" ) + "_final", values[1] );
                                }
                            }
                        }
                        // A missing value is put into the map explicitly as null rather than left
                        // out.
                        if ( value == null )
                        {
                            iReportParams.put( p.getName(), null );
                        }
                        else
                        {
                            // Variant parses the text, and the branch chosen by the parameter's
                            // declared class picks the conversion. Subclasses are tested before
                            // their parents: Timestamp, Time and java.sql.Date before
                            // java.util.Date, and Long, Integer and Float before the Number
                            // catch-all, which receives the double. Any other class gets the
                            // string form.
                            Variant v = new Variant( value );
                            if ( Timestamp.class.isAssignableFrom( p.getValueClass() ) )
                            {
                                iReportParams.put( p.getName(), new Timestamp( v.getDate().getTime() ) );
                            }
                            else if ( Time.class.isAssignableFrom( p.getValueClass() ) )
                            {
                                iReportParams.put( p.getName(), new Time( v.getDate().getTime() ) );
                            }
                            else if ( java.sql.Date.class.isAssignableFrom( p.getValueClass() ) )
                            {
                                iReportParams.put( p.getName(), new java.sql.Date( v.getDate().getTime() ) );
                            }
                            else if ( Date.class.isAssignableFrom( p.getValueClass() ) )
                            {
                                iReportParams.put( p.getName(), v.getDate() );
                            }
                            else if ( BigDecimal.class.isAssignableFrom( p.getValueClass() ) )
                            {
                                // The BigDecimal is built from the double's shortest decimal
                                // representation. For example, 0.1 stays 0.1.
                                iReportParams.put( p.getName(), BigDecimal.valueOf( v.getDouble() ) );
                            }
                            else if ( Long.class.isAssignableFrom( p.getValueClass() ) )
                            {
                                iReportParams.put( p.getName(), v.getLong() );
                            }
                            else if ( Integer.class.isAssignableFrom( p.getValueClass() ) )
                            {
                                iReportParams.put( p.getName(), v.getLong().intValue() );
                            }
                            else if ( Float.class.isAssignableFrom( p.getValueClass() ) )
                            {
                                iReportParams.put( p.getName(), v.getDouble().floatValue() );
                            }
                            else if ( Number.class.isAssignableFrom( p.getValueClass() ) )
                            {
                                iReportParams.put( p.getName(), v.getDouble() );
                            }
                            else if ( Boolean.class.isAssignableFrom( p.getValueClass() ) )
                            {
                                iReportParams.put( p.getName(), v.getBoolean() );
                            }
                            else if ( String.class.isAssignableFrom( p.getValueClass() ) )
                            {
                                iReportParams.put( p.getName(), v.getString() );
                            }
                            else
                            {
                                iReportParams.put( p.getName(), v.getString() );
                            }
                        }
                    }
                }
            }

            // Fills the report using the JDBC connection behind data. The no-parameter branch
            // below uses the same connection.
            print = JasperFillManager.fillReport( report, iReportParams, data.connection().getConnection() );
        }
        else
        {
            print = JasperFillManager.fillReport( report, null, data.connection().getConnection() );
        }

        JRExporter exporter = null;

        // type must be non-null because equals is called on it. Matching is exact and
        // case-sensitive, and any unrecognised value, lowercase names included, falls through to
        // PDF.
        if ( type.equals( "HTM" ) )
        {
            exporter = new JRHtmlExporter();
        }
        else if ( type.equals( "RTF" ) )
        {
            exporter = new JRRtfExporter();
        }
        else if ( type.equals( "TXT" ) )
        {
            exporter = new JRTextExporter();
            // The text exporter needs a character cell size to map page coordinates onto a
            // character grid; 8 pixels is used for both width and height.
            exporter.setParameter( JRTextExporterParameter.CHARACTER_WIDTH, new Integer( 8 ) );
            exporter.setParameter( JRTextExporterParameter.CHARACTER_HEIGHT, new Integer( 8 ) );
        }
        else if ( type.equals( "XLS" ) )
        {
            exporter = new JRXlsExporter();
        }
        else if ( type.equals( "JPG" ) )
        {
            // JPG renders each page onto one reused image sized to the report page and writes one
            // file per page, so it skips the single-file export below.
            BufferedImage bi = new BufferedImage( print.getPageWidth(),
                    print.getPageHeight(),
                    BufferedImage.TYPE_INT_RGB );

            // Page numbers are six digits, zero-padded and ungrouped: page index 12 becomes
            // "000012", giving a file named GUID-000012.JPG.
            String numFormat = "000000";
            DecimalFormat format = new DecimalFormat();
            format.setMinimumIntegerDigits( numFormat.length() );
            format.setMaximumIntegerDigits( numFormat.length() );
            format.setGroupingUsed( false );
            exporter = new JRGraphics2DExporter();
            exporter.setParameter( JRExporterParameter.JASPER_PRINT, print );
            exporter.setParameter( JRGraphics2DExporterParameter.GRAPHICS_2D, bi.createGraphics() );

            for ( int i = 0; i < print.getPages().size(); i++ )
            {
                String fnum = format.format( i );
                String file = reportFile + "-" + fnum + "." + type;
                // PAGE_INDEX selects which page each exportReport call draws into the image's
                // Graphics2D. The image is then encoded as JPEG.
                exporter.setParameter( JRGraphics2DExporterParameter.PAGE_INDEX, i );
                exporter.exportReport();
                ImageIO.write( bi, "JPEG", new File( WFRConfig.reportsGeneratedDir() + file ) );
            }
        }
        else
        {
            exporter = new JRPdfExporter();
        }

        // Every other format writes a single file named from the GUID and the type string exactly
        // as passed in. This holds even when PDF was chosen as the fallback.
        if ( !type.equals( "JPG" ) )
        {
            String file = reportFile + "." + type;
            exporter.setParameter( JRExporterParameter.JASPER_PRINT, print );
            exporter.setParameter( JRExporterParameter.OUTPUT_FILE_NAME,
                    WFRConfig.reportsGeneratedDir() + file );
            exporter.exportReport();
        }
        return reportFile;
    }

    @Override
    protected void create() throws WFRException
    {
        // Takes the value of the first source="..." attribute in the raw definition. The text
        // after the 8-character source=" up to the next double quote names the JRXML file inside
        // the reports directory.
        String report = allFile.substring( allFile.indexOf( "source=\"" ) + 8 );
        report = report.substring( 0, report.indexOf( "\"" ) );

        try
        {
            JasperDesign jd = JRXmlLoader.load( new File( WFRConfig.reportsDir() + "/" + report ) );
            // The report is loaded and compiled once per instance. A JRException from either step
            // is wrapped in WFRException.
            this.report = JasperCompileManager.compileReport( jd );
        }
        catch ( JRException ex )
        {
            throw new WFRException( ex );
        }

        createComponents();

        allFile = null;
    }

    private void createComponents() throws WFRException
    {

        try
        {
            // The form is keyed by this object's hashCode and registered with the system before
            // any component is added.
            form = new WFRDBForm( getSystem(), hashCode() );
        }
        catch ( Exception e )
        {
            throw new WFRException( e );
        }
        form.setDescription( getName() );

        getSystem().addForm( form );

        // Components stack vertically: the first at y = 25, then 90, 155 and so on, 65 apart.
        int pos = 25;
        JRParameter[] params = report.getParameters();
        for ( int i = 0; i < params.length; i++ )
        {
            JRParameter p = params[i];
            if ( !p.isSystemDefined() && p.isForPrompting() )
            {
                // Every parameter is entered as text (VARCHAR) in a 273-wide input. Conversion to
                // the report's declared type happens later in run().
                int type = Types.VARCHAR;

                char class_ = 'E';
                int sizeInput = 273;

                Map <ComponentProperty, String> componentAttributes = new HashMap < > ();
                componentAttributes.put( ComponentProperty.CAMPO, p.getName() );
                componentAttributes.put( ComponentProperty.CRITERIA, p.getName() );
                // The name is built by string concatenation, so i = 2 yields ReportComponent21. i
                // counts every report parameter, including those that get no component.
                componentAttributes.put( ComponentProperty.NOME, "ReportComponent" +
                        String.valueOf( i ) +
                        1 );
                componentAttributes.put( ComponentProperty.DESCRICAO, p.getDescription() );
                componentAttributes.put( ComponentProperty.POSICAO_Y, String.valueOf( pos ) );
                componentAttributes.put( ComponentProperty.POSICAO_X, "10" );
                componentAttributes.put( ComponentProperty.ALTURA, "22" );

                if ( type == Types.INTEGER ||
                        type == Types.DOUBLE ||
                        type == Types.DATE )
                {
                    sizeInput = 89;
                }
                componentAttributes.put( ComponentProperty.TAMANHO, String.valueOf( sizeInput ) );

                WFRComponent c;
                try
                {
                    c = new WFRComponent( form, componentAttributes, class_ );
                }
                catch ( Exception e )
                {
                    throw new WFRException( e );
                }
                WFRField field = new WFRField( getSystem(), null, null, null, null,
                                               new WFRDataType( type, getSystem() ) );
                c.setDataFields( new WFRField[]
                {
                    field
                } );
                // Every prompting parameter is mandatory on this form.
                c.setRequired( true );
                c.findParameters();
                components.add( c );
                form.addComponent( c, "01-Cadastro" );

                pos += 65;
            }
        }
        // Processing and dependency checks run once, after all components have been added.
        form.processForm();
        form.checkDependences();
    }

    @Override
    public boolean hasLocalReport()
    {
        return false;
    }

    /**
     * Always true, because run() fills the report from data.connection().
     */
    @Override
    public boolean needsConnection()
    {
        return true;
    }

}
