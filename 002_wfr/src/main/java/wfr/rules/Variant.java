package wfr.rules;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.json.Json;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.xml.stream.XMLStreamReader;

import oracle.sql.CLOB;

import org.apache.axiom.om.util.StAXUtils;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRRuleException;
import wfr.sys.Data;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WebrunClassLoader;

/**
 * Definition of the <code>Variant</code> class, an encapsulation of custom
 * variable in WebRun Framework.
 */
public class Variant implements Comparable<Variant>
{
    /** The class <code>Logger</code> */
    private static Logger logger = Logger.getLogger(Variant.class);

    /** Tab syntax used at WebRun Framework */
    public static final String TABX = "  ";

	// Default values for a variable
	private static final Double DOUBLE_ZERO = 0.0d;
	private static final Long LONG_ZERO = 0L;
	/**
	 * These defaults must stay above the VARIANT_* constants. Static initializers run in textual
	 * order, and the constructors and field initializers below read them.
	 */
	private static final Date DATE_1980 = Functions.toDate("01/01/1980", "dd/MM/yyyy");
	private static final Boolean BOOLEAN_FALSE = Boolean.FALSE;
	private static final Boolean BOOLEAN_TRUE = Boolean.TRUE;
	/**
	 * One builder shared by every NULL or empty-string Variant. It must stay empty; append checks
	 * for it by identity so it never writes into it.
	 */
	private static final StringBuilder STRING_CLEAN = new StringBuilder();

	// Static variables
	public static final Variant VARIANT_LONG_ZERO = new Variant(LONG_ZERO);
	/**
	 * Shared instances. The static block marks them static so append, replaceFirst and replaceAll
	 * refuse them.
	 */
	public static final Variant VARIANT_DOUBLE_ZERO = new Variant(DOUBLE_ZERO);
	public static final Variant VARIANT_DATE_1980 = new Variant(DATE_1980);
	public static final Variant VARIANT_TRUE = new Variant(BOOLEAN_TRUE);
    public static final Variant VARIANT_FALSE = new Variant(BOOLEAN_FALSE);
    public static final Variant VARIANT_NULL = new Variant((Object)null);
    public static final Variant VARIANT_STRING_EMPTY = new Variant("");

    /** Native types that can be used in Variables */
    private final static String NATIVE_TYPE_CHAR = "char";
	private final static String NATIVE_TYPE_SHORT = "short";
	private final static String NATIVE_TYPE_WCHAR = "wchar";
	private final static String NATIVE_TYPE_BOOL = "bool";
	private final static String NATIVE_TYPE_INT = "int";
	private final static String NATIVE_TYPE_LONG = "long";
	private final static String NATIVE_TYPE_LONG64 = "long64";
	private final static String NATIVE_TYPE_FLOAT = "float";
	private final static String NATIVE_TYPE_DOUBLE = "double";	
	private final static String NATIVE_TYPE_CHARARRAY = "char*";
	private final static String NATIVE_TYPE_POINTER = "void*";
	private final static String NATIVE_TYPE_BYTE = "BYTE";
	private final static String NATIVE_TYPE_TCHAR = "TCHAR";
	private final static String NATIVE_TYPE_WORD = "WORD";
	private final static String NATIVE_TYPE_DWORD = "DWORD";
	private final static String NATIVE_TYPE_LPCSTR = "LPCSTR";
	private final static String NATIVE_TYPE_HANDLE = "HANDLE";
	private final static String NATIVE_TYPE_LPVOID = "LPVOID";

	// Marks shared instances that must not be changed
	private boolean staticVariant;

	// Variables of type
	private Double vdouble = DOUBLE_ZERO;
	/**
	 * Only the field matching type is meaningful. The setters do not reset the other fields, so
	 * those may hold defaults or stale values; readers must switch on type first.
	 */
	private Long vlong = LONG_ZERO;
	private StringBuilder vstr = STRING_CLEAN;
	private Date vdate = DATE_1980;
	private ResultSet vrset;
	private Boolean vbool = BOOLEAN_FALSE;
	private Object vobject;

	/** Defines the current variable type */
	private WFRRuleType type;

	/**
	 * Defines the empty constructor for <code>Variant</code> class. Set the
	 * variable with the null value.
	 */
	public Variant()
	{
	    // Sets the variable with a null value
		this.setNull();
    }

	/**
	 * Defines the copy constructor for <code>Variant</code> class.
	 * 
	 * @param vEval
	 *        An instance of <code>Variant</code> with values which will be
	 *        copied
	 * @throws WFRRuleException
     *         The definition of <code>WFRRuleException</code>
	 */
	public Variant(Variant vEval) throws WFRRuleException
	{
	    // Check for null passed variable
	    if (vEval == null)
	    {
	        // Sets the null value for this variable
	    	this.setNull();
        }
        else
        {
            // Date, ResultSet and object values are shared with the source, not copied. Only
            // string content is copied into a new builder.
            switch (vEval.getType())
            {
                case DOUBLE:
                    this.setValue(vEval.getDouble());
                    break;
                case LONG:
                    this.setValue(vEval.getLong());
                    break;
                case STRING:
                    this.setValue(vEval.getStringBuilder());
                    break;
                case DATE:
                    this.setValue(vEval.getDate());
                    break;
                case RESULTSET:
                    this.setValue(vEval.getResultSet());
                    break;
                case BOOLEAN:
                    this.setValue(vEval.getBoolean());
                    break;
                case OBJECT:
                    this.setValue(vEval.getObject());
                    break;
                default:
                    this.setNull();
                    break;
            }
        }
	}

	/**
	 * Defines the constructor for <code>Variant</code> class. Specifies the
	 * object values for this variable, according with it class.
	 * 
	 * @param value
	 *        An object with some value
	 */
	public Variant(Object value)
	{
        // A Data wrapper is unwrapped first, so a Data holding null gives a NULL variable.
        if (value instanceof Data)
        {
            // Sets the <code>Object</code> variable with its value
            value = ((Data)value).getValue();
        }

        // Check for null passed variable
        if (value == null)
        {
            // Sets the null value for this variable
        	this.setNull();
        }
        // Check for String or Characters objects type
		else if (
            value instanceof String ||
            value instanceof Character
        )
        {
            // Sets the <code>String</code> variable with its content
        	this.setValue(value.toString());
        }
        // Check for <code>StringBuilder</code> object type
		else if (value instanceof StringBuilder)
        {
            // Sets the <code>StringBuilder</code> variable with its content
			this.setValue((StringBuilder)value);
        }
        // Check for <code>StringBuffer</code> object type
		else if (value instanceof StringBuffer)
        {
            // Sets the <code>StringBuffer</code> variable with its content
			this.setValue((StringBuffer)value);
        }
        // Check for <code>Double</code> object type
		else if (value instanceof Double)
        {
            // Sets the <code>Double</code> variable with its content
        	this.setValue((Double)value);
        }
        // Check for <code>Float</code> object type
		else if (value instanceof Float)
        {
            // Sets the <code>Double</code> variable with its content
        	this.setValue(Double.valueOf(((Float)value).doubleValue()));
        }
        // Check for <code>BigDecimal</code> object type
		else if (value instanceof BigDecimal)
        {
			// Only scale decides. 12 is stored as LONG 12 and 12.50 as DOUBLE 12.5. 1E+3 has scale
			// -3 and becomes DOUBLE 1000.0. Scale-0 values beyond 64 bits keep only the low bits,
			// as longValue does.
			if (((BigDecimal)value).scale() == 0)
	        {
	            // Sets the <code>Long</code> variable with its content
				this.setValue(((BigDecimal)value).longValue());
	        }
			else
			{
	            // Sets the <code>Double</code> variable with its content
				this.setValue(((BigDecimal)value).doubleValue());
			}
        }
        // Check for <code>Long</code> object type
		else if (value instanceof Long)
        {
            // Sets the <code>Long</code> variable with its content
        	this.setValue((Long)value);
        }
        // Check for <code>BigInteger</code> object type
		else if (value instanceof BigInteger)
        {
            // Sets the <code>Long</code> variable with its content
			this.setValue(((BigInteger)value).longValue());
        }
        // Check for <code>Integer</code> object type
		else if (value instanceof Integer)
        {
            // Sets the <code>Long</code> variable with its content
			this.setValue(((Integer)value).longValue());
        }
        // Check for <code>Date</code> object type
		else if (value instanceof Date || value instanceof java.sql.Date)
        {
            // Sets the <code>java.util.Date</code> variable with its content
        	this.setValue((Date)value);
        }
        // Check for <code>Calendar</code> object type
		else if (value instanceof Calendar)
        {
            // Sets the <code>java.util.Calendar</code> variable with its
            // content
			this.setValue((Calendar)value);
        }
        // Check for <code>Timestamp</code> object type
		else if (value instanceof Timestamp)
        {
			long time = ((Timestamp)value).getTime();

            // Sets the <code>java.sql.Timestamp</code> variable with its
            // content
			this.setValue(new Date(time));
        }
        // Check for <code>Boolean</code> object type
		else if (value instanceof Boolean)
        {
            // Sets the <code>Boolean</code> variable with its content
        	this.setValue((Boolean)value);
        }
        // Check for <code>ResultSet</code> object type
		else if (value instanceof ResultSet)
        {
            // Sets the <code>ResultSet</code> variable with its content
        	this.setValue((ResultSet)value);
        }
        // Check for <code>Blob</code> object type
        else if (Blob.class.isAssignableFrom(value.getClass()))
        {
            // Sets the <code>Blob</code> variable with its content
        	this.setValue((Blob)value);
        }
        // Check for <code>Clob</code> object type
        else if (Clob.class.isAssignableFrom(value.getClass()))
        {
            // Sets the <code>Clob</code> variable with its content
        	this.setValue((Clob)value);
        }
        // Check for <code>JsonElement</code> object type
        else if (value instanceof JsonElement)
        {
            // Sets the <code>Object</code> variable with its content
        	this.setValue((JsonElement)value);
        }
        // Other object type
        else
        {
            // Sets the <code>Object</code> variable with its content
			this.vobject = this.checkObjectType(value);
			this.type = WFRRuleType.OBJECT;
        }
    }
	
	/**
	 * Check the object array. If the object is of the array type, convert to <code>List</code>
	 * 
	 * @param array
	 * 		An <code>Object</code> variable
	 * @return
	 * 		The new object
	 */
	private List<Object> convertToList(Object array)
	{
        // Array.get boxes primitive elements, so int[]{1, 2} becomes a List of Integer 1 and 2.
        List<Object> converted = new ArrayList<Object>(Array.getLength(array));
        for (int i = 0; i < Array.getLength(array); i++)
        {
            converted.add(Array.get(array, i));
        }

        // Returns the new object
        return converted;
	}
	
	/**
	 * Check for other type of object
	 * 
	 * @param value
	 * 		An <code>Object</code> variable
	 * @return
	 * 		The new object
	 */
	private Object checkObjectType(Object value)
	{
		// Check for null object
		if (value == null)
		{
			return null;
		}
		else if (
				value.getClass().isArray() &&
				!(value instanceof byte[])
		)
		{
			// Return the converted List object
			return this.convertToList(value);
		}
		
		// Returns the default object
		return value;
	}

	/**
	 * Constructor for <code>Variant</code> class. Specifies the numeric value,
	 * in type <code>Double</code>, for this variable.
	 * 
	 * @param vdouble
	 *        A numeric value in <code>Double</code>
	 */
	public Variant(Double vdouble)
	{
	    // Sets the value with native type <code>double</code>
		this.setValue(vdouble);
    }

	/**
	 * Constructor for <code>Variant</code> class. Specifies the numeric value,
	 * in native type <code>double</code>, for this variable.
	 * 
	 * @param vdouble
	 *        A numeric value in native type <code>double</code>
	 */
	public Variant(double vdouble)
	{
		// Calls the virtual constructor
		this(Double.valueOf(vdouble));
    }

	/**
	 * Constructor for <code>Variant</code> class. Specifies the float value, in
	 * type <code>Float</code>, for this variable.
	 * 
	 * @param vfloat
	 *        An float value in <code>Float</code>
	 */
	public Variant(Float vfloat)
	{
		// Check for null passed variable
		if (vfloat == null)
		{
	        // Sets the null value for this variable
			this.setNull();
		}
		else
		{
		    // Sets the value with native type <code>float</code>
			this.setValue(Double.valueOf(vfloat));
		}
    }

	/**
	 * Constructor for <code>Variant</code> class. Specifies the float value, in
	 * native type <code>float</code>, for this variable.
	 * 
     * @param vfloat
     *        An float value in native type <code>float</code>
	 */
	public Variant(float vfloat)
	{
		// Calls the virtual constructor
		this(Float.valueOf(vfloat));
    }

    /**
     * Constructor for <code>Variant</code> class. Specifies the numeric value,
     * in type <code>Long</code>, for this variable.
     * 
     * @param vlong
     *        A numeric value in <code>Long</code>
     */
    public Variant(Long vlong)
    {
        // Sets the value with native type <code>long</code>
        this.setValue(vlong);
    }

	/**
	 * Constructor for <code>Variant</code> class. Specifies the numeric value,
	 * in native type <code>long</code>, for this variable.
	 * 
     * @param vlong
     * 		A numeric value in native type <code>long</code>
	 */
	public Variant(long vlong)
	{
		// Calls the virtual constructor
	    this(Long.valueOf(vlong));
    }

	/**
     * Constructor for <code>Variant</code> class. Specifies the String value
     * for this variable.
     * 
     * @param vstr
     *        A <code>String</code> value
     */
    public Variant(String vstr)
    {
        // Sets the <code>String</code> variable with its contents
        this.setValue(vstr);
    }

    /**
     * Constructor for <code>Variant</code> class. Specifies the date value for
     * this variable.
     * 
     * @param vdate
     *        A date value in <code>java.util.Date</code>
     */
    public Variant(Date vdate)
    {
        // Sets the <code>java.util.Date</code> variable with its contents
        this.setValue(vdate);
    }
	
