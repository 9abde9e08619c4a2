/*
 * Builds the parameter entry form and the sort-field list for a report described in a DFM-style
 * text definition. create() parses the raw text in allFile, then createComponents() reads the
 * ParamDef XML property. It reorders the parameter elements so each X_final follows its X_inicial,
 * and lays out one component per parameter, with a paired range on one row joined by a separator
 * label. dumpSortFields() then collects the FieldDef entries into the inherited sort map and list.
 * Both steps read the parser field, so create() must set it first.
 */
package wfr.com;

import java.io.File;
import java.io.StringReader;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.util.WFRConfig;
import wfr.util.dfm.DFMParser;

public class WFRMakerReport extends WFRReport
{

    /**
     * Both are matched exactly. Flag children such as required count as set only when their text
     * is exactly the lowercase "true".
     */
    private static final String PARAMETER = "parameter";
    private static final String TRUE = "true";
    @Override
    public String getExe( )
    {
        return "WFRReports2.exe";
    }

    /**
     * Parsed definition set by create(); it is null before that call, and createComponents() and
     * dumpSortFields() read it.
     */
    private DFMParser parser = null;

    public WFRMakerReport( WFRSystem sys, StringBuffer src ) throws WFRException
    {
        super( sys, src );

        type = ReportType.MakerReport;

        // Local report support depends only on whether MakerReports.cab exists in the apps folder
        // of the configuration directory when the object is constructed.
        this.localReportSupport = new File( WFRConfig.dir() + "/apps/MakerReports.cab" ).exists();
    }

    private void dumpSortFields()
    {
        // FieldDef holds one entry per line. Each line is cut at its first '=', and the part
        // before must be table.field, so "T.F=x" gives table T and field F. A line without a dot
        // throws an index exception.
        if ( parser.getRoot().getProperty( "FieldDef" ) != null )
        {
            StringTokenizer tk = new StringTokenizer( parser.getRoot().getProperty( "FieldDef" ), "\r\n" );
            while ( tk.hasMoreElements() )
            {
                String fieldDef = tk.nextToken().trim();
                fieldDef = fieldDef.split( "=" )[0];
                String table = fieldDef.split( "\\." )[0];
                String field = fieldDef.split( "\\." )[1];
                // Keys are table.field, so a repeated entry is added only once, and sortList keeps
                // the order in which entries were first seen.
                if ( !sort.containsKey( table + "." + field ) )
                {
                    WFRField f = getSystem().getField( table, field );
                    // A field the system does not know still gets a placeholder WFRField with an
                    // empty default and a null data type, so every FieldDef entry reaches the sort
                    // list.
                    if ( f == null )
                    {
                        f = new WFRField( getSystem(), field, table, field, "", null );
                    }
                    sort.put( table + "." + field, f );
                    sortList.add( f );
                }
            }
        }
    }

    @Override
    protected void create() throws WFRException
    {
        try
        {
            parser = new DFMParser( allFile.toString( ) );
        }
        catch ( DFMParser.DFMParserException e )
        {
            throw new WFRException( e );
        }

        // Components are built before the sort fields are collected, and allFile is released only
        // after both steps.
        createComponents( );
        dumpSortFields( );

        allFile = null;
    }

    /**
     * Group 1 is the base name before the suffix: "valor_inicial" gives "valor". Because ".+"
     * needs at least one character, a bare "_inicial" does not match.
     */
    private final static Pattern BETWEEN_PATTERN_INITIAL = Pattern.compile( "^(.+)_inicial$" );
    private final static Pattern BETWEEN_PATTERN_FINAL = Pattern.compile( "^(.+)_final$" );