	/**
	 * Constructor for <code>Variant</code> class. Specifies the date value for
	 * this variable.
	 * 
	 * @param vdate
	 *        A date value in <code>java.util.Calendar</code>
	 */
	public Variant(Calendar vdate)
	{
		// Sets the <code>java.util.Date</code> variable with its contents,
		// converting from <code>Calendar</code> value type
		this.setValue(vdate.getTime());
	}

	/**
     * Constructor for <code>Variant</code> class. Specifies the table value for
     * this variable.
     * 
     * @param vrset
     *        A table value in <code>java.sql.ResultSet</code>
     */
    public Variant(ResultSet vrset)
    {
        // Sets the <code>ResultSet</code> variable with its contents
        this.setValue(vrset);
    }

    /**
     * Constructor for <code>Variant</code> class. Specifies the boolean value
     * for this variable.
     * 
     * @param vbool
     *        A boolean value in <code>Boolean</code>
     */
    public Variant(Boolean vbool)
    {
        // Sets the <code>Boolean</code> variable with its contents
        this.setValue(vbool);
    }

	/**
	 * Constructor for <code>Variant</code> class. Specifies the boolean value for
	 * this variable.
	 * 
     * @param vbool
     *        A boolean value in native type <code>boolean</code>
	 */
	public Variant(boolean vbool)
	{
		// Calls the virtual constructor
	    this(Boolean.valueOf(vbool));
	}

	/**
     * Constructor for <code>Variant</code> class. Specifies the string value
     * for this variable.
     * 
     * @param vstr
     *        A string value in <code>StringBuilder</code>
     */
    public Variant(StringBuilder vstr)
    {
        // Sets the <code>StringBuilder</code> variable with its contents
        this.setValue(vstr);
    }

    /**
     * Constructor for <code>Variant</code> class. Specifies the string value
     * for this variable.
     * 
     * @param vstr
     *        A string value in <code>StringBuffer</code>
     */
    public Variant(StringBuffer vstr)
    {
        // Sets the <code>StringBuilder</code> variable, creating a new one and
        // using this <code>StringBuffer</code>
        this.setValue(new StringBuilder(vstr));
    }

	/**
     * Constructor for <code>Variant</code> class. Specifies value and type for
     * this variable.
     * 
     * @param type
     *        The type of this variable
     * 
     * @param value
     *        A <code>String</code> value to be converted to specific type
     * 
     * @throws WFRRuleException
     *         The definition of <code>WFRRuleException</code>
     */
    public Variant(WFRRuleType type, String value) throws WFRRuleException
    {
    	// ignoreBlank defaults to true, so blank or all-space text gives NULL for every type,
    	// including STRING.
    	this(type, value, true);
    }
    
	/**
	 * Constructor for <code>Variant</code> class. Specifies value and type for this variable.
	 * 
	 * @param type
	 *        The type of this variable
	 * 
	 * @param value
	 *        A <code>String</code> value to be converted to specific type
	 * 
	 * @param ignoreBlank
	 * 		  If <code>true</code>, blank values will set the variable with NULL; null values always do
	 * 
	 * @throws WFRRuleException
     *         The definition of <code>WFRRuleException</code>
	 */
	public Variant(WFRRuleType type, String value, boolean ignoreBlank) throws WFRRuleException
	{
	    // Check for empty values or empty strings
		if (value == null || ignoreBlank && value.trim().length() == 0)
		{
		    // Sets the variable with a null value
			this.setNull();
		}
		else
		{
		    // Sets the variable according to the requested type
			switch (type)
			{
				case DOUBLE:

					// Tries to convert this value to <code>Double</code>
					// objects
					try
					{
						Resources res = Resources.getThreadResources();

				        // Gets the decimal separators
				        String groupingSep = String.valueOf(res.getDecimalSymbols().getGroupingSeparator());
				        // The separators come from the thread's locale. Grouping is removed and
				        // the decimal mark turned into ".", so with "." grouping and "," decimal,
				        // "1.234,5" becomes "1234.5". The "\\" prefix makes each separator a
				        // literal in the regex.
				        String decimalSep = String.valueOf(res.getDecimalSymbols().getDecimalSeparator());

				        // Retrieves groupingSep and replaces decimalSep by point
                        value = value.replaceAll("\\" + groupingSep, "").replaceAll("\\" + decimalSep, ".");

						// Sets the value with native type <code>double</code>
						this.setValue(Double.valueOf(value));
					}
					catch (NumberFormatException e)
					{
						// Throws a <code>WFRRuleException</code> with a special
						// error message
						throw new WFRRuleException(ExceptionMessage.ERROR_DOUBLE_CONVERSION, value);
					}

					break;

				// Unlike the DOUBLE branch, no separators are removed and no spaces trimmed.
				// Long.valueOf rejects " 12" and "1.234", while Double.valueOf accepts surrounding
				// spaces.
				case LONG:

					// Tries to convert this value to <code>Long</code> objects
					try
					{
						// Sets the value with native type <code>long</code>
						this.setValue(Long.valueOf(value));
					}
					catch (NumberFormatException e)
					{
						// Throws a <code>WFRRuleException</code> with a special
						// error message
						throw new WFRRuleException(ExceptionMessage.ERROR_LONG_CONVERSION, value);
					}

					break;
				case STRING:

					// Sets the <code>String</code> variable with its contents
					this.setValue(value);
					break;

				case DATE:

					this.manageDate(value);
					
					break;

				// Boolean.valueOf is true only for "true" in any case. The wider set "1", "S",
				// "V", "T", "Y" is accepted only by getBoolean on an existing STRING.
				case BOOLEAN:

					// Sets the <code>Boolean</code> variable with its contents
					this.setValue(Boolean.valueOf(value));

					break;
					
				// Going through setValue(Object) means JSONInstance/ArrayInstance text is parsed
				// into a map, list or JSON value here.
				default:

					// Sets the <code>Object</code> variable with its contents
					this.setValue((Object)value);

				break;
			}
		}
	}

	/**
	 * Defines the null value for this <code>Variant</code> object
	 */
	private void setNull()
	{
		// Defines the current variable type and resets all values
		this.type = WFRRuleType.NULL;
		// Every typed field goes back to its shared default. After NULL, a stale read returns 0,
		// 0.0, empty text, DATE_1980 or false.
		this.vdouble = DOUBLE_ZERO;
		this.vlong = LONG_ZERO;
		this.vstr = STRING_CLEAN;
		this.vdate = DATE_1980;
		this.vrset = null;
		this.vbool = BOOLEAN_FALSE;
		this.vobject = null;
	}
	
	/**
	 * Sets the value for this <code>Variant</code>, with a
	 * <code>java.lang.Double</code> object
	 * 
	 * @param vdouble
	 *        Value of <code>java.lang.Double</code>
	 */
	private void setValue(Double vdouble)
	{
		// Check for null passed variable
		if (vdouble == null)
		{
	        // Sets the null value for this variable
			this.setNull();
		}
		else
		{
			// Defines the received value for this variable with
			// double type
			this.vdouble = vdouble;
			this.type = WFRRuleType.DOUBLE;
		}
	}

	/**
	 * Sets the value for this <code>Variant</code>, with a
	 * <code>java.lang.Long</code> object
	 * 
	 * @param vlong
	 *        Value of <code>java.lang.Long</code>
	 */
	private void setValue(Long vlong)
	{
		// Check for null passed variable
		if (vlong == null)
		{
	        // Sets the null value for this variable
			this.setNull();
		}
		else
		{
			// Defines the received value for this variable with
			// long type
			this.vlong = vlong;
			this.type = WFRRuleType.LONG;
		}
	}

	/**
	 * Sets the value for this <code>Variant</code>, with a
	 * <code>java.lang.String</code> object
	 * 
	 * @param vstr
	 *        Text string to this <code>Variant</code>
	 */
	private void setValue(String vstr)
	{
		// Check for null passed variable
		if (vstr == null)
		{
	        // Sets the null value for this variable
			this.setNull();
		}
		else
		{
			// Checks the received value for this variable
			if (vstr.length() == 0)
			{
				// Empty input shares STRING_CLEAN instead of allocating. Non-empty input is
				// copied, so later changes by the caller do not reach this variable.
				this.vstr = STRING_CLEAN;
			}
			else
			{
				// Defines the received value for this variable with
				// <code>StringBuilder</code> type
				this.vstr = new StringBuilder(vstr);
			}

			// Defines the current variable type
			this.type = WFRRuleType.STRING;
		}
	}

	/**
	 * Sets the value for this <code>Variant</code>, with a
	 * <code>java.lang.StringBuilder</code> object
	 * 
	 * @param vstr
	 *        Text string to this <code>Variant</code>
	 */
	private void setValue(StringBuilder vstr)
	{
		// Check for null passed variable
		if (vstr == null)
		{
	        // Sets the null value for this variable
			this.setNull();
		}
		else
		{
			// Checks the received value for this variable
			if (vstr.length() == 0)
			{
				this.vstr = STRING_CLEAN;
			}
			else
			{
				// Defines the received value for this variable with
				// <code>StringBuilder</code> type
				this.vstr = new StringBuilder(vstr);
			}

			// Defines the current variable type
			this.type = WFRRuleType.STRING;
		}
	}

    /**
     * Sets the value for this <code>Variant</code>, with a
     * <code>java.lang.StringBuffer</code> object
     * 
     * @param vstr
     *        Text string to this <code>Variant</code>
     */
    private void setValue(StringBuffer vstr)
    {
        // Check for null passed variable
        if (vstr == null)
        {
            // Sets the null value for this variable
            this.setNull();
        }
        else
        {
            // Defines the received value for this variable with
            // <code>StringBuilder</code> type, using this
            // <code>StringBuffer</code> value
            this.setValue(new StringBuilder(vstr));
        }
    }

	/**
	 * Sets the value for this <code>Variant</code>, with a
	 * <code>java.util.Calendar</code> object
	 * 
	 * @param vdate
	 *        Date value of <code>java.util.Date</code>
	 */
	private void setValue(Calendar vdate)
	{
		// Check for null passed variable
		if (vdate == null)
		{
	        // Sets the null value for this variable
			this.setNull();
		}
		else
		{
			// Defines the received value for this variable with
			// Date type
			this.vdate = vdate.getTime();
			this.type = WFRRuleType.DATE;
		}
	}

	/**
	 * Sets the value for this <code>Variant</code>, with a
	 * <code>java.util.Date</code> object
	 * 
	 * @param vdate
	 *        Date value of <code>java.util.Date</code>
	 */
	private void setValue(Date vdate)
	{
		// Check for null passed variable
		if (vdate == null)
		{
	        // Sets the null value for this variable
			this.setNull();
		}
		else
		{
			// Defines the received value for this variable with
			// Date type
			this.vdate = vdate;
			// The Date is stored by reference. Mutating it afterwards changes this variable's
			// value.
			this.type = WFRRuleType.DATE;
		}
	}

	/**
	 * Sets the value for this <code>Variant</code>, with a
	 * <code>java.sql.ResultSet</code> object
	 * 
	 * @param vrset
	 *        ResultSet value of <code>java.sql.ResultSet</code>
	 */
	private void setValue(ResultSet vrset)
	{
		// Check for null passed variable
		if (vrset == null)
		{
	        // Sets the null value for this variable
			this.setNull();
		}
		else
		{
			// Defines the received value for this variable with
			// ResultSet type
			this.vrset = vrset;
			this.type = WFRRuleType.RESULTSET;
		}
	}

    /**
     * Sets the value for this <code>Variant</code>, with a
     * <code>java.sql.Blob</code> object
     * 
     * @param vlob
     *        Blob value of <code>java.sql.Blob</code>
     */
    private void setValue(Blob vlob)
    {
        // Check for null passed variable
        if (vlob == null)
        {
            // Sets the null value for this variable
            this.setNull();
        }
        else
        {
            // JDBC LOB positions start at 1. Lengths above Integer.MAX_VALUE do not fit the int
            // cast. Errors are logged, not thrown, and leave the variable NULL.
            try
            {
                // Defines the received value for this variable with
                // Object type
                this.vobject = vlob.getBytes(1L, (int)vlob.length());

                // Defines the current variable type
                this.type = WFRRuleType.OBJECT;
            }
            catch (SQLException e)
            {
                logger.error(e);
                this.setNull();
            }
        }
    }

    /**
     * Sets the value for this <code>Variant</code>, with a
     * <code>java.sql.Clob</code> object
     * 
     * @param vclob
     *        Clob value of <code>java.sql.Clob</code>
     */
    private void setValue(Clob vclob)
    {
        // Check for null passed variable
        if (vclob == null)
        {
            // Sets the null value for this variable
            this.setNull();
        }
        else
        {
            // The driver's CLOB class is read as text into a STRING. Any other Clob becomes the
            // bytes of its text in the platform default charset, stored as OBJECT. Errors are
            // logged, not thrown.
            try
            {
                // Check for <code>CLOB</code> instance
                if (vclob instanceof CLOB)
                {
                    // Gets the character stream from this <code>CLOB</code>
                    // object
                    Reader r = ((CLOB)vclob).getCharacterStream();

                    int ch;
                    // Reads one char at a time until the reader returns -1, so the whole CLOB is
                    // held in memory.
                    CharArrayWriter writer = new CharArrayWriter();

                    // Reads all data from this CLOB object
                    try
                    {
                        while ((ch = r.read()) != -1)
                        {
                            writer.write(ch);
                        }
                    }
                    finally
                    {
                        r.close();
                    }

                    // Defines the received value for this variable with
                    // String type
                    this.vstr = new StringBuilder(new String(writer.toCharArray()));

                    // Defines the current variable type
                    this.type = WFRRuleType.STRING;
                }
                else
                {
                    // Defines the received value for this variable with
                    // Object type
                    this.vobject = vclob.getSubString(1L, (int)vclob.length()).getBytes();
                    
                    // Defines the current variable type
                    this.type = WFRRuleType.OBJECT;
                }
            }
            catch (SQLException e)
            {
                logger.error(e);
                this.setNull();
            }
            catch (IOException e)
            {
                logger.error(e);
                this.setNull();
            }
        }
    }
    