    /**
     * Returns a copy of params in which every X_final with a matching X_inicial sits directly
     * after it; all other elements keep their order. Each paired base name X is added to betweens.
     * When two elements share a name, the later one wins in the maps.
     */
    private List <Element> sortParams( List <Element> params, List <String> betweens )
    {
        List <Element> fixedParams = new ArrayList <Element >( params.size() );
        Map <String, Element> initialParamsMap = new HashMap <String, Element >();
        Map <String, Element> finalParamsMap = new HashMap <String, Element >();

        for ( Element e : params )
        {
            String name = e.getAttributeValue( "name" );
            Matcher intialParamMatcher = BETWEEN_PATTERN_INITIAL.matcher( name );
            if ( intialParamMatcher.find( ) )
            {
                initialParamsMap.put( intialParamMatcher.group( 1 ), e );
            }
            else
            {
                Matcher finalParamMatcher = BETWEEN_PATTERN_FINAL.matcher( name );
                if ( finalParamMatcher.find( ) )
                {
                    finalParamsMap.put( finalParamMatcher.group( 1 ), e );
                }
            }

            fixedParams.add( e );
        }


        // The remove calls on the two maps make each pair move exactly once. Trace [a_final, b,
        // a_inicial]: at a_final the initial exists, so a_final is taken out and i steps back. At
        // a_inicial, a_final is reinserted at i + 1, giving [b, a_inicial, a_final]. When a_final
        // comes up again, its initial is gone from the map, so it stays.
        for ( int i = 0; i < fixedParams.size(); i++ )
        {
            Element e = fixedParams.get( i );

            String name = e.getAttributeValue( "name" );
            Matcher finalParamMatcher = BETWEEN_PATTERN_FINAL.matcher( name );
            if ( finalParamMatcher.find( ) )
            {
                Element isInitialParam = initialParamsMap.remove( finalParamMatcher.group( 1 ) );
                if ( isInitialParam != null )
                {
                    // remove(e) deletes the first occurrence of e. For [a_inicial, a_final] that
                    // is the copy just inserted at index i, which leaves one a_final right after
                    // a_inicial. i-- keeps the element that slides into slot i from being skipped.
                    fixedParams.remove( e );
                    i--;
                }
            }

            Matcher intialParamMatcher = BETWEEN_PATTERN_INITIAL.matcher( name );
            if ( intialParamMatcher.find( ) )
            {
                String betweenName = intialParamMatcher.group( 1 );
                Element finalParam = finalParamsMap.remove( betweenName );
                if ( finalParam != null )
                {
                    int initialIndex = i + 1;
                    fixedParams.add( initialIndex, finalParam );
                    betweens.add( betweenName );
                }
            }
        }

        return fixedParams;
    }