	/**
	 * Sets the value for this <code>Variant</code>, with a
	 * <code>java.lang.Boolean</code> object
	 * 
	 * @param vbool
	 *        Boolean value of <code>java.lang.Boolean</code>
	 */
	private void setValue(Boolean vbool)
	{
		// Check for null passed variable
		if (vbool == null)
		{
	        // Sets the null value for this variable
			this.setNull();
		}
		else
		{
			// Defines the received value for this variable with
			// Boolean type
			this.vbool = vbool;
			this.type = WFRRuleType.BOOLEAN;
		}
	}

	/**
	 * Sets the JavaScript value for this <code>Variant</code>, with a
	 * <code>java.lang.Object</code> object
	 * 
	 * @param value
	 *        Object to be parsed
	 * @return
	 *        <code>true</code> if the value was a JavaScript object and was set
	 */
	private boolean checkJSObject(Object value)
	{
		String str = value.toString();

		// Each substring offset is the prefix length minus one, so the opening bracket is kept and
		// only the trailing ")" is dropped. For example, JSONInstance({"a":1}) becomes {"a":1}.
		if (
				str.startsWith("JSONInstance({") &&
				str.endsWith("})")
		)
		{
			// Removes the JSON Instance characters
			str = str.substring(13, str.length() - 1);

			// A body that is not valid JSON makes the Gson parser throw out of this method. The
			// variable then keeps its earlier value.
			this.setValue(new JsonParser().parse(str));

			return true;
		}
		else if (
				str.startsWith("ArrayInstance([") &&
				str.endsWith("])")
		)
		{
			// Removes the Array Instance characters
			str = str.substring(14, str.length() - 1);

			// Offset 14 keeps the "[" of "ArrayInstance([". For example, ArrayInstance([1,2])
			// becomes [1,2] and is stored as a List.
			this.setValue(new JsonParser().parse(str));

			return true;
		}
		else if (
				str.startsWith("JSONInstanceJS({") &&
				str.endsWith("})")
		)
		{
			// Removes the JSON Instance JS characters
			str = str.substring(15, str.length() - 1);

			// "JSONInstanceJS({" is checked after "JSONInstance({", which cannot match it because
			// the character after "JSONInstance" differs.
			this.setValue(new JsonParser().parse(str));

			return true;
		}
		
		return false;
	}
	
	/**
	 * Sets the JSON element value for this <code>Variant</code>, with a
	 * <code>JsonElement</code> object
	 * 
	 * @param value
	 *        Value of <code>JsonElement</code> object
	 */
	private void setValue(JsonElement value)
	{
		// Checks for null values
		if (value == null)
		{
			// Sets the variable with <code>null</code> value
			this.setNull();
		}
		else if ( value.isJsonNull() )
	    {
			// Sets the variable with <code>null</code> value
	        this.setNull();
	    }
	    else if ( value.isJsonArray() )
	    {
	        // Retrieves the new array object
	        JsonArray jsonArray = value.getAsJsonArray();
	        // toString drops the outer brackets, so a list of 1 and 2 prints as "1, 2" instead of
	        // "[1, 2]".
	        List<Object> list = new ArrayList<Object>(jsonArray.size()) {
                
                private static final long serialVersionUID = -5842769661952492603L;

                /**
                 * Removes the mark of the collection
                 */
                @Override
                public String toString()
                {
                    String str = super.toString();

                    // The result is the same of the <code>String</code>
                    // representation of the <code>List</code>, but without
                    // the mark of the collection
                    return str.substring(1, str.length()-1);
                }
            };

            for (int i = 0; i < jsonArray.size(); i++)
            {
                try
                {
                    // Each element is converted like a top-level JSON value. An element that fails
                    // is logged and left out, so the list can be shorter than the array.
                    list.add(new Variant(jsonArray.get(i)).getObject());
                }
                catch (WFRRuleException e)
                {
                    logger.error(e);
                }
            }

	        // Sets the defined array object
	        this.setValue(list);
	    }
	    else if ( value.isJsonPrimitive() )
	    {
	        JsonPrimitive childJsonPrimitive = value.getAsJsonPrimitive();
	        if ( childJsonPrimitive.isBoolean() )
	        {
	        	this.setValue(childJsonPrimitive.getAsBoolean());
	        }
	        else if ( childJsonPrimitive.isNumber() )
	        {
	        	try
	        	{
		        	// This comparison decides integer versus double. JSON 2.0 gives 2.0 == 2 and
		        	// is stored as Integer 2. JSON 3000000000 overflows getAsInt to -1294967296,
		        	// so the test fails and it is stored as Double 3.0E9.
		        	if (childJsonPrimitive.getAsDouble() == childJsonPrimitive.getAsInt())
		        	{
		        		// The int from getAsInt is boxed to Integer, and no Integer overload
		        		// exists, so this resolves to setValue(Object). The result is type OBJECT
		        		// holding an Integer, not LONG. getDouble, getLong and isNumeric still
		        		// read it through Number.
		        		this.setValue(childJsonPrimitive.getAsInt());
		        	}
		        	else
		        	{
		        		this.setValue(childJsonPrimitive.getAsDouble());
		        	}
	        	}
	        	catch (Exception e)
	        	{
	        		this.setValue(childJsonPrimitive.getAsDouble());
	        	}
	        }
	        else
	        {
	            String strValue = childJsonPrimitive.getAsString();
				// A JSON string of the form new Date(millis) becomes DATE. matches needs the whole
				// string to fit, so text around it keeps the value a plain STRING.
				if (strValue.matches("new Date\\(.+?\\)"))
				{
					this.manageDate(strValue);
				}
				else
				{
					this.setValue(strValue);
				}
	        }
	    }
	    else
	    {
	    	JsonObject jsonObject = value.getAsJsonObject();
	    	
	    	// Only a JSONInstanceJS marker with a true value selects this path. The object is
	    	// re-read with javax.json, and the marker is removed at every nested object level.
	    	if (jsonObject.get("JSONInstanceJS") != null && jsonObject.get("JSONInstanceJS").getAsBoolean())
	    	{
	    		byte[] bytes = value.toString().getBytes(Charset.forName("UTF-8"));

				// Creates the new input stream (with bytes)
	            InputStream is = new ByteArrayInputStream(bytes);

	            // Create a JsonReader from Json
	            JsonReader jsonReader = Json.createReader(is);

	            // Reads the JSON
	            javax.json.JsonObject jsonObj = jsonReader.readObject();
	            
	            // Closes the object reader (close the inputstream)
	            jsonReader.close();

	            // Removes the marker property from the object
	            Object object = this.removeProperty(jsonObj, "JSONInstanceJS");

				// Sets the defined object
				this.vobject = this.checkObjectType(object);
				this.type = WFRRuleType.OBJECT;
	    	}
	    	else
	    	{
	    		// TreeMap orders keys alphabetically, so the original JSON key order is lost. Keys
	    		// become Strings and values stay Variants.
	    		Map<Object, Object> map = new TreeMap<Object, Object>();
	    		
	    		// The Json object
	    		for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet())
	    		{
		            try
		            {
		                // Passing through a Variant lets an empty key become the shared empty
		                // text. A key that fails conversion drops only that entry.
		                map.put(new Variant(entry.getKey()).getObject(), new Variant(entry.getValue()));
	    			}
	                catch (WFRRuleException e)
	                {
	                    logger.error(e);
	    			}
	            }

		        // Sets the defined map object
		        this.setValue(map);
	    	}
	    }
	}
	
	/**
	 * Removes some property from this javax.json element
	 * 
	 * @param jsonObject
	 * 		The JSON object
	 * @param propertyName
	 * 		The property name to be removed
	 * @return
	 * 		The new JSON element
	 */
	private javax.json.JsonObject removeProperty(javax.json.JsonObject jsonObject, String propertyName)
	{
		// A JSON object builder
		JsonObjectBuilder jsonBuilder = Json.createObjectBuilder();
		
		// Go through each entry of the JSON object
		for (Map.Entry<String, JsonValue> entry : jsonObject.entrySet())
		{
			// Get the entry key
			String key = entry.getKey();
			if (key.equals(propertyName))
			{
				continue;
			}
			
			// Only nested objects are rebuilt. Arrays are copied as they are, so a marker inside
			// an array element stays.
			if (entry.getValue() instanceof javax.json.JsonObject)
			{
				jsonBuilder.add(key, this.removeProperty((javax.json.JsonObject) entry.getValue(), propertyName));
			}
			else
			{
				jsonBuilder.add(key, entry.getValue());
			}
		}
		
		// Returns the new json built object
		return jsonBuilder.build();
	}

	/**
	 * Manages the received String value that represents a date to it be put on
	 * the String builder object
	 * 
	 * @param value
	 *        The date on string object
	 */
	private void manageDate(String value)
	{
		Date date = null;
		
		if (value.matches("new Date\\(.+?\\)"))
		{
			// "new Date(" is 9 characters. For example, "new Date(1000)" leaves "1000", read as
			// epoch milliseconds. A non-numeric body makes parseLong throw NumberFormatException
			// out of this method.
			String dateStr = value.substring(9, value.length() - 1);
			date = new Timestamp(Long.parseLong(dateStr));
		}
		else if (Functions.isTime(value))
		{
			// Time-only text is recognised before the general date parse, so it is not parsed with
			// the locale date pattern.
			date = Functions.getTimeAsDate(value);
		}
		else
		{
			// If no date can be read and this yields null, setValue(Date) turns the variable NULL
			// rather than throwing.
			date = Functions.toDate(value, Resources.getThreadResources());
		}
		
		// The date object now exists, put this inside of the variant
		this.setValue(date);
	}

	/**
	 * Defines this <code>Variant</code> value as an <code>Object</code> object
	 * 
	 * @param value
	 *        Value of <code>java.lang.Object</code>
	 */
	private void setValue(Object value)
	{
		// Retrieves the value of this <code>Data</code> object
		if (value instanceof Data)
		{
		    value = ((Data)value).getValue();
		}

		// Check for null passed variable
		if (value == null)
		{
	        // Sets the null value for this variable
			this.setNull();
		}
		// Checks for a string object
		else if (value instanceof String)
		{
			// Only text reaching setValue(Object) is checked for the JSONInstance/ArrayInstance
			// markers. The Variant(String) and Variant(Object) constructors store such text
			// unparsed.
			if (!this.checkJSObject(value))
			{
				this.setValue((String)value);
			}
		}
		// Checks for a double object
		else if (value instanceof Double)
		{
			this.setValue((Double)value);
		}
		// Checks for a long object
		else if (value instanceof Long)
		{
			this.setValue((Long)value);
		}
		// Checks for a float object
		else if (value instanceof Float)
		{
			this.setValue(Double.valueOf(((Float)value).doubleValue()));
		}
		// Checks for a date object
		else if (value instanceof Date)
		{
			this.setValue((Date)value);
		}
		// Checks for a table object
		else if (value instanceof ResultSet)
		{
			this.setValue((ResultSet)value);
		}
		// Checks for a boolean object
		else if (value instanceof Boolean)
		{
			this.setValue((Boolean)value);
		}
        // Checks for a string builder object
        else if (value instanceof StringBuilder)
        {
            if (!this.checkJSObject(value))
            {
                this.setValue((StringBuilder)value);
            }
        }
        // Checks for a string buffer object
        else if (value instanceof StringBuffer)
        {
            if (!this.checkJSObject(value))
            {
                this.setValue((StringBuffer)value);
            }
        }
        else
		{
			this.vobject = this.checkObjectType(value);
			this.type = WFRRuleType.OBJECT;
		}
	}

	// Get methods ...

	/**
	 * Gets the double value that represents this <code>Variant</code> method
	 * 
	 * @return The double value
	 * 
	 * @throws WFRRuleException
	 *             The definition of <code>WFRRuleException</code>
	 */
	public Double getDouble() throws WFRRuleException
	{
		Double value = null;

		// Checks the variable type
		switch (this.type)
		{
			case DOUBLE:

				// Sets the value with native type <code>double</code>
				value = this.vdouble;
				break;

			case LONG:

				// Sets the value with native type <code>long</code>
				value = this.vlong.doubleValue();
				break;

			case STRING:

				// Parsing follows Functions.toNumber. Text it cannot read throws, while NULL and
				// non-numeric OBJECT values quietly give 0.0.
				Number number = Functions.toNumber(this.vstr.toString());
				if (number == null)
				{
					// Throws a <code>WFRRuleException</code> with a special
					// error message
					throw new WFRRuleException(ExceptionMessage.ERROR_DOUBLE_CONVERSION, this.vstr);
				}
				else
				{
					// Sets the value with native type <code>double</code>
					value = number.doubleValue();
				}
				break;

			// A DATE reads as its epoch milliseconds.
			case DATE:

				// Uses the date value converted to <code>long</code> type
				value = Long.valueOf(this.vdate.getTime()).doubleValue();
				break;

			case RESULTSET:
				
				// Throws a <code>WFRRuleException</code> with a special
				// error message
				throw new WFRRuleException(ExceptionMessage.ERROR_DOUBLE_CONVERSION, ExceptionMessage.LABEL_TABLE);

			case BOOLEAN:

				// Sets the value with native type <code>double</code>
				value = this.vbool.booleanValue() ? 1.0 : 0.0;
				break;

			// Numbers held as OBJECT, such as Integers from JSON, convert. Any other object gives
			// 0.0 instead of an error.
			case OBJECT:

				// Sets the value with native type <code>double</code>
				if (this.vobject instanceof Number)
				{
					// Getting the double value from the number
					value = ((Number)this.vobject).doubleValue();
				}
				else
				{
					value = 0.0;
				}
				break;

			default:

				// Return value is <code>0</code>
				value = 0.0;
				break;
		}

		// Returns the converted <code>double</code> value
		return value;
	}

	/**
     * Gets the long value that represents this <code>Variant</code> method
     * 
     * @return The long value
     * 
     * @throws WFRRuleException
     *         The definition of <code>WFRRuleException</code>
     */
	public Long getLong() throws WFRRuleException
	{
		Long value = null;

		// Checks the variable type
		switch (this.type)
		{
			// longValue truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
			case DOUBLE:

				// Sets the value with native type <code>long</code>,
				// extracting from <code>double</code> value
				value = getDouble().longValue();
				break;

			case LONG:

				// Sets the value with native type <code>long</code>
				value = this.vlong;
				break;

			case STRING:

				Number number = Functions.toNumber(this.vstr.toString());
				if (number == null)
				{
					// Throws a <code>WFRRuleException</code> with a special
					// error message
					throw new WFRRuleException(ExceptionMessage.ERROR_LONG_CONVERSION, this.vstr);
				}
				else
				{
					// Sets the value with native type <code>long</code>
					value = Long.valueOf(number.longValue());
				}
				break;

			case DATE:

				// Uses the date value converted to <code>long</code> type
				value = this.vdate.getTime();
				break;

			case RESULTSET:

				// Throws a <code>WFRRuleException</code> with a special
				// error message
				throw new WFRRuleException(ExceptionMessage.ERROR_LONG_CONVERSION, ExceptionMessage.LABEL_TABLE);

			case BOOLEAN:

				// Sets the value with native type <code>long</code>
				value = this.vbool.booleanValue() ? 1L : 0L;
				break;

			case OBJECT:

				// Sets the value with native type <code>long</code>
				if (this.vobject instanceof Number)
				{
					// Getting the long value from the number
					value = ((Number)this.vobject).longValue();
				}
				else
				{
					value = 0L;
				}
				break;
				
			default:

				// Return value is <code>0</code>
				value = 0L;
				break;
		}

		// Returns the converted <code>long</code> value
		return value;
	}

	/**
	 * Gets the size of this text string, as <code>int</code>
	 * 
	 * @return The text string size
	 */
	public int getStringSize()
	{
	    // Check for String variable type
	    if (this.type == WFRRuleType.STRING)
	    {
            if (this.vstr != null)
            {
            	// Retrieves the current length from the variable size
                return this.vstr.length();
            }
	    }
        else
        {
            // Uses the current <code>String</code> size by the own
            // <code>String</code> representation
            return this.toString().length();
        }

		return 0;
	}

    /**
     * Appends the text string of this <code>Variant</code> to the passed
     * string builder
     * 
     * @param strBuilder
     *        The string builder to append to
     * @return The passed string builder
     */
    public StringBuilder appendTo(StringBuilder strBuilder)
    {
        // Check for String variable type
        if (this.type == WFRRuleType.STRING)
        {
            if (this.vstr != null)
            {
                // Appends to the passed string builder the current string builder stored
                return strBuilder.append(this.vstr);
            }
        }
        else
        {
            // Appends to the passed string builder the <code>String</code>
            // representation
            return strBuilder.append(this.toString());
        }

        return strBuilder;
    }

    /**
     * Append to the internal string builder the passed value
     *
     * @param variants
     *        The <code>Variants</code> that will be appended
     *
     * @return The text <code>Variant</code> with the new value
     *
     * @throws Exception
     */
    public Variant append(Variant... variants) throws Exception
    {
        // Check for null objects
        if (this == Variant.VARIANT_NULL)
        {
            throw new Exception("Cannot assign to a null variable");
        }

        // Check for static values
        if (this.isStatic())
        {
            throw new Exception("Cannot assign to a static variable");
        }

        // Check for string variant type
        if (this.type != WFRRuleType.STRING && this.type != WFRRuleType.NULL)
        {
            // Only STRING or NULL can be appended to. A NULL target becomes STRING even when every
            // appended value is NULL.
            throw new Exception("The variable type must be a String to be appended");
        }

        // Appends each passed value
        for (Variant variant : variants)
        {
            // Appending to the shared empty builder would change every empty Variant, so an empty
            // or NULL target is replaced instead of appended to. Replacing an empty value gives
            // the same text. For example, append("", "a", "b") on NULL goes "" -> "a" -> "ab".
            if (this.type != WFRRuleType.NULL && this.vstr != STRING_CLEAN)
            {
                // Mutates the internal builder in place. Anyone holding it from getStringBuilder
                // sees the new text.
                this.vstr.append(variant.getStringBuilder());
            }
            else
            {
                // Sets the new string variable with its contents
                this.setValue(variant.getStringBuilder());
            }
        }

        return this;
    }

    /**
     * Gets the trimmed text string value that represents this
     * <code>Variant</code>
     * 
     * @return The text string
     */
    public String getTrimString()
    {
        // Gets the default String value from this <code>Variant</code>,
        // returning it trimmed
        return this.getString().trim();
    }

    /**
     * Gets the string builder value that represents this
     * <code>Variant</code>
     * 
     * @return The text string builder
     */
    public StringBuilder getStringBuilder()
    {
        // Check for String variable type
        if (this.type == WFRRuleType.STRING)
        {
            // Return the current string builder value
            return this.vstr;
        }
        else
        {
            // Gets the default String value from this <code>Variant</code>,
            // returning it using String builder object
            return new StringBuilder(this.getString());
        }
    }

    /**
     * Replaces the first substring of the string match with the given replacement.
     *
     * @return The text <code>Variant</code> with the new value
     *
     * @throws Exception
     */
    public Variant replaceFirst(String substring, String replacement) throws Exception
    {
        // Check for null objects
        if (this == Variant.VARIANT_NULL)
        {
            throw new Exception("Cannot assign to a null variable");
        }

        // Check for static values
        if (this.isStatic())
        {
            throw new Exception("Cannot assign to a static variable");
        }

        // Gets the string builder from this variable
        StringBuilder strBuilder = this.getStringBuilder();

        // An empty substring matches at 0 and inserts the replacement at the start. For example,
        // "abc" with "b" replaced by "XY" gives "aXYc".
        int startPos = strBuilder.indexOf(substring);
        int endPos = startPos + substring.length();

        // Check if the position is out of string bounds
        if (startPos >= 0 && endPos <= strBuilder.length())
        {
            // Replace some characters by the passed text
            strBuilder.replace(startPos, endPos, replacement);
        }

        // A non-STRING value was edited as a fresh copy of its display text. Storing it makes the
        // variable STRING.
        if (this.type != WFRRuleType.STRING)
        {
            // Sets the <code>StringBuilder</code> variable with its content
            this.setValue(strBuilder);
        }

        return this;
    }

    /**
     * Replaces the some substrings of the string match with the given replacement.
     *
     * @return The text <code>Variant</code> with the new value
     *
     * @throws Exception
     */
    public Variant replaceAll(String substring, String replacement) throws Exception
    {
        // Check for null objects
        if (this == Variant.VARIANT_NULL)
        {
            throw new Exception("Cannot assign to a null variable");
        }

        // Check for static values
        if (this.isStatic())
        {
            throw new Exception("Cannot assign to a static variable");
        }

        // Gets the string builder from this variable
        StringBuilder strBuilder = this.getStringBuilder();

        int fromPos = 0;
        int startPos;
        // Every occurrence is replaced, scanning from left to right.
        while ((startPos = strBuilder.indexOf(substring, fromPos)) != -1)
        {
            // The next search starts after the inserted replacement, so a replacement containing
            // the substring is not matched again. For example, "a" with "a" replaced by "aa" ends
            // as "aa".
            int endPos = startPos + substring.length();

            // Go forth the end position
            fromPos = startPos + replacement.length();

            // Check if the position is out of string bounds
            if (startPos >= 0 && endPos <= strBuilder.length())
            {
                // Replace some characters by the passed text
                strBuilder.replace(startPos, endPos, replacement);
            }
        }

        if (this.type != WFRRuleType.STRING)
        {
            // Sets the <code>StringBuilder</code> variable with its content
            this.setValue(strBuilder);
        }

        return this;
    }

    /**
     * Gets the text string value that represents this <code>Variant</code>
     * 
     * @return The text string
     */
	public String getString()
	{
		String value = null;

        // Checks the variable type
		switch (this.type)
		{
			// Uses the thread locale with no grouping and no fraction limit, so 1234.5 prints as
			// "1234,5" where "," is the decimal mark. The DOUBLE branch of the typed constructor
			// reads this back.
			case DOUBLE:

                // Retrieves the instance of current number format used on
                // current locale
                NumberFormat formatter = NumberFormat.getNumberInstance(Resources.getThreadResources().getLocale());

                // Avoids grouping for double values
                formatter.setGroupingUsed(false);
                
                // Sets the maximum size of fraction digits
                formatter.setMaximumFractionDigits(Integer.MAX_VALUE);

				// Format this double value
                value = formatter.format(this.vdouble);
                
				break;

			case LONG:

                // Defines the <code>String</code> value as the long value
                // converted to String
                value = String.valueOf(this.vlong);

				break;

			case STRING:

				// Retrieves the string value
				value = this.vstr.toString();

				break;

			case DATE:
				
				if (this.vdate != null)
				{
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(this.vdate);

	                // Formats the date using the locale pattern
					Resources res = Resources.getThreadResources();
					// Uses the thread's date-time pattern, so the text depends on the caller's
					// resources.
					value = new SimpleDateFormat(res.getDateTimePattern()).format(calendar.getTime());
				}
				else
				{
					value = "";
				}

				break;

			case RESULTSET:
				
				// Retrieves this <code>String</code> value indicating the
				// variable is a table
				value = "[Tabela]";

				break;

			case BOOLEAN:

				// Defines the <code>String</code> value as the boolean value
                // converted to String by a ternary operator
				value = this.vbool.booleanValue() ? "true" : "false";

				break;

			case OBJECT:

				if (this.vobject instanceof Blob)
				{
					// Gets the blob received
					Blob blob = Blob.class.cast(this.vobject);

					try
					{
						// Returns immediately the String object related to the blob
						return new String(blob.getBytes(1L, (int)blob.length()));
					}
					catch (SQLException e)
					{
						logger.error(e);
					}
				}
				else if (this.vobject instanceof Clob)
				{
					// Gets the clob received
					Clob clob = Clob.class.cast(this.vobject);

					try
					{
						// Returns immediately the String object related to the clob
						return clob.getSubString(1L, (int)clob.length());
					}
					catch (SQLException e)
					{
						logger.error(e);
					}
				}

				value = this.vobject.toString();

				break;

			default:

				// Return value is empty string
				value = "";

				break;
		}

        // Returns the converted String value from current data type
		return value;
	}

	/**
	 * Gets the xml string value that represents this <code>Variant</code>
	 * 
	 * @return The text xml string
	 */
	public String getXMLString()
	{
		// Top level is 1. Children are expanded at level 2, and deeper values fall back to their
		// string form under MAX_OBJECT_XML_LEVEL.
		return this.getXMLString(1);
	}

	/**
	 * Gets the xml string value that represents this <code>Variant</code>
	 * 
	 * @param level
	 * 		The level of this xml string
	 * @return 
	 * 		The text xml string
	 */
	private String getXMLString(int level)
	{
		// The default content
		String rawContent = "";
		String contentType = "text/plain";
		String userVarType = this.getType().getFlowName();
		String subType = "";

		// Check for null variant
		if (!this.isNull())
		{
			// Check for the variable type
			switch (this.type)
			{
				case DOUBLE:
				case LONG:
				case STRING:
				case DATE:
				case BOOLEAN:

					// The default (native) content is the string representation
					rawContent = this.getString();

				break;
				
				case RESULTSET:

					String temp = this.getXMLResultSetCurrentRow();
					if (temp != null)
					{
						rawContent = temp;
						contentType = "text/xml";
						subType = "ResultSet";
					}
					else
					{
						rawContent = "[Table]";
					}

				break;
				
				// The subtype defaults to the simple class name and is replaced by the specific
				// branches below.
				case OBJECT:

					// Getting the sub class name as default variable type
					subType = this.vobject.getClass().getSimpleName();

					// Check for the max level of conversion to xml object
					if (level <= Variant.MAX_OBJECT_XML_LEVEL)
					{
						// Check for a byte array object
						if (this.vobject instanceof byte[])
						{
							// Raw content will be the base64 of this byte array
							rawContent = Functions.encodeStringToBase64((byte[])this.vobject);

							subType = "Binary";
							contentType = "text/base64";
						}
						else if (this.vobject.getClass().isArray())
						{
							// Raw content will be the array content
							rawContent = this.getXMLIterable(Object[].class.cast(this.vobject), level);

							subType = "Collection";
							contentType = "text/xml";
						}
						// Check for a collection object
						else if (this.vobject instanceof Iterable)
						{
							// Raw content will be the collection content
							rawContent = this.getXMLIterable((Iterable<?>)Iterable.class.cast(this.vobject), level);

							subType = "Collection";
							contentType = "text/xml";
						}
						// Check for a map object
						else if (this.vobject instanceof Map)
						{
							// Raw content will be the map content
							rawContent = this.getXMLMap((Map<?, ?>)Map.class.cast(this.vobject), this.vobject.getClass().getSimpleName(), level);

							subType = "Map";
							contentType = "text/xml";
						}
						// Check for a blob object
						else if (this.vobject instanceof Blob)
						{
							// Gets the blob received
							Blob blob = Blob.class.cast(this.vobject);

							try
							{
								// Raw content will be the base64 of this blob object
								rawContent = Functions.encodeStringToBase64(blob.getBytes(1L, (int)blob.length()));
							}
							catch (SQLException e)
							{
								logger.error(e);
							}

							subType = "Binary";
							contentType = "text/base64";
						}
						// Check for a clob object
						else if (this.vobject instanceof Clob)
						{
							// Gets the clob received
							Clob clob = Clob.class.cast(this.vobject);

							try
							{
								// Raw content will be the text of this clob object
								rawContent = clob.getSubString(1L, (int)clob.length());
							}
							catch (SQLException e)
							{
								logger.error(e);
							}

							subType = "";
						}
						else
						{
							// Raw content will be the map content using the object as map
							rawContent = this.getXMLMap(Functions.objectToMap(this.vobject), this.vobject.getClass().getSimpleName(), level);

							subType = "Map";
							contentType = "text/xml";
						}
					}
					else
					{
						// Raw content will be the string representation
						rawContent = this.getString();
					}

				break;

				default:

					// It is an error if we got here
				break;
			}
		}

		// Returning the formatted string, replacing the values into the Variant debug xml
        return Functions.formatMessage(Variant.DEBUG_XML_VARIABLE, this.isNull(), contentType, userVarType,
        		subType, String.valueOf(this.hashCode()), Functions.stringToXMLString(rawContent));
	}

	/** Used to return the reduced string object */
	public class VariantReducedInfo
	{
		/** The string value */
		String value;
		/** If the value is reduced */
		boolean reduced;
	}
	
	/**
	 * Gets the reduced representation of the current <code>Variant</code>.
	 * 
	 * @return 
	 * 		The <code>String</code> for this <code>Variant</code>
	 */
	public VariantReducedInfo getReducedString()
	{
		// Calls the complete reduced method
		return this.getReducedString(this, Variant.VALUE_MAX_CHARS);
	}

	/**
	 * Gets the reduced representation of the current <code>Variant</code>.
	 * 
	 * @param maxChar
	 * 		The maximum number of chars, a negative value disables the limit
	 * @return 
	 * 		The <code>String</code> for this <code>Variant</code>
	 */
	public VariantReducedInfo getReducedString(int maxChar)
	{
		// Calls the complete reduced method
		return this.getReducedString(this, maxChar);
	}

	/**
	 * Gets the reduced representation of the passed <code>Variant</code>.
	 * 
	 * @return 
	 * 		The <code>String</code> for this <code>Variant</code>
	 */
	public VariantReducedInfo getReducedString(Variant variant)
	{
		// Calls the complete reduced method
		return this.getReducedString(variant, Variant.VALUE_MAX_CHARS);
	}
	
	/**
	 * Gets the reduced representation of the passed <code>Variant</code>.
	 * 
	 * @param variant
	 * 		The <code>Variant</code> value
	 * @param maxChar
	 * 		The maximum number of chars, a negative value disables the limit
	 * @return 
	 * 		The <code>String</code> for this <code>Variant</code>
	 */
	public VariantReducedInfo getReducedString(Variant variant, int maxChar)
	{
		// The default content
		VariantReducedInfo reducedInfo = new VariantReducedInfo();
		// Placeholders such as "[Table]" are marked reduced, so the length cut below never applies
		// to them.
		reducedInfo.value = "";

		// Check for null variant
		if (!variant.isNull())
		{
			// Check for the variable type
			switch (variant.type)
			{
				case DOUBLE:
				case LONG:
				case STRING:
				case DATE:
				case BOOLEAN:

					// The default (native) content is the string representation
					reducedInfo.value = variant.getString();

				break;
				
				case RESULTSET:

					reducedInfo.value = "[Table]";
					reducedInfo.reduced = true;
	
				break;
				
				case OBJECT:

					// Check for binary objects
					if (variant.vobject instanceof byte[] ||
							variant.vobject instanceof Blob)
					{
						reducedInfo.value = "[Binary]";
						reducedInfo.reduced = true;
					}
					else if (variant.vobject instanceof Iterable || variant.vobject.getClass().isArray())
					{
						reducedInfo.value = "[Collection]";
						reducedInfo.reduced = true;
					}
					else if (variant.vobject instanceof Map)
					{
						reducedInfo.value = "[Map]";
						reducedInfo.reduced = true;
					}
					else if (variant.vobject instanceof Clob)
					{
						// The content will be the text representation
						reducedInfo.value = variant.getString();

					}
					else
					{
						// The content will be the object class name
						reducedInfo.value = "[Object: " + variant.vobject.getClass().getSimpleName() + "]";
						reducedInfo.reduced = true;
					}
	
				break;

				default:

					// It is an error if we got here
				break;
			}
		}

		// Should we check the maximum value?
		if (!reducedInfo.reduced && maxChar > -1 && reducedInfo.value.length() > maxChar)
		{
			reducedInfo.reduced = true;
			// The result is maxChar plus 3 characters, so 100 becomes 103. maxChar 0 turns any
			// non-empty value into "...".
			reducedInfo.value = reducedInfo.value.substring(0, maxChar) + "...";
		}
		
		return reducedInfo;
	}
	
	/**
	 * Gets the xml representing an iterable object
	 * 
	 * @param iterable
	 * 		The iterable object
	 * @param level
	 * 		The current object level, see the <code>MAX_OBJECT_XML_LEVEL</code> constant
	 * @return
	 * 		The xml string representing this <code>Iterable</code> object
	 */
	private String getXMLIterable(Iterable<?> iterable, int level)
	{
		// Creates the new string builder
		StringBuilder strBuilder = new StringBuilder();

		// Appends the header
		strBuilder.append(Variant.DEBUG_XML_HEADER);

		// The collection element
		strBuilder.append("<collection>");

		// Check for empty iterable object
		if (iterable != null)
		{
			int ordem = 1;
			for (Object element : iterable)
			{
				// Each element appears twice: a short form in the attribute, and the full nested
				// document as escaped text content.
				strBuilder.append("<data reducedValue=\"")
					.append(Functions.stringToXMLString(this.getReducedString(VariantPool.get(element)).value))
					.append("\">");

				if (element instanceof Variant)
				{
					// The nested document, header included, is escaped into text, so it is not
					// parsed as child elements.
					strBuilder.append(Functions.stringToXMLString(Variant.class.cast(element).getXMLString(level + 1)));
				}
				else
				{
					// Calls this representation for the sub level
					strBuilder.append(Functions.stringToXMLString(VariantPool.get(element).getXMLString(level + 1)));
				}

				strBuilder.append("</data>");

				ordem++;
			}
		}

		// Closing the collection tag
		strBuilder.append("</collection>");
		
		// Returns the current field as string (xml)
		return strBuilder.toString();
	}

	/**
	 * This method is the same of <i>getXMLIterable(Iterable, int)</i> method
	 * 
	 * @param objects
	 * 		The object array
	 * @param level
	 * 		The current object level, see the <code>MAX_OBJECT_XML_LEVEL</code> constant
	 * @return
	 * 		The xml string representing this array object
	 */
	private String getXMLIterable(Object[] objects, int level)
	{
		// Check for null object
		if (objects == null)
		{
			return null;
		}
		
		// Calls the real object (iterable) method
		return this.getXMLIterable(Arrays.asList(objects), level);
	}

	/**
	 * Gets the xml representing a map object
	 * 
	 * @param map
	 * 		The map object
	 * @param level
	 * 		The current object level, see the <code>MAX_OBJECT_XML_LEVEL</code> constant
	 * @return
	 * 		The xml string representing this <code>Map</code> object
	 */
	private String getXMLMap(Map<?, ?> map, String classType, int level)
	{
		// Creates the new string builder
		StringBuilder strBuilder = new StringBuilder();

		// Appends the header
		strBuilder.append(Variant.DEBUG_XML_HEADER);

		// The map element
		strBuilder.append("<map classType=\"").append(classType).append("\">");

		// Check for empty map object
		if (map != null)
		{
			int ordem = 1;
			for (Object key : map.keySet())
			{
				// Ignores the Class key
				if (key != null && key instanceof String && key.equals("Class"))
				{
					continue;
				}

				Object value = map.get(key);

				strBuilder.append("<data>");
				strBuilder.append("<key reducedValue=\"")
						.append(Functions.stringToXMLString(this.getReducedString(VariantPool.get(key)).value))
						.append("\">");

				if (key instanceof Variant)
				{
					strBuilder.append(Functions.stringToXMLString(Variant.class.cast(key).getXMLString(level + 1)));
				}
				else
				{
					// Calls this representation for the sub level
					strBuilder.append(Functions.stringToXMLString(VariantPool.get(key).getXMLString(level + 1)));
				}

				strBuilder.append("</key>");
				strBuilder.append("<value reducedValue=\"")
						.append(Functions.stringToXMLString(this.getReducedString(VariantPool.get(value)).value))
						.append("\">");

				if (value instanceof Variant)
				{
					strBuilder.append(Functions.stringToXMLString(Variant.class.cast(value).getXMLString(level + 1)));
				}
				else
				{
					// Calls this representation for the sub level
					strBuilder.append(Functions.stringToXMLString(VariantPool.get(value).getXMLString(level + 1)));
				}

				strBuilder.append("</value>");
				strBuilder.append("</data>");

				ordem++;
			}
		}

		// Closing the map tag
		strBuilder.append("</map>");
		
		// Returns the current field as string (xml)
		return strBuilder.toString();
	}

	/**
	 * Gets the current row as a xml string, ignoring the iteration of this <code>ResultSet</code>
	 * 
	 * @return The current row as a xml string
	 */
	public String getXMLResultSetCurrentRow()
	{
		String xmlResult = null;

		if (this.type == WFRRuleType.RESULTSET && this.vrset != null)
		{
            // Only the row under the cursor is written. The cursor is not moved, and with no rows
            // only metadata is written.
            boolean hasAtLeastOneRow = DBConnection.resultSetHasData(this.vrset);
			StringBuilder xml = new StringBuilder();
			StringBuilder metaXML = new StringBuilder();
			StringBuilder dataXML = new StringBuilder();

            // Appends the start tag for DATA
			xml.append("<DATA>");

            // The metadata and data are appended only after the loop ends. Any SQLException leaves
            // just the empty DATA element.
            try
            {
            	// Creates a meta data from this <code>ResultSet</code>
				ResultSetMetaData meta = this.vrset.getMetaData();
				// Table and catalog names are read from column 1, so a result with no columns
				// throws here.
				String entityName = Functions.stringToXMLString(meta.getTableName(1));
				
				if (entityName == null || entityName.trim().length() == 0)
				{
					entityName = "UNKNOWN";
				}
				
				String friendlyName = Functions.stringToXMLString(meta.getCatalogName(1));
				
				if (friendlyName == null || friendlyName.trim().length() == 0)
				{
					friendlyName = "UNKNOWN";
				}

				String entityTag = Functions.formatMessage(Variant.DEBUG_XML_ENTITY, entityName, friendlyName);

				// Start the Metadata tag
				metaXML.append("<METADATA>").append(entityTag);

				// Append the start tag for DATASET
				dataXML.append("<DATASET>");

				// Adds the start row tag if we got at least one row
				if (hasAtLeastOneRow)
				{
					dataXML.append("<ROW>");
				}

                for (int i = 1; i <= meta.getColumnCount(); i++)
                {
					String name = Functions.stringToXMLString(meta.getColumnName(i));
					String label = Functions.stringToXMLString(meta.getColumnLabel(i));
					String friend = label;

					// Check effective values for the field types
					String fieldType = meta.getColumnTypeName(i);
					int jdbcType = meta.getColumnType(i);
					int length = 0;
					int scale = meta.getScale(i);
					int precision = 0;
					try
					{
						precision = meta.getPrecision(i);
					}
					catch (Exception e)
					{
						logger.error(e);
					}

                    // Checks run in order: text or CLOB, integer, double, other numeric, boolean,
                    // date, datetime, time, binary, then string. A column takes the first match.
                    String lengthTag = "";
                    String precisionTag = "";
                    String scaleTag = "";                    

					// Date only values
					boolean isDate = Functions.isSQLDate(jdbcType);

					// Date/time values
					boolean isDatetime = Functions.isSQLTimestamp(jdbcType);

					// Time only values
					boolean isTime = Functions.isSQLTime(jdbcType);

					// Check for special types by field name
					if (fieldType.equalsIgnoreCase("text") || jdbcType == Types.CLOB)
					{
						fieldType = "string";

						// Defining the values to write to the xml
						lengthTag = " LENGTH=\"" + length + "\"";
					}
					// Numeric variable? Check to see that it is an integer
					else if (Functions.isSQLInteger(jdbcType, scale, precision))
					{
						fieldType = "integer";

						// Defining the values to write to the xml
						lengthTag = " LENGTH=\"64\"";
					}
					// Check to see that it is a double
					else if (Functions.isSQLDouble(jdbcType, scale, precision))
					{
						fieldType = "float";

						// Defining the values to write to the xml
						lengthTag = " LENGTH=\"" + 0 + "\"";
                        scaleTag = " SCALE=\"" + 0 + "\"";
					}
					// Numeric other than integer or float
					else if (Functions.isSQLNumeric(jdbcType, scale, precision))
					{
						fieldType = "float";

						// Defining the values to write to the xml
                        precisionTag = " PRECISION=\"" + precision + "\"";
                        scaleTag = " SCALE=\"" + scale + "\"";
					}
					// Check to see that it is a boolean data type
					else if (Functions.isSQLBoolean(jdbcType))
					{
						fieldType = "boolean";
					}
					// Check to see that it is a date (not timestamp) value
					else if (isDate)
					{
						fieldType = "date";
					}
					// Date/time values
					else if (isDatetime)
					{
						fieldType = "datetime";
					}
					// Time only values
					else if (isTime)
					{
						fieldType = "time";
					}
					// Check to see that it is a binary type
					else if (
		                jdbcType == Types.BINARY		||
	                    jdbcType == Types.BLOB			||
	                    jdbcType == Types.LONGVARBINARY	||
	                    jdbcType == Types.VARBINARY
					)
					{
						fieldType = "base64";
					}
					else
					{
						fieldType = "string";

						// Uses the display size as the length
						int size = meta.getColumnDisplaySize(i);

						// Defining the values to write to the xml
						lengthTag = " LENGTH=\"" + size + "\"";
					}

					String str = Functions.formatMessage(Variant.DEBUG_XML_ATTRIBUTE, name, friend, fieldType, lengthTag, precisionTag, scaleTag);

					metaXML.append(str);

					// Get the current field value
					if (hasAtLeastOneRow)
					{
						// Getting the current field value as object
						Object fieldValue =  this.vrset.getObject(i);

						// Checks for null value
						boolean isNull = fieldValue == null;

						// Default literal value
						String literal = "";

						// Check for a not null object
						if (!isNull)
						{
							// Binary values become base64 before any date check applies.
							if (fieldValue instanceof byte[])
							{
								literal = Functions.encodeStringToBase64((byte[])fieldValue);
							}
							else if (isDate)
							{
								// These formats are fixed and do not follow the thread locale.
								literal = new SimpleDateFormat("MM/dd/yyyy").format(this.vrset.getDate(i));
							}
							else if (isDatetime)
							{
								literal = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(this.vrset.getTimestamp(i));
							}
							else if (isTime)
							{
								literal = new SimpleDateFormat("HH:mm:ss.SSS").format(this.vrset.getTime(i));
							}
							else
							{
								literal = Functions.stringToXMLString(fieldValue.toString());
							}
						}

						// Appends this field to the rows of this <code>ResultSet</code>
						if (hasAtLeastOneRow) dataXML.append(Functions.formatMessage(Variant.DEBUG_XML_FIELD, name, isNull, literal));
					}
				}

				// Adds the closing row tag if we got at least one row
				if (hasAtLeastOneRow) dataXML.append("</ROW>");
		
				// Append the closing dataset tag
				dataXML.append("</DATASET>");
		
				// Closing the metadata tag
				metaXML.append("</ENTITY>");
				metaXML.append("</METADATA>");
		
				// Appends the metadata and the data
				xml.append(metaXML);
				xml.append(dataXML);
			}
			catch (SQLException e)
			{
				// Metadata and data are left out on failure
			}

			// Sets the end data tag
			xml.append("</DATA>");

			// Getting the xml string representation
			xmlResult = xml.toString();
		}

		return xmlResult;
	}

	/**
	 * Gets the date value that represents this <code>Variant</code>
	 * 
	 * @return The date value
	 * 
	 * @throws WFRRuleException
	 *             The definition of <code>WFRRuleException</code>
	 */
	public Date getDate() throws WFRRuleException
	{
		Date value = null;

		// Checks the variable type
		switch (this.type)
		{
			// The value is clamped to the long range before rounding to milliseconds, so 1500.6
			// gives 1501 ms. NaN fails the first test and becomes Long.MIN_VALUE.
			case DOUBLE:

				// Sets the date with double value converted
				value = new Date(Math.round(this.vdouble >= Long.MIN_VALUE ? 
						(this.vdouble < Long.MAX_VALUE ? this.vdouble : Long.MAX_VALUE) : Long.MIN_VALUE));
				break;

			case LONG:

				// Sets the date with native type <code>long</code>
				value = new Date(this.vlong);
				break;

			// Here a null result from the parse is returned as is. The OBJECT branch throws
			// instead.
			case STRING:

				// Sets the date using default date format
				value = Functions.toDate(this.vstr.toString(), Resources.getThreadResources());
				break;

			case DATE:
				
				// Uses the date value from this object
				value = this.vdate;
				break;

			case RESULTSET:

				// Throws a <code>WFRRuleException</code> with a special
				// error message
				throw new WFRRuleException(ExceptionMessage.ERROR_DATE_CONVERSION, ExceptionMessage.LABEL_TABLE);

			case OBJECT:

				// Check for a date object
				if (this.vobject instanceof Date)
				{
					// Uses the date value from this object
					value = (Date)this.vobject;
				}
				else
				{
					// Sets the date using default date format
					value = Functions.toDate(this.vobject.toString(), Resources.getThreadResources());
				}
				
				// Check for any problem with the string date
				if (value == null)
				{
					// Throws a <code>WFRRuleException</code> with a special
					// error message
					throw new WFRRuleException(ExceptionMessage.ERROR_VALUE_MUST_BE_DATE, this.vobject.toString());
				}

				break;

			// Only NULL reaches here. Unlike the other getters, getDate throws rather than
			// returning a default.
			default:

				// Null values cannot be converted
				throw new WFRRuleException(ExceptionMessage.ERROR_NULL_CONVERSION_NOT_ALLOWED);
		}

		// Returns the converted date value
		return value;
	}

	/**
	 * Gets theboolean value that represents this <code>Variant</code>
	 * 
	 * @return The boolean value
	 * 
	 * @throws WFRRuleException
	 *             The definition of <code>WFRRuleException</code>
	 */
	public Boolean getBoolean() throws WFRRuleException
	{
		Boolean value = null;

		// Checks the variable type
		switch (this.type)
		{
			// Only positive numbers are true, so -1 and 0 both give false.
			case DOUBLE:

				// Sets the value with native type <code>boolean</code>
				value = Boolean.valueOf(this.vdouble > 0.0);
				break;

			case LONG:

				// Sets the value with native type <code>boolean</code>
				value = Boolean.valueOf(this.vlong > 0L);
				break;

			// The accepted set is "1" exactly, or "S", "V", "T", "Y" or "true" in any case.
			// Everything else, including " true" with a space, is false.
			case STRING:

				// Retrieves the string value
				String str = this.vstr.toString();

				// Defines the boolean from a comperison of <code>String</code>
				// values
				value = Boolean
						.valueOf(
								// Check if it is "1"
								str.equals("1") ||

								// Check if it is "S"
								str.equalsIgnoreCase("S") ||

								// Check if it is "V"
								str.equalsIgnoreCase("V") ||

								// Check if it is "T"
								str.equalsIgnoreCase("T") ||
								
								// Check if it is "Y"
								str.equalsIgnoreCase("Y") ||
								
								// Check if it is "true"
								str.equalsIgnoreCase("true") ?

	                    // Defines as TRUE
						"TRUE" :

                        // Defines as FALSE
						"FALSE");

				break;

			case RESULTSET:
				
				// Throws a <code>WFRRuleException</code> with a special
				// error message
				throw new WFRRuleException(ExceptionMessage.ERROR_BOOLEAN_CONVERSION, ExceptionMessage.LABEL_TABLE);

			case BOOLEAN:

				// Defines the boolean value
				value = this.vbool;
				break;

			case OBJECT:

				// Check for a boolean object
				if (this.vobject instanceof Boolean)
				{
					// Uses the boolean value from this object
					value = (Boolean)this.vobject;
				}
				else
				{
					// An OBJECT holding anything but a Boolean is false, even a Number or the text
					// "true".
					value = BOOLEAN_FALSE;
				}
				
				break;

			default:

				// Return value is <code>false</code>
				value = BOOLEAN_FALSE;
		}

		return value;
	}

	/**
	 * Defines a long value for this <code>Variant</code>
	 * 
	 * @param vlong
	 *            Long value
	 */
	public void setLong(Long vlong)
	{
		// Removes this object from the pool and includes the new one
		VariantPool.remove(this.vlong);

		// Check for null passed variable
		if (vlong == null)
		{
	        // Sets the null value for this variable
			this.setNull();
		}
		else
		{
			// Defines the current variable type
			this.vlong = vlong;
			// The pool entry is removed using the old value before it is overwritten. Removing it
			// afterwards would look up the new value instead.
			this.type = WFRRuleType.LONG;
		}
	}

	/**
	 * Defines a double value for this <code>Variant</code>
	 * 
	 * @param vdouble
	 *            Double value
	 */
	public void setDouble(Double vdouble)
	{
		// Removes this object from the pool and includes the new one
		VariantPool.remove(this.vdouble);

		// Check for null passed variable
		if (vdouble == null)
		{
	        // Sets the null value for this variable
			this.setNull();
		}
		else
		{
			// Defines the current variable type
			this.vdouble = vdouble;
			this.type = WFRRuleType.DOUBLE;
		}
	}

	/**
	 * Defines a date value for this <code>Variant</code>
	 * 
	 * @param vdate
	 *            Date value
	 */
	public void setDate(Date vdate)
	{
		// Removes this object from the pool and includes the new one
		VariantPool.remove(this.vdate);

		// Check for null passed variable
		if (vdate == null)
		{
	        // Sets the null value for this variable
			this.setNull();
		}
		else
		{
			// Defines the current variable type
			this.vdate = vdate;
			this.type = WFRRuleType.DATE;
		}
	}

	/**
	 * Defines a string value for this <code>Variant</code>
	 * 
	 * @param vstr
	 *            String value
	 */
	public void setString(String vstr)
	{
		// Removes this object from the pool
		VariantPool.remove(this.vstr.toString());

		// Check for null passed variable
		if (vstr == null)
		{
	        // Sets the null value for this variable
			this.setNull();
		}
		else
		{
			// Defines the value received
			this.vstr = new StringBuilder(vstr);

			// Defines the current variable type
			this.type = WFRRuleType.STRING;
		}
	}

	/**
	 * Gets the <code>ResultSet</code> object associated with a table variable
	 * 
	 * @return <code>ResultSet</code> object associated with a table variable
	 * 
	 * @throws WFRRuleException
	 *             The definition of <code>WFRRuleException</code>
	 */
	public ResultSet getResultSet() throws WFRRuleException
	{
		// Checks for a table variable
		if (this.type != WFRRuleType.RESULTSET)
		{
			// Throws a <code> WFRRuleException </ code> with the error message,
			// table rows must be linked to a table variable
			throw new WFRRuleException(ExceptionMessage.ERROR_DEFINE_VALUE_TABLE_OBJECT);
		}

		// Returns a <code> ResultSet </ code> linked to a table variable
		return this.vrset;
	}

	/**
	 * Defines a <code>ResultSet</code> value for this <code>Variant</code>
	 * 
	 * @param vrset
	 *            <code>ResultSet</code> value
	 */
	public void setResultSet(ResultSet vrset)
	{
		// Check for null passed variable
		if (vrset == null)
		{
	        // Sets the null value for this variable
			this.setNull();
		}
		else
		{
			// Defines the value received
			this.vrset = vrset;

			// Defines the current variable type
			this.type = WFRRuleType.RESULTSET;
		}
	}

	/**
	 * Gets the <code>Object</code> value that represents this
	 * <code>Variant</code>
	 * 
	 * @return The object value
	 * 
	 * @throws WFRRuleException
	 *             The definition of <code>WFRRuleException</code>
	 */
	public Object getObject() throws WFRRuleException
	{
		// Returns the object value of this <code>Variant</code>
		return this.toObject();
	}

	/**
	 * Defines an object value for this <code>Variant</code>
	 * 
	 * @param vobject
	 *            Objecto value
	 */
	public void setObject(Object vobject)
	{
		// Check for null passed variable
		if (vobject == null)
		{
	        // Sets the null value for this variable
			this.setNull();
		}
		else
		{
			// Check for an array object
			this.vobject = this.checkObjectType(vobject);

			// Defines the current variable type
			this.type = WFRRuleType.OBJECT;
		}
	}

	/**
	 * Gets type of this <code>Variant</code>
	 * 
	 * @return The <code>WFRRule</code> type
	 */
	public WFRRuleType getType()
	{
	    // Returns the type of current variable
		return this.type;
	}

	/**
	 * Only the type tag changes; no value is converted. setType(LONG) on a STRING then reads
	 * whatever vlong last held.
	 */
	public void setType(WFRRuleType type)
	{
	    // Defines the current variable type
		this.type = type;
	}
	
	/**
	 * An OBJECT counts as numeric when it holds a Number, such as the Integers produced from JSON.
	 */
	public Boolean isNumeric()
	{
		return this.type == WFRRuleType.DOUBLE ||
				this.type == WFRRuleType.LONG ||
				(
					this.type == WFRRuleType.OBJECT &&
					this.vobject instanceof Number
				);
	}

	/**
	 * Checks if this <code>Variant</code> is null <br />
	 * 
	 * @return <b>True</b> if the value is null, otherwise <b>false</b>
	 */
	public Boolean isNull()
	{
	    // Checks if the current variable type is NULL
		return this.type == WFRRuleType.NULL;
	}

	/**
	 * Reverts the sign of numeric values, or negates boolean values, for this
	 * <code>Variant</code>
	 * 
	 * @throws WFRRuleException
	 *             The definition of <code>WFRRuleException</code>
	 */
	public void not() throws WFRRuleException
	{
	    // Switching on the this variant type
		switch (this.type)
		{
			// Double negation; 0.0 becomes -0.0.
			case DOUBLE:

			    // Changes the double value signal using the internal value
			    this.setValue(Double.valueOf(-getDouble()));
				break;

			// Long.MIN_VALUE has no positive counterpart and stays Long.MIN_VALUE.
			case LONG:

			    // Changes the long value signal using the internal value
                this.setValue(Long.valueOf(-getLong()));
				break;

			// A STRING becomes a DOUBLE. For example, "5" gives -5.0, and text that is not a
			// number throws from getDouble. DATE, RESULTSET, OBJECT and NULL are left unchanged.
			case STRING:

				// Convert this string value to double and change its signal
                this.setValue(Double.valueOf(-getDouble()));
				break;

			case BOOLEAN:

			    // Changes the boolean value using a not expression (translate
			    // as the opposite)
                this.setValue(Boolean.valueOf(!getBoolean()));
				break;

			default:

			    // Other types are left unchanged
				break;
		}
	}

	/**
	 * Comparison between two <code>Variant</code> objects
	 * 
	 * @param param
	 *            Objecto value
	 */
	@Override
	public int compareTo(Variant param) throws ClassCastException
	{
		// Initialize as less by default
		int value = -1;

		// The argument is converted to this variable's type, so a.compareTo(b) and b.compareTo(a)
		// can disagree. Any exception is logged and the result is -1.
		try
		{
			// Checks the cross comparison between two objects
            if (
    		    this.type == WFRRuleType.NULL &&
    		    param     == null
    		)
    		{
                // Check for null parameters
                value = 0;
    		}
    		else if (
        			this.type == WFRRuleType.NULL &&
        			param     != null
        	)
    		{
                // Check for null parameter
                if (param.getType() == WFRRuleType.NULL)
                {
                    // NULL equals only NULL or a null argument. A non-NULL variable against a null
                    // argument falls through to the initial -1.
                    value = 0;
                }
    		}
			else if (
	        		this.type != WFRRuleType.NULL &&
	        		param     != null
        	)
			{
				// Checks the current variable type
				switch (this.type)
				{
					// NaN on either side fails both tests and gives -1.
					case DOUBLE:

						// Check for double equality
						if (this.vdouble.doubleValue() == param.getDouble().doubleValue())
						{
							// The return for equality case is zero
							value = 0;
						}
						// Check for double comparison case
						else if (this.vdouble > param.getDouble())
						{
							// The return for greater than case is plus one
							value = 1;
						}
						else
						{
							// The return for minor than case is minus one
                            value = -1;
						}

						break;

					case LONG:

	                    // Check for long equality
	                    if (this.vlong.longValue() == param.getLong().longValue())
	                    {
	                        // The return for equality case is zero
        					value = 0;
	                    }
	                    // Check for long comparison case
	                    else if (this.vlong > param.getLong())
	                    {
	                        // The return for greater than case is plus one
        					value = 1;
	                    }
	                    else
	                    {
	                        // The return for minor than case is minus one
        					value = -1;
	                    }

						break;

					// String.compareTo returns a distance. Callers get only -1, 0 or 1.
					case STRING:

						// Check for string comparison case
                        value = this.vstr.toString().compareTo(param.getString());

						// Checks if the comparison result is minus one or lower
						if (value <= -1)
						{
							// Defines the comparison result as minus one
                            value = -1;
						}
						// Checks if the comparison result is plus one or greater
						else if (value >= 1)
						{
							// Defines the comparison result as plus one
                            value = 1;
						}
						else
						{
	                        // Defines the comparison result as equality
                            value = 0;
						}

						break;

					case DATE:

						// A NULL argument or unreadable date makes getDate throw, and the result
						// is -1.
						try
						{
							// Compares the current date for this method with
							// received <code>Date</code> value
							value = this.vdate.compareTo(param.getDate());
						}
						catch (Exception e)
						{
							// The comparison between objects was not possible
							value = -1;
						}

						break;

					case RESULTSET:

					    // Check for table instance equality
						value = this.vrset == param.getResultSet() ? 0 : -1;
						break;

					// Unequal booleans give -1 in both directions, so booleans have no ordering,
					// only equality.
					case BOOLEAN:

						// Check for boolean equality
						value = this.vbool.booleanValue() == param.getBoolean() ? 0 : -1;
						break;

					// The raw compareTo may throw ClassCastException on mixed classes. The outer
					// catch turns that into -1.
					case OBJECT:

						// Check for object equality
						if (this.vobject.equals(param.getObject()))
						{
							// The return for equality case is zero
							value = 0;
						}
						// Check for comparable objects
						else if (this.vobject instanceof Comparable)
						{
							// The return value will be the comparison result
                            value = Comparable.class.cast(this.vobject).compareTo(param.getObject());
						}
						else
						{
							// Return a irregular comparison result
							value = -1;
						}

						break;

					default:

						// We will never get here
						break;
				}
			}
		}
		catch (Exception e)
		{
            // Logs the exception error message
            logger.error("SYSTEM", "GER", e);
		}

		return value;
	}

	/**
	 * This method is the same of <i>toArray(Class<?> targetType, boolean pooled)</i>,
	 * but automatically pooled objects are created
	 */
	public Object toArray(Class<?> targetType) throws Exception
	{
		// Calls the complete method with the default entry (pooled as "true")
		return this.toArray(targetType, true);
	}

	/**
	 * Converts the current <code>Variant</code> to an array
	 * 
	 * @param targetType
	 * 		The object class target
	 * @param pooled
	 * 		Also, pools the variant objects of this array, as a default "true" is used
	 * @return
	 * 		The array converted
	 */
	public Object toArray(Class<?> targetType, boolean pooled) throws Exception
	{
		// An array type such as String[] and a plain type such as String give the same component
		// type.
		Class<?> arrObject = targetType;

		// Check for array definition for the current target type
		if (targetType.isArray())
		{
			// Gets the internal component type of this array type
			arrObject = targetType.getComponentType();
		}

		Object variable = getObject();

		// Return a clean object array
		if (variable == null)
		{
			// NULL gives an empty array of the component type, not null.
			return Array.newInstance(arrObject, 0);
		}
		// Nothing concrete to do
		else if (variable.getClass().isArray())
		{
			// Attributes this variable as a variant with an array of other object
			return variable;
		}
		// The variable is a list, convert to array
		else if (variable instanceof List)
		{
			List<?> list = (List<?>)variable;

			// Creates the array of objects
			Object array = Array.newInstance(arrObject, list.size());
			for (int i = 0; i < list.size(); i++)
			{
				// When pooled, each element is whatever VariantPool.get returns, so the component
				// type must accept it or Array.set throws IllegalArgumentException.
				if (pooled)
				{
					// Calling this method using a pooled variable
					Array.set(array, i, VariantPool.get(list.get(i)));
				}
				else if (list.get(i) instanceof Variant)
				{
					// Calling this method not using a pooled variable
					Array.set(array, i, ((Variant)list.get(i)).toObject(arrObject));
				}
				else
				{
					// Put the object, only
					Array.set(array, i, list.get(i));
				}
			}

			return array;
		}
		else
		{
			// Creates the array of objects
			Object array = Array.newInstance(arrObject, 1);
			// A single non-list value is wrapped as a one-element array. The value must fit the
			// component type.
			Array.set(array, 0, variable);

			return array;
		}
	}
	
	/**
	 * Determine if the passed class has a inner class named "Factory"
	 * 
	 * @param className
	 * 		The name of the class object
	 * @return
	 * 		<code>True</code> if the class has a inner class named "Factory", otherwise false
	 */
	public static boolean hasFactory(String className)
	{
		// Any failure, including a Factory without a static parse(XMLStreamReader), counts as
		// having no factory.
		try
		{
			// Check for parse method
			getFactoryParser(className);
			
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Gets the "Factory" (inner class) from the passed class
	 * 
	 * @param className
	 * 		The name of the class object
	 * @return
	 * 		The <code>Factory</code> inner class
	 * @throws ClassNotFoundException
	 * 		The class not found
	 */
	public static Class<?> getFactory(String className) throws ClassNotFoundException
	{
		// Getting the factory class internal
		return WebrunClassLoader.forName(className + "$Factory");
	}
	
	/**
	 * Gets the <code>parse</code> method from the <code>Factory</code> class
	 * 
	 * @param className
	 * 		The name of the class object
	 * @return
	 * 		The object of the <code>parse</code> method
	 * @throws NoSuchMethodException
	 * 		The method was not found
	 * @throws ClassNotFoundException 
	 * 		The class not found
	 */
	public static Method getFactoryParser(String className) throws NoSuchMethodException, ClassNotFoundException
	{
		// "$Factory" is the binary name of a nested class called Factory. parse is later invoked
		// with a null target, so it must be static.
		return getFactory(className).getMethod("parse", XMLStreamReader.class);
	}
	
	/**
	 * Converts the value of this <code>Variant</code> object to an
	 * <code>Object</code> object associated to a specific target class.
	 * 
	 * @param targetType
	 * 		The target class
	 * @return
	 * 		The <code>Object</code> object associated to a specific target class.
	 */
	public Object toObject(Class<?> targetType) throws Exception
	{
		// The <code>String</code> target type
		if (targetType.isAssignableFrom(String.class))
		{
			// Any target that String is assignable to matches here, so Object, CharSequence,
			// Comparable and Serializable targets all receive the string form. Narrower targets
			// must come after this check.
			return this.getString();
		}
		// The <code>BigInteger</code> target type
		else if (!Number.class.equals(targetType) && targetType.isAssignableFrom(BigInteger.class))
		{
			// Goes through the display text, so only text BigInteger accepts works. LONG 42 gives
			// 42. A DOUBLE such as 1.5, or a locale form such as "1,5", throws
			// NumberFormatException.
			return new BigInteger(this.toString());
		}
		// The <code>BigDecimal</code> target type
		else if (!Number.class.equals(targetType) && targetType.isAssignableFrom(BigDecimal.class))
		{
			// The double constructor keeps the exact binary value. 0.1 becomes
			// 0.1000000000000000055511151231257827021181583404541015625.
			return new BigDecimal(this.getDouble());
		}
		// The <code>byte</code> target type
		else if (targetType.isAssignableFrom(byte.class))
		{
			// byteValue keeps the low 8 bits, so 300 becomes 44.
			return new Byte(this.getLong().byteValue());
		}
		// The <code>boolean</code> target type
		else if (targetType.isAssignableFrom(boolean.class))
		{
			return this.getBoolean();
		}
		// The <code>double</code> target type
		else if (targetType.isAssignableFrom(double.class))
		{
			return this.getDouble();
		}
		// The <code>float</code> target type
		else if (targetType.isAssignableFrom(float.class))
		{
			return new Float(this.getDouble().floatValue());
		}
		// The <code>int</code> target type
		else if (targetType.isAssignableFrom(int.class))
		{
			// intValue keeps the low 32 bits, so 4294967297 becomes 1.
			return new Integer(this.getLong().intValue());
		}
		// The <code>long</code> target type
		else if (targetType.isAssignableFrom(long.class))
		{
			return this.getLong();
		}
		// The <code>short</code> target type
		else if (targetType.isAssignableFrom(short.class))
		{
			return new Short(this.getLong().shortValue());
		}
		// The <code>Number</code> target type
		else if (targetType.isAssignableFrom(Number.class))
		{
			// Separate the double and long values
			if (this.type == WFRRuleType.LONG)
			{
				// LONG stays Long. Every other type, including Integers held as OBJECT, comes back
				// as Double.
				return this.getLong();
			}
			else
			{
				return this.getDouble();
			}
		}
		// The <code>Date</code> target type
		else if (targetType.isAssignableFrom(Date.class))
		{
			return this.getDate();
		}
		// The <code>Boolean</code> target type
		else if (targetType.isAssignableFrom(Boolean.class))
		{
			return this.getBoolean();
		}
		// The <code>Calendar</code> target type
		else if (targetType.isAssignableFrom(Calendar.class))
		{
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(this.getDate());

			// Return immediately
			return calendar;
		}
		// The target type is an object array
		else if (targetType.isArray())
		{
			return this.toArray(targetType, false);
		}
		// Some <code>Map</code> instance was received as object inside the
		// <code>Variant</code> object
		else if (!Map.class.isAssignableFrom(targetType) && this.vobject instanceof Map)
		{
			// Try to convert to a configuration class bean
			try
			{
				// Get the map object
				Map<?, ?> mapObject = (Map<?, ?>)this.vobject;
				// Setters are keyed by the name after "set", ignoring case, so map key "name"
				// finds setName. With overloaded setters, the last one returned by getMethods
				// wins.
				Map<String, Method> methods = new TreeMap<String, Method>(String.CASE_INSENSITIVE_ORDER);

				// Get the public methods of the target class
				for (Method method : targetType.getMethods())
				{
					if (method.getName().startsWith("set") &&
							method.getParameterTypes().length == 1)
					{
						methods.put(method.getName().substring(3), method);
					}
				}

				// Creating a new instance of the target object
				Object targetObject = targetType.getConstructor().newInstance();

				String key;
				Variant value;

				// Map keys must be Strings. Any other key throws, which is logged, and the method
				// falls back to the map itself. The target needs a public no-argument constructor.
				for (Object colKey : mapObject.keySet())
				{
					// The key of this map
					key = (String)colKey;

					if (methods.containsKey(key))
					{
						value = new Variant(mapObject.get(colKey));

						// Call the setter method
						methods.get(key).invoke(
							targetObject,
							value.toObject(methods.get(key).getParameterTypes()[0]));
					}
				}

				// Returns the configuration class bean
				return targetObject;
			}
			catch (Exception e)
			{
				// Logs the exception error message
				logger.error(e);
			}
		}
		else if (this.type == WFRRuleType.STRING && hasFactory(targetType.getName()))
		{
			// getBytes uses the platform default charset, so the text must be readable by the
			// parser in that encoding.
			XMLStreamReader parser = StAXUtils.createXMLStreamReader(new ByteArrayInputStream(this.getString().getBytes()));

			// Invokes the parse method from the Factory inner class
			return getFactoryParser(targetType.getName()).invoke(null, parser);
		}
		else
		{
			// The <code>java.lang.Byte</code> target type
			if (targetType.isAssignableFrom(Byte.class))
			{
				// Retrieves the byte from the long value
				return this.getLong().byteValue();
			}
			// The <code>java.lang.Double</code> target type
			else if (targetType.isAssignableFrom(Double.class))
			{
				// Retrieves the double value
				return this.getDouble();
			}
			// The <code>java.lang.Float</code> target type
			else if (targetType.isAssignableFrom(Float.class))
			{
				// Retrieves the float from the double value
				return this.getDouble().floatValue();
			}
			// The <code>java.lang.Integer</code> target type
			else if (targetType.isAssignableFrom(Integer.class))
			{
				// Retrieves the integer from the long value
				return this.getLong().intValue();
			}
			// The <code>java.lang.Long</code> target type
			else if (targetType.isAssignableFrom(Long.class))
			{
				// Retrieves the long value
				return this.getLong();
			}
			// The <code>java.lang.Short</code> target type
			else if (targetType.isAssignableFrom(Short.class))
			{
				// Retrieves the short from the long value
				return this.getLong().shortValue();
			}
		}

		// A target no branch handled, or a failed bean conversion, returns the plain value
		// unconverted.
		return this.toObject();
	}

	/**
	 * Converts the value of this <code>Variant</code> object to an
	 * <code>Object</code> object
	 * 
	 * @return The <code>Object</code> object
	 * 
	 * @throws ClassCastException
	 *             Unexpected object class
	 * @throws WFRRuleException
	 *             The definition of <code>WFRRuleException</code>
	 */
	public Object toObject() throws ClassCastException, WFRRuleException
	{
		// NULL matches no case and gives null.
		Object result = null;

		// Checks the variable type
		switch (this.type)
		{
			case DOUBLE:

				// Retrieves the double value
				result = this.getDouble();
				break;

			case LONG:

				// Retrieves the long value
				result = this.getLong();
				break;

			case STRING:

				// Retrieves the String value
				result = this.getString();
				break;

			case DATE:

				// Retrieves the date value
				result = this.getDate();
				break;

			case RESULTSET:

				// Retrieves the result set value
				result = this.getResultSet();
				break;

			case BOOLEAN:

				// Retrieves the boolean value
				result = this.getBoolean();
				break;

			case OBJECT:

				// Retrieves the object value
				result = this.vobject;
				break;
		}

		return result;
	}

	/**
	 * Override method to show the current <code>Variant</code> as a String
	 * value
	 */
	@Override
	public String toString()
	{
		return this.getString();
	}

	/**
	 * Converts this <code>Variant</code> object to its JavaScript
	 * representation
	 * 
	 * @return The JavaScript representation of this <code>Variant</code>
	 */
	public String toJS()
	{
        // Creating the string builder
		StringBuilder value = new StringBuilder();

        // Checks the variable type
		switch (this.type)
		{
			case DOUBLE:

				// Double.toString output is not localized. 1.0E10 and NaN appear exactly like that
				// in the script.
				value.append(this.vdouble);
				break;

			case LONG:

				value.append(this.vlong);
				break;

			case STRING:

			    // Single-quoted JS literal. Functions.stringToJs prepares the text for that
			    // context.
			    value.append("'").append(Functions.stringToJs(this.vstr.toString())).append("'");
				break;

			case DATE:

				if (this.vdate != null)
				{
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(this.vdate);

					value.append("new Date(");
					value.append(calendar.get(Calendar.YEAR)).append(", ");
					// Calendar months start at 0, as the JavaScript Date constructor expects.
					// Milliseconds are dropped.
					value.append(calendar.get(Calendar.MONTH)).append(", ");
					value.append(calendar.get(Calendar.DAY_OF_MONTH)).append(", ");
					value.append(calendar.get(Calendar.HOUR_OF_DAY)).append(", ");
					value.append(calendar.get(Calendar.MINUTE)).append(", ");
					value.append(calendar.get(Calendar.SECOND)).append(")");
				}
				else
				{
					value.append("null");
				}

				break;

			case RESULTSET:

				// Create the map for this table
				Map<String, Variant> map = new HashMap<String, Variant>();

				try
				{
					// Only the current row is read and the cursor is not moved. HashMap gives the
					// columns no fixed order.
					for (int i = 1; i <= this.vrset.getMetaData().getColumnCount(); i++)
					{
						map.put(this.vrset.getMetaData().getColumnName(i), new Variant(this.vrset.getObject(i)));
					}
				}
				catch (SQLException e)
				{
					logger.error(e);
				}

				value.append(mapToJs(map));

				break;

			case BOOLEAN:

				value.append(this.vbool);
				break;

			case OBJECT:

				// Check for a time instance
				if (this.vobject instanceof Time)
				{
					Time objTime = (Time)this.vobject;

					if (objTime != null)
					{
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(objTime.getTime());
						
						// Builds a Time from hour, minute, second and millisecond in the default
						// time zone.
						value.append("new Time(");
						value.append(calendar.get(Calendar.HOUR_OF_DAY)).append(", ");
						value.append(calendar.get(Calendar.MINUTE)).append(", ");
						value.append(calendar.get(Calendar.SECOND)).append(", ");
						value.append(calendar.get(Calendar.MILLISECOND)).append(")");
					}
					else
					{
						value.append("null");
					}
				}
				else if (this.vobject instanceof List)
				{
					// Append the content converted to JS
					value.append(iterableToJs((Iterable<?>)List.class.cast(vobject)));
				}
				else if (this.vobject instanceof Object[])
				{
					// Append the content converted to JS
					value.append(iterableToJs(Object[].class.cast(vobject)));
				}
				// Json objects has their own way of converting to JavaScript objects
				else if (this.vobject instanceof javax.json.JsonObject || this.vobject instanceof javax.json.JsonArray)
				{
					value.append(vobject);
				}
				else if (this.vobject instanceof Map)
				{
					// Append the content converted to JS
					value.append(mapToJs((Map<?, ?>)Map.class.cast(vobject)));
					
					// Do not continue
					break;
				}
				else
				{
					value.append("'");
					
					if (this.vobject != null)
					{
						value.append(Functions.stringToJs(this.vobject.toString()));
					}
					
					value.append("'");
				}

				break;

			default:

				// NULL becomes an empty JS string, not null.
				value.append("'").append("'");
				break;
		}

        // Returns the JavaScript representation
		return value.toString();
	}
	
	/**
	 * Converts the map object to JavaScript
	 * 
	 * @param map
	 * 		The map object
	 * @return
	 * 		The JavaScript string object
	 */
	public String mapToJs(Map<?, ?> map)
	{
		StringBuilder string = new StringBuilder();

		// Check for null or empty objects
		if (map == null || map.size() == 0)
		{
			// An empty map and a null map both give the bare constructor, the same text the loop
			// would produce with no entries.
			string.append("new Map()");
			return string.toString();
		}

		// Append the map instance
		string.append("new Map()");
		
		// The value holder
		Object value;
		for (Object key : map.keySet())
		{
			// Append the add method for this map instance
			string.append(".add(");
			
			if (key instanceof Variant)
			{
				string.append(((Variant)key).toJS());
			}
			else
			{
				string.append(new Variant(key).toJS());
			}
			
			string.append(",");
			
			value = map.get(key);
			
			if (value instanceof Variant)
			{
				string.append(((Variant)value).toJS());
			}
			else
			{
				string.append(new Variant(value).toJS());
			}
			
			string.append(")");
		}
		
		return string.toString();
	}
	
	/**
	 * Converts the array object to JavaScript
	 * 
	 * @param objects
	 * 		The array object
	 * @return
	 * 		The JavaScript string object
	 */
	public String iterableToJs(Object[] objects)
	{
		// Check for null object
		if (objects == null)
		{
			return "[]";
		}
		
		// Calls the real object (iterable) method
		return this.iterableToJs(Arrays.asList(objects));
	}
	
	/**
	 * Converts the iterable object to JavaScript
	 * 
	 * @param iterable
	 * 		The iterable object
	 * @return
	 * 		The JavaScript string object
	 */
	public String iterableToJs(Iterable<?> iterable)
	{
		boolean firstElement = true;
		StringBuilder string = new StringBuilder();

		// Append the array marks
		string.append("[");
		
		// Check for null objects
		if (iterable != null)
		{
			for (Object element : iterable)
			{
				// Append the comma sign if we have more than one element
				if (firstElement == false)
				{
					string.append(", ");
				}
				else
				{
					firstElement = false;
				}
	
				if (element instanceof Variant)
				{
					string.append(((Variant)element).toJS());
				}
				else
				{
					string.append(new Variant(element).toJS());
				}
			}
		}
		
		// Append the closing array marks
		string.append("]");

		return string.toString();
	}
	
	/**
	 * Gets the JNA class type from a native type
	 * 
	 * @param nativeType
	 * 		The native type
	 * @return
	 * 		The JNA type
	 * @throws WFRException
	 * 		The native type is not supported
	 */
	public static Class<?> getJNAType(String nativeType) throws WFRException
	{
		// Must stay in step with getJNAValue. Each native name maps to the class of the value
		// produced there. Names are matched case-sensitively.
		if (nativeType.equals(NATIVE_TYPE_CHARARRAY) || nativeType.equals(NATIVE_TYPE_LPCSTR))
		{
			return String.class;
		}
		else if (nativeType.equals(NATIVE_TYPE_INT) || nativeType.equals(NATIVE_TYPE_DWORD))
		{
			return Integer.class;
		}
		else if (nativeType.equals(NATIVE_TYPE_BOOL))
		{
			return Boolean.class;
		}
		else if (nativeType.equals(NATIVE_TYPE_CHAR) || nativeType.equals(NATIVE_TYPE_BYTE) || nativeType.equals(NATIVE_TYPE_TCHAR))
		{
			return Byte.class;
		}
		else if (nativeType.equals(NATIVE_TYPE_SHORT) || nativeType.equals(NATIVE_TYPE_WORD))
		{
			return Short.class;
		}
		else if (nativeType.equals(NATIVE_TYPE_WCHAR))
		{
			return Character.class;
		}
		else if (nativeType.equals(NATIVE_TYPE_LONG))
		{
			// "long" maps to NativeLong, sized like the platform C long. "long64" is always a Java
			// long.
			return NativeLong.class;
		}
		else if (nativeType.equals(NATIVE_TYPE_LONG64))
		{
			return Long.class;
		}
		else if (nativeType.equals(NATIVE_TYPE_FLOAT))
		{
			return Float.class;
		}
		else if (nativeType.equals(NATIVE_TYPE_DOUBLE))
		{
			return Double.class;
		}
		else if (nativeType.equals(NATIVE_TYPE_POINTER) || nativeType.equals(NATIVE_TYPE_LPVOID) || nativeType.equals(NATIVE_TYPE_HANDLE))
		{
			return Pointer.class;
		}
		else
		{
			throw new WFRException(ExceptionMessage.ERROR_UNSUPPORTED_NATIVE_TYPE, nativeType);
		}
	}

	/**
	 * Gets the specific JNA object concerning the varaible data type
	 * 
	 * @param nativeType
	 * 		The native type
	 * @return
	 * 		The JNA object
	 * @throws Exception
	 * 		The exception
	 */
	public Object getJNAValue(String nativeType) throws Exception
	{
		if (nativeType.equals(NATIVE_TYPE_CHARARRAY) || nativeType.equals(NATIVE_TYPE_LPCSTR))
		{
			return this.getString();
		}
		else if (nativeType.equals(NATIVE_TYPE_INT) || nativeType.equals(NATIVE_TYPE_DWORD))
		{
			// The cast to int saturates, so 3.0E9 becomes 2147483647, and 2.9 truncates to 2.
			return this.getDouble().intValue();
		}
		else if (nativeType.equals(NATIVE_TYPE_BOOL))
		{
			return this.getBoolean();
		}
		else if (nativeType.equals(NATIVE_TYPE_CHAR) || nativeType.equals(NATIVE_TYPE_BYTE) || nativeType.equals(NATIVE_TYPE_TCHAR))
		{
			// The value goes through int before byte, so 300.0 becomes 44.
			return this.getDouble().byteValue();
		}
		else if (nativeType.equals(NATIVE_TYPE_SHORT) || nativeType.equals(NATIVE_TYPE_WORD))
		{
			return this.getDouble().shortValue();
		}
		else if (nativeType.equals(NATIVE_TYPE_WCHAR))
		{
			// Only the first character is passed. Empty text throws
			// StringIndexOutOfBoundsException.
			return this.getString().charAt(0);
		}
		else if (nativeType.equals(NATIVE_TYPE_LONG))
		{
			return new NativeLong(this.getLong());
		}
		else if (nativeType.equals(NATIVE_TYPE_LONG64))
		{
			return this.getLong();
		}
		else if (nativeType.equals(NATIVE_TYPE_FLOAT))
		{
			return this.getDouble().floatValue();
		}
		else if (nativeType.equals(NATIVE_TYPE_DOUBLE))
		{
			return this.getDouble();
		}
		else if (nativeType.equals(NATIVE_TYPE_POINTER) || nativeType.equals(NATIVE_TYPE_LPVOID) || nativeType.equals(NATIVE_TYPE_HANDLE))
		{
			// The long is used as the raw address.
			return Pointer.createConstant(this.getLong());
		}
		else
		{
			throw new WFRException(ExceptionMessage.ERROR_UNSUPPORTED_NATIVE_TYPE, nativeType);
		}
	}
	
	/**
	 * Gets the static definition of this variable
	 * 
	 * @return
	 * 	   <code>true</code> if is static, otherwise, <code>false</code>
	 */
	public boolean isStatic()
	{
		// Only append, replaceFirst and replaceAll check this flag. The public setters and setType
		// change a static Variant without complaint.
		return staticVariant;
	}

	/**
	 * Sets the static definition of this variable
	 * 
	 * @param isStatic
	 * 	   <code>true</code> if is static, otherwise, <code>false</code>
	 */
	public void setStatic(boolean isStatic)
	{
		staticVariant = isStatic;
	}

	/**
	 * This runs after every VARIANT_* constant above has been built, because static initializers
	 * run in textual order.
	 */
	static
	{
		// Defines the static value for numerical values
		VARIANT_LONG_ZERO.setStatic(true);
		VARIANT_DOUBLE_ZERO.setStatic(true);

		// Defines the static initial date value for the variable
		VARIANT_DATE_1980.setStatic(true);

		// Defines the static initial boolean values for the variable
		VARIANT_TRUE.setStatic(true);
		VARIANT_FALSE.setStatic(true);

		// Defines the static empty values for the variable
		VARIANT_NULL.setStatic(true);
		VARIANT_STRING_EMPTY.setStatic(true);
	}

	/**
	 * Determines the maximum level of conversion to object XML.<br />
	 * Some objects inside this <code>Variant</code> can have a many variables inside it,
	 * like collections of objects
	 */
	private static final int MAX_OBJECT_XML_LEVEL = 2;

	/** This constant contains the xml flow header for XML return */
	private static final String DEBUG_XML_HEADER = "<?xml version=\"1.0\" encoding=\"" + Settings.CHARSET + "\"?>";
	
	/** Defines the <code>MessageFormat</code> for the entity tag */
	private static final String DEBUG_XML_ENTITY = "<ENTITY NAME=\"{0}\" FRIENDLY_NAME=\"{1}\">";

	/** Defines the <code>MessageFormat</code> for the attribute tag */
	private static final String DEBUG_XML_ATTRIBUTE = "<ATTRIBUTE NAME=\"{0}\" FRIENDLY_NAME=\"{1}\" TYPE=\"{2}\"{3}{4}{5}/>";

	/** Defines the <code>MessageFormat</code> for the field tag */
	private static final String DEBUG_XML_FIELD = "<FIELD NAME=\"{0}\" ISNULL=\"{1}\">{2}</FIELD>";

	/** Defines the <code>MessageFormat</code> for the variable tag */
	private static final String DEBUG_XML_VARIABLE = DEBUG_XML_HEADER + "<variable isNull=\"{0}\" codification=\"{1}\" type=\"{2}\" subType=\"{3}\" hashCode=\"{4}\" xml:space=\"preserve\">{5}</variable>";

	/** The max number of chars of a variable value that will appear in the debugger */
	private static final int VALUE_MAX_CHARS = 100;
}