    private void createComponents( ) throws WFRException
    {
        // Layout state carried across iterations: the y of the next row, the x for a pair's final
        // (set while placing its initial), and the height of the last row, used to step back up so
        // a final shares its initial's row.
        int componentYPos = ( int ) ( DefaultComponentHeight.intValue( ) / 1.75f )
                + ReportFormPadding.intValue( );
        int componentXPos = 0;
        int componentHeight = 0;
        try
        {
            form = new WFRDBForm( getSystem( ), hashCode( ) );
        }
        catch ( Exception e )
        {
            throw new WFRException( e );
        }
        form.setDescription( getName( ) );

        getSystem().addForm( form );

        Document doc;
        try
        {
            SAXBuilder b = new SAXBuilder( );
            String parametersXML = parser.getRoot( ).getProperty( "ParamDef" );
            // Without ParamDef an empty PARAMETERS root is parsed; the form then gets no
            // components but is still processed.
            if ( parametersXML == null )
            {
                parametersXML = "<PARAMETERS/>";
            }

            doc = b.build( new StringReader( parametersXML ) );
        }
        catch ( Exception e )
        {
            throw new WFRException( e );
        }

        Element params = doc.getRootElement( );
        List <String> betweens = new ArrayList <String >( );
        // betweens receives the base names of complete X_inicial/X_final pairs. Children not named
        // parameter are skipped in the loop below.
        List <?> fixedParams = sortParams( params.getChildren( ), betweens );

        Iterator <?> i = fixedParams.iterator( );
        while ( i.hasNext( ) )
        {
            Element e = ( Element ) i.next( );
            if ( PARAMETER.equals( e.getName( ) ) )
            {
                String paramType = e.getAttributeValue( "type" );
                String paramFieldReport = e.getAttributeValue( "name" );

                /*
                 * DATATYPE
                 */
                int datatype = Types.OTHER;

                // Type priority: an inSet value of true (case-insensitive) forces VARCHAR.
                // Otherwise the datatype attribute is used, falling back to the type attribute
                // when datatype is not recognised. Without a datatype attribute the type stays
                // OTHER.
                Element inSet = e.getChild( "inSet" );
                if ( inSet != null && Boolean.valueOf( inSet.getValue( ) ) )
                {
                    datatype = Types.VARCHAR;
                }
                else
                {
                    if ( e.getAttribute( "datatype" ) != null )
                    {
                        datatype = convertFromMakerType( e.getAttribute( "datatype" ).getValue( ) );
                        if ( datatype == Types.OTHER )
                        {
                            datatype = convertFromMakerType( paramType );
                        }
                    }
                }

                /*
                 * DESCRICAO
                 */
                String paramDescription = e.getChildText( "description" );
                /*
                 * TABELA
                 */
                String target = e.getChildText( "target" );
                // A target child must be present. "T.F" gives table T and field F; a target
                // without a dot gives an empty field name.
                String[] targetSplit = target.split( "\\." );
                String paramTableMaker = targetSplit[0];
                String paramFieldMaker = ( targetSplit.length > 1 ) ? targetSplit[1] : "";
                /*
                 * REQUERIDO
                 */
                boolean required = TRUE.equals( e.getChildText( "required" ) );
                /*
                 * BLOQUEADO
                 */
                boolean blocked = TRUE.equals( e.getChildText( "readonly" ) );
                /*
                 * VISIBILIDADE
                 */
                boolean visible = !TRUE.equals( e.getChildText( "hidden" ) );
                /*
                 * VALOR DEFAULT
                 */
                String defaultValue = e.getChildText( "default" );

                // -1 means no maximum length. It stays -1 when maxsize is missing or not an
                // integer, and TAMANHO_MAXIMO is then left unset.
                int size = -1;
                try
                {
                    size = Integer.parseInt( e.getChildText( "maxsize" ) );
                }
                catch ( Exception er )
                {
                    // missing or invalid maxsize: no limit
                }

                Map <ComponentProperty, String> componentAttributes = new HashMap <ComponentProperty, String >( );
                componentAttributes.put( ComponentProperty.CAMPO, paramFieldReport );
                componentAttributes.put( ComponentProperty.CRITERIA, paramFieldReport );
                // The number is the element's index in the parameters root plus one, so it stays
                // the same when sortParams reorders the list.
                componentAttributes.put( ComponentProperty.NOME, "ReportComponent" + String.valueOf( params
                        .indexOf( e ) + 1 ) );
                componentAttributes.put( ComponentProperty.CONTAINER, "ReportContainer" );

                Matcher betweenMatcherInitial = BETWEEN_PATTERN_INITIAL.matcher( paramFieldReport );
                String betweenReportName = betweenMatcherInitial.find( ) ? betweenMatcherInitial.group( 1 ) : null;
                // hasInitial and hasFinal are true only for names whose base is in betweens, that
                // is, complete pairs. A lone X_inicial or X_final is laid out like an ordinary
                // parameter at full form width.
                boolean hasInitial = ( betweenReportName != null && betweens.contains( betweenReportName ) );

                Matcher betweenMatcherFinal = BETWEEN_PATTERN_FINAL.matcher( paramFieldReport );
                betweenReportName = betweenMatcherFinal.find( ) ? betweenMatcherFinal.group( 1 ) : null;
                boolean hasFinal = ( betweenReportName != null && betweens.contains( betweenReportName ) );

                componentAttributes.put( ComponentProperty.ALTURA,
                                         DefaultComponentHeight.toString( ) );

                if ( !hasInitial && !hasFinal )
                {
                    componentAttributes.put( ComponentProperty.TAMANHO,
                                             ReportFormWidth.toString( ) );
                }
                else
                {
                    componentAttributes.put( ComponentProperty.TAMANHO,
                                             ReportComponentWidth.toString( ) );
                }

                if ( hasFinal )
                {
                    // After sortParams a final always comes right after its initial, so
                    // subtracting the last row height returns to the initial's y. For example, an
                    // initial at y = 100 with height 90 advances y to 190; the final steps back to
                    // 100.
                    componentYPos -= componentHeight;

                    WFRComponent labelSeparator;
                    try
                    {
                        labelSeparator = WFRComponent.getComponent( form, 'L' );
                    }
                    catch ( Exception e1 )
                    {
                        throw new WFRException( e1 );
                    }
                    labelSeparator.setProperty( ComponentProperty.NOME, "ReportLabel" + String.valueOf( params
                            .indexOf( e ) + 1 ) );
                    labelSeparator.setProperty( ComponentProperty.POSICAO_X, String.valueOf( componentXPos ) );
                    labelSeparator.setProperty( ComponentProperty.POSICAO_Y, String.valueOf( componentYPos ) );
                    // The separator text comes from the LABEL.DATE_TO resource, or is the literal
                    // "a" when the system or its resources are absent.
                    labelSeparator.setProperty( ComponentProperty.DESCRICAO, null != getSystem( ) && null != getSystem( ).getResources( ) ? getSystem( ).getResources( ).getString( "LABEL.DATE_TO" ) : "a" );
                    labelSeparator.setProperty( ComponentProperty.ALTURA,
                                                DefaultComponentHeight.toString( ) );
                    labelSeparator.setProperty( ComponentProperty.TAMANHO,
                                                String.valueOf( DefaultDateLabelWidth ) );
                    labelSeparator.setProperty( ComponentProperty.HORIZONTAL_ALIGNMENT, "center" );
                    labelSeparator.setProperty( ComponentProperty.VERTICAL_ALIGNMENT, "middle" );
                    labelSeparator.setProperty( ComponentProperty.CONTAINER, "ReportContainer" );
                    labelSeparator.setProperty( ComponentProperty.NOME_CLASSE_CSS, "form-group form-label d-none d-sm-block" );
                    form.addComponent( labelSeparator, "01-Cadastro" );

                    // The final starts right after the label: componentXPos was set while placing
                    // the initial to padding + form width + 26, and the label width is added here.
                    componentXPos += DefaultDateLabelWidth.intValue( );
                    componentAttributes.put( ComponentProperty.POSICAO_X, Integer.valueOf( componentXPos ).toString( ) );

                    componentAttributes.put( ComponentProperty.DESCRICAO, paramDescription );
                }
                else
                {
                    componentAttributes.put( ComponentProperty.DESCRICAO, paramDescription );
                    // Components that are not a pair's final start at the left padding.
                    componentAttributes.put( ComponentProperty.POSICAO_X, ReportFormPadding.toString( ) );
                }

                componentAttributes.put( ComponentProperty.POSICAO_Y,
                                         String.valueOf( componentYPos ) );

                char componentType = 'E';
                // paramType must be present, since equals is called on it. Lookups become 'K'
                // components fed by the element's sql, keyfield and valuefield. They use a named
                // data source only when connection is non-empty and always span the full form
                // width, even inside a pair.
                if ( paramType.equals( "lookup" ) )
                {
                    componentType = 'K';
                    String listKey = e.getChildText( "keyfield" );
                    String listDescription = e.getChildText( "valuefield" );
                    String sql = e.getChildText( "sql" );
                    componentAttributes.put( ComponentProperty.ESTILO, "0" );
                    componentAttributes.put( ComponentProperty.SQL, sql );
                    componentAttributes.put( ComponentProperty.CAMPO_CHAVE, listKey );
                    componentAttributes.put( ComponentProperty.CAMPO_LISTA, listDescription );

                    if ( null != e.getChildText( "connection" ) && e.getChildText( "connection" ).length( ) > 0 )
                    {
                        componentAttributes.put( ComponentProperty.FONTEDEDADOS, e.getChildText( "connection" ) );
                    }

                    componentAttributes.put( ComponentProperty.TAMANHO,
                                             ReportFormWidth.toString( ) );
                }
                else if ( paramType.equals( "checkbox" ) )
                {
                    componentType = 'E';
                }

                componentAttributes.put( ComponentProperty.VISIVEL, String.valueOf( visible ) );

                if ( size > -1 )
                {
                    componentAttributes.put( ComponentProperty.TAMANHO_MAXIMO, String.valueOf( size ) );
                }

                // Sets the x used by the next iteration, which after sortParams is this pair's
                // final.
                if ( hasInitial )
                {
                    componentXPos = ReportFormPadding.intValue( ) + ReportFormWidth.intValue( ) + 26;
                }

                WFRComponent c;

                try
                {
                    c = new WFRComponent( form, componentAttributes, componentType );
                }
                catch ( Exception er )
                {
                    throw new WFRException( er );
                }

                // A field the system already knows is cloned before its default is set, and a
                // blank default is stored as null. An unknown table and field pair gets a new
                // field that uses the parameter description.
                WFRField field = getSystem( ).getField( paramTableMaker, paramFieldMaker );
                if ( field == null )
                {
                    field = new WFRField(
                            sys,
                            componentAttributes.get( ComponentProperty.DESCRICAO ),
                            paramTableMaker,
                            paramFieldMaker,
                            defaultValue,
                            new WFRDataType( datatype, sys ) );
                }
                else
                {
                    try
                    {
                        field = field.cloneObj( );
                        if ( defaultValue == null || defaultValue.trim( ).length( ) == 0 )
                        {
                            field.setDefaultValueAsNull( );
                        }
                        else
                        {
                            field.setDefaultValue( defaultValue );
                        }
                    }
                    catch ( CloneNotSupportedException e1 )
                    {
                        throw new WFRException( e1 );
                    }
                }

                if ( field.getDataType( ) == null )
                {
                    field.setDataType( new WFRDataType( datatype, sys ) );
                }

                // The parameter's datatype then replaces the field's SQL type, for system fields
                // too; OTHER is applied as it is.
                try
                {
                    field.getDataType( ).setSQLType( datatype, 0, 0, 0, sys );
                }
                catch ( Exception e1 )
                {
                    throw new WFRException( e1 );
                }

                c.setRequired( required );
                c.setReadOnly( blocked );
                c.setDataFields( new WFRField[]
                {
                        field
                } );
                c.setTables( new String[]
                {
                        paramTableMaker
                } );
                c.findParameters( );
                components.add( c );
                form.addComponent( c, "01-Cadastro" );

                // Row height is the component height plus DefaultComponentDistance plus 25, with
                // 40 more for an optional parameter. componentType here is only 'E' or 'K', so the
                // extra 40 depends on required alone.
                int componentHeightPadding = 25;
                componentHeight = c.getPropertyAsInt( ComponentProperty.ALTURA )
                        + DefaultComponentDistance.intValue( ) + componentHeightPadding;
                if ( componentType != 'L'
                        && componentType != 'Z' && !required )
                {
                    componentHeight += 40;
                }
                componentYPos += componentHeight;
            }
        }
        // Processing and dependency checks run once, after every component has been added.
        form.processForm( );
        form.checkDependences( );
    }

    @Override
    public String getCmd()
    {
        return WFRConfig.reportsExecutable("WFRReports2.exe");
    }

    /**
     * Case-insensitive mapping of type names to java.sql.Types: float and numeric to DOUBLE,
     * integer and autoinc to INTEGER, date to DATE, datetime to TIMESTAMP. Anything else returns
     * OTHER, which the caller treats as unrecognised.
     */
    private int convertFromMakerType( String makerType )
    {
        if ( makerType.equalsIgnoreCase( "mdfFloat" ) )
        {
            return Types.DOUBLE;
        }
        else if ( makerType.equalsIgnoreCase( "mdfInteger" ) || makerType.equalsIgnoreCase( "mdfAutoInc" ) )
        {
            return Types.INTEGER;
        }
        else if ( makerType.equalsIgnoreCase( "mdfDate" ) || makerType.equalsIgnoreCase( "date" ) )
        {
            return Types.DATE;
        }
        else if ( makerType.equalsIgnoreCase( "mdfDatetime" ) || makerType.equalsIgnoreCase( "datetime" ) )
        {
            return Types.TIMESTAMP;
        }
        else if ( makerType.equalsIgnoreCase( "mdfNumeric" ) )
        {
            return Types.DOUBLE;
        }
        return Types.OTHER;
    }

    @Override
    public boolean canDesign()
    {
        return true;
    }

    @Override
    public String getServerConfiguration( )
    {
        return "Servidor10";
    }

}
