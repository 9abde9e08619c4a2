/*
 * Describes one column's data type and converts its values between stored objects, masked display
 * text, SQL literal text and updatable ResultSet columns. setSQLType, directly or through its
 * ResultSet and setFormatMask forms, is the setup step. It stores the SQL type and sizes, then
 * derives the presentation mask, the client web mask, the mask kind and the Borland variant code,
 * which the later calls read. getMasked formats values for display. getObject,
 * getUpdateObjectValue and getUpdateValue parse or quote edited text. updateResultSet and
 * updateObjectResultSet write values into a row. Most checks read the SQL type together with the
 * type name, the scale and the precision, so those must be set first.
 */
package wfr.com;

import com.borland.dx.dataset.Variant;
import com.borland.dx.text.VariantFormatStr;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleTypes;
import oracle.sql.TIMESTAMP;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.Criteria;
import wfr.sys.Data;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Logger;

/**
 * Cloneable through cloneObj, which uses Object.clone, so a copy is shallow and shares the same
 * WFRSystem reference.
 */
public class WFRDataType implements Cloneable, Serializable {

	private static final long serialVersionUID = 8082268599768005793L;
	private static Logger logger = Logger.getLogger(WFRDataType.class);
    // Type contem a descricao "humana" do tipo
    private int code;
    /**
     * type must stay non-null, because isTime and isSQLDate call startsWith on it.
     */
    private String type = "", presentationMask = "", webMask = "", regularExpression = "";
	/**
	 * Stays Types.OTHER for objects built from a code and name until setSQLType runs;
	 * adjustOracleTimestamp is the only place that assigns it after construction apart from the
	 * metadata read.
	 */
	private int sqlType = Types.OTHER;
    private int varType = 16; // Type conforme os tipos utilizados pelo Borland
    /**
     * dSize is the scale and iSize the precision taken from column metadata. size is the display
     * size, set to -1 for number masks and replaced by the web mask length for dates and times.
     */
    private int size, dSize, iSize;
    /**
     * Count of literal characters that setSQLType added to size for a ";0" mask; setFormatMask
     * subtracts it so repeated calls do not add it twice.
     */
    private int fixedSize;
    /**
     * When true, timestamps use the millisecond date-time pattern in formatting, parsing and mask
     * selection.
     */
    private boolean fullTimestampFormat;

    /**
     * Placeholder characters for string masks; in maskFixedSize and extractStringMask one of these
     * counts as a literal only when the previous character is a backslash.
     */
    final String STRING_MASK_CHARS = "09#LU|?AaCc&<>!'*{}^;";
    final String NUMBER_MASK_CHARS = "0#.,;%()-'{}";
    private WFRSystem sys;

    public static final int MASK_STRING = 0;
    public static final int MASK_NUMBER = 1;
    public static final int MASK_DATE = 2;
    private int maskType = MASK_STRING;

    /**
     * Matches text with exactly one dot followed only by digits, capturing those digits;
     * "12:30:45.5" captures "5".
     */
    private static final Pattern MILLISECONDS_PATTERN = Pattern.compile("^[^\\.]+\\.(\\d+)$");
	/**
	 * A mask written in braces carries a regular expression; "{[A-Z]+}" yields "[A-Z]+" in
	 * setRegularExpression.
	 */
	public static final Pattern REGULAR_EXPRESSION_PATTERN = Pattern.compile("^\\{(.+)\\}$");

	/**
	 * Keeps the SQL type as Types.OTHER and the web mask empty; setSQLType has to run before the
	 * numeric or date logic applies.
	 */
	public WFRDataType(int code_, String type_, String fallbackMask_, String presentationMask_, WFRSystem sys_) {
		sys = sys_;
		code = code_;
		type = type_;
		presentationMask = presentationMask_;

		// A null fallback becomes "" so the trim and matches calls below cannot fail.
		if (fallbackMask_ == null) {
			fallbackMask_ = "";
		}

		if (presentationMask == null || presentationMask.trim().length() == 0) {
			if (fallbackMask_.trim().length() != 0) {
				// Ignora mascaras no formato de lista numerica separada por ';'.
				if (!fallbackMask_.matches("^(\\d+;){7,8}(\\d+)?$")) {
					presentationMask = fallbackMask_;
				}
			}
		}
    }

    /**
     * Builds a type from an SQL type alone, with only TIME, TIMESTAMP and DATE getting masks; sys
     * must be non-null for the last two because their patterns come from its resources.
     */
    public WFRDataType(int sqlType_, WFRSystem sys_) {
    	sys = sys_;
        // Runs before the switch so Oracle time-zone timestamps fall into the TIMESTAMP case.
        adjustOracleTimestamp(sqlType_);
		code = 99999;
        maskType = MASK_STRING;

        switch(sqlType) {
	        case Types.TIME:
	        	presentationMask = getTimePattern();
	            webMask = "##:##:##";
	            varType = 14;
	            maskType = MASK_DATE;
	            break;
	        case Types.TIMESTAMP:
	        	presentationMask = sys.getResources().getDateTimePattern();
	            webMask = "##/##/#### ##:##:##";
	            varType = 15;
	            maskType = MASK_DATE;
	            break;
	        case Types.DATE:
	        	// dateMask is only ever set to true, here and in setSQLType's date branch; nothing
	        	// resets it.
	        	dateMask = true;
        		presentationMask = sys.getResources().getDatePattern();
        		webMask = "##/##/####";
	            varType = 13;
	            maskType = MASK_DATE;
	            break;
        }
    }

	public void setType(String type_) {
		type = type_;
	}

	public int getCode() {
		return code;
	}

	public String getType() {
        return type;
    }

	public String getFormatMask() {
        return presentationMask;
    }

	public int getSize() {
        return size;
    }

	public int getDecimalSize() {
        return dSize;
    }

	public int getIntegerSize() {
        return iSize;
    }

	/**
	 * Both separators are read from the system's DecimalFormatSymbols on each call, so they follow
	 * the current resource locale.
	 */
	public char getGroupingSeparator() {
		DecimalFormatSymbols symbols = sys.getResources().getDecimalSymbols();
		return symbols.getGroupingSeparator();
	}

	public char getDecimalSeparator() {
		DecimalFormatSymbols symbols = sys.getResources().getDecimalSymbols();
		return symbols.getDecimalSeparator();
	}
	
    public String getDatePattern() {
        return sys.getResources().getDatePattern();
    }

    public String getDateTimePattern() {
        return getDateTimePattern(Calendar.SECOND);
    }

    /**
     * Joins the date pattern and a time pattern with one space; with a date pattern of
     * "dd/MM/yyyy", Calendar.MINUTE gives "dd/MM/yyyy HH:mm".
     */
    public String getDateTimePattern(int style) {
        return getDatePattern() + " " + getTimePattern(style);
    }

    public String getTimePattern() {
        return getTimePattern(Calendar.SECOND);
    }

    /**
     * HOUR and HOUR_OF_DAY both give "HH"; any style not listed falls back to "HH:mm:ss".
     */
    public String getTimePattern(int style) {
        String pattern = "HH:mm:ss";

        switch(style) {
        case Calendar.HOUR:
        case Calendar.HOUR_OF_DAY:
            pattern = "HH";
            break;

        case Calendar.SECOND:
            pattern = "HH:mm:ss";
            break;

        case Calendar.MILLISECOND:
            pattern = "HH:mm:ss.SSS";
            break;

        case Calendar.MINUTE:
            pattern = "HH:mm";
            break;
        }

        return pattern;
    }
    private boolean dateMask;

    public boolean isDateMask() {
    	return dateMask;
    }
    
    public Locale getLocale() {
        return sys.getResources().getLocale();
    }

    /**
     * A count of zero or less returns "", which getObject relies on when a CHAR value is already
     * as long as the precision.
     */
    private static String repeat(String str, int qtd) {
        String response = "";

        for(int i = 1; i <= qtd; i++) {
            response += str;
        }

        return response;
    }

    /**
     * Treats any mask without a backslash as numeric, since string masks escape their literals
     * with backslashes; "\(99\)" is not numeric, while "##/##/####" is.
     */
    private boolean isNumberMask(String mask) {
       int idx = mask.indexOf('\\');
       return (idx == -1);
    }

    /**
     * Counts the characters after the first dot, without the ";0", ";1" and "!" markers.
     * "#,##0.00;0" leaves "00" and gives 2. A comma after the dot, as in "#.##0,00", gives 0.
     */
    private int decimal(String value) {
        int decimal = 0;

        if(value.indexOf(".") != -1) {
            value = value.substring(value.indexOf(".") + 1);

            if(value.indexOf(",")==-1) {
                // remove os marcadores ;0, ;1 e !
                value = value.replaceAll(";0", "").replaceAll(";1", "").replaceAll("!", "");
                decimal = value.length();
            }
        }

        return decimal;
    }

    /**
     * Main setup. It stores the type and sizes, rebuilds the presentation mask, then sets the
     * variant code, web mask and mask kind for the first matching kind: time, timestamp, date,
     * boolean, numeric, then other. The scale and precision are stored first because isInteger and
     * isDouble read them.
     */
    public void setSQLType(int type_, int dSize, int iSize, int size_, WFRSystem sys_) throws Exception {
        adjustOracleTimestamp(type_);
        this.dSize = dSize;
        this.iSize = iSize;
        size = size_;
        fixedSize = 0;
        maskType = MASK_STRING;
        // getPresentationMask keeps a non-blank mask or supplies the default time, timestamp or
        // date pattern for the type just stored.
        presentationMask = getPresentationMask();
        
        setRegularExpression(presentationMask);
        if (isInteger()) {
            varType = 5;

        } else if (isDouble()) {
            varType = 10;
            // A double column without a scale is given 9 decimals, which also sizes the default
            // "#." mask below.
            if (this.dSize <= 0) {
            	this.dSize = 9;
            }
        }

        if (isTime()) {
            varType = 14;
            maskType = MASK_DATE;

            if (presentationMask != null && presentationMask.trim().length() > 0) {
                // remove os marcadores ;0, ;1 e !
                presentationMask = presentationMask.replaceAll(";0", "");
                presentationMask = presentationMask.replaceAll(";1", "");
                presentationMask = presentationMask.replaceAll("!",  "");

                // Measured after marker removal: "HH:mm;0" becomes "HH:mm", 5 characters, so the
                // web mask is "##:##".
                if (presentationMask.length() <= 5) {
                    webMask = "##:##";
                } else {
                    webMask = "##:##:##";
                }
            }
            
        } else if (isTimestamp()) {
        	if (presentationMask == null || presentationMask.trim().length() == 0) {
                webMask = "##/##/#### ##:##:##";
        	} else {
	            // remove os marcadores ;0, ;1 e !
	            presentationMask = presentationMask.replaceAll(";0", "");
	            presentationMask = presentationMask.replaceAll(";1", "");
	            presentationMask = presentationMask.replaceAll("!", "");

	            // The length picks the precision: "dd/MM/yyyy HH:mm:ss" (19) gets seconds,
	            // "dd/MM/yyyy HH:mm" (16) minutes, "dd/MM/yyyy HH" (13) hours, "dd/MM/yyyy" (10)
	            // date only. Nine or fewer characters leave webMask as it was.
	            if(presentationMask.length() > 18) {
	                webMask = "##/##/#### ##:##:##";
	            } else if(presentationMask.length() > 15) {
	                webMask = "##/##/#### ##:##";
	            } else if(presentationMask.length() > 12) {
	                webMask = "##/##/#### ##";
	            } else if(presentationMask.length() > 9) {
	                webMask = "##/##/####";
	            }        		
        	}        	

            // Covers the nine-characters-or-fewer case when no earlier web mask exists.
            if (webMask == null || webMask.trim().length() == 0) {
                webMask = "##/##/#### ##:##:##";
            }

            varType = 15;
            maskType = MASK_DATE;

        } else if (isDate()) {
        	dateMask = true;
            varType = 13;
            maskType = MASK_DATE;
            webMask  = "##/##/####";

        } else if (isBoolean()) {
            varType = 11;

        } else if (isNumeric() && isNumberMask(presentationMask)) {
            char c = '#';

            if(presentationMask.length() > 0) {
                // Decimals written in the mask override the column scale and switch the web mask
                // digits from '#' to '0'.
                int decimal = decimal(presentationMask);

                if (decimal > 0) {
                    this.dSize = decimal;
                    c = '0';
                }
            }

            if (isDouble()) {
                // With "#,##0.00" the mask gives 2 decimals and c '0', and the comma at index 1
                // makes "#,###.00". An empty mask with scale 9 gives "#." plus nine '#'.
                webMask = (presentationMask.indexOf(",") > 0 ? "#,###." : "#.") + repeat(c + "", this.dSize);

            } else if (isSQLInteger(sqlType)) {
                webMask = "#";
            }

            // A "$" mask is kept as the web mask and rewritten as a grouped presentation mask.
            // "$3" gives "###,###,##0.000". If the rest is not numeric according to
            // Functions.isNumeric, 2 decimals are used.
            if(presentationMask.startsWith("$")) {
                webMask = presentationMask;
                int decimal = 2;
                if(Functions.isNumeric(presentationMask.replace("$", ""))) {
                	decimal = Integer.parseInt(presentationMask.replace("$", ""));
                }

                presentationMask = "###,###,##0." + repeat("0", decimal);
            }

            if(presentationMask.length() == 0) {
                if (isSQLDouble(sqlType)) {
                    presentationMask = "#." + repeat("#", this.dSize);
                }

                if (isSQLInteger(sqlType)) {
                    presentationMask = "#";
                }
            }

            maskType = MASK_NUMBER;
            // Number masks have no fixed width, so size is set to -1.
            this.size = -1;

        } else if (webMask.length() == 0) {
        	if (presentationMask != null && presentationMask.equalsIgnoreCase("IP")) {
        		webMask = "IP";
        	} else {
        		webMask = convertToJsMask(presentationMask);
        	}
        }

        // Only non-number, non-date masks are measured, and only when they carry the ";0" marker.
        if (maskType != MASK_NUMBER
        	&& !isDate() && presentationMask != null && presentationMask.length() > 0) {

	        // Se a mascara possui ;0, soma o tamanho dos caracteres fixos
            if( presentationMask.indexOf(";0") != -1) {
            	fixedSize = maskFixedSize(presentationMask);
            	size += fixedSize;
                if (isNumeric()) {
                	// A numeric type with a backslash mask uses the mask's visible length as its
                	// size, so "\(99\)99;0" becomes "(99)99" and gives 6.
                	size = presentationMask.replaceAll("\\\\", "").replaceAll(";0", "").replaceAll(";1", "").trim().length();
                	fixedSize = 0;
                }
            }
        }

        // Sets the width to what the client mask holds, such as 10 for "##/##/####".
        if (isTime() || isDate()) {
            this.size = webMask.length();
        }
    }

    /**
     * Sets sqlType directly. Oracle TIMESTAMPTZ and TIMESTAMPLTZ become Types.TIMESTAMP and every
     * other code is kept unchanged.
     */
    public void adjustOracleTimestamp(int type_) {
        switch(type_) {
        case OracleTypes.TIMESTAMPTZ: // tipos de timestamp do Oracle
        case OracleTypes.TIMESTAMPLTZ:
        	sqlType = Types.TIMESTAMP;
        	break;

        default:
        	sqlType = type_;
        	break;
        }
    }

	public void setFormatMask(String formatMask) throws Exception {
		presentationMask = formatMask;
		// Clearing webMask lets setSQLType rebuild it, because the string branch only fills an
		// empty web mask. The current SQL type and sizes are passed back in, the size without the
		// fixed literal count added by the last call.
		webMask = "";
		setSQLType(sqlType, dSize, iSize, size - fixedSize, sys);
	}

	/**
	 * Reads the type, scale, precision and display size of column col from the ResultSet metadata.
	 * A failing precision read is logged and leaves iSize at its previous value.
	 */
	public void setSQLType(int col, ResultSet result, WFRSystem sys_) throws Exception {
        sqlType = result.getMetaData().getColumnType(col);
        dSize = result.getMetaData().getScale(col);

		try {
			iSize = result.getMetaData().getPrecision(col);
		} catch (Exception e) {
			logger.error(e);
		}

        size = result.getMetaData().getColumnDisplaySize(col);
        setSQLType(sqlType, dSize, iSize, size, sys_);
    }

    /**
     * Counts the literal characters a mask adds to a value. "\(99\) 9999\-9999;0" loses ";0", then
     * '(', ')', the space and '-' count once each and the '9's do not, giving 4. An escaped
     * placeholder such as "\9" counts as 1.
     */
    private int maskFixedSize(String mask_) {
        int size_ = 0;
        String mask = mask_.replaceAll(";0", "").replaceAll(";1", ""); // Remove ";0" e ";1"

        for (int i = 0; i < mask.length(); i++) {
            char caracter = mask.charAt(i);
            if (STRING_MASK_CHARS.indexOf(caracter) != -1) {
                if ((i > 0) && (mask.charAt(i - 1) == '\\')) {
                    size_ += 1;
                }

            } else {
                if (caracter != '\\') {
                    size_ += 1;
                }
            }
        }

        return size_;
    }

    /**
     * Type names starting with "HORA" are excluded so they are handled as times by isTime.
     */
    private boolean isSQLDate(int type_) {
        return Functions.isSQLDate(type_) && !type.startsWith("HORA");
    }

	public boolean isTimestamp() {
		return isSQLTimestamp(sqlType);
	}
    
    private boolean isSQLTimestamp(int type_) {
        return Functions.isSQLTimestamp(type_); 
    }

    private boolean isSQLBoolean(int type_) {
         return Functions.isSQLBoolean(type_);
    }

    public boolean isBoolean() {
        return isSQLBoolean(sqlType);
    }

	/**
	 * Passes the current scale and precision, so the result changes when setSQLType updates them.
	 */
	private boolean isSQLInteger(int type_) {
		return Functions.isSQLInteger(type_, dSize, iSize);
    }
	
	public boolean isSQLDouble(int type_) {
		return Functions.isSQLDouble(type_, dSize, iSize);
    }

    /**
     * Checks the variant codes stored in varType, not SQL type codes; extractNumberMask calls it
     * with varType.
     */
    private boolean isInteger(int type_) {
		boolean ok = true;
		switch (type_) {
			case 10:
			case 2:
			case 4:
			case 5:
			case 3:
				ok = true;
				break;

			default:
				ok = false;
				break;
		}		
		
        return ok;
    }

	/**
	 * Codes 6 and 7 are always doubles; codes in isInteger's list count as doubles only while
	 * dSize > 0, so code 10 with scale 2 is a double.
	 */
	private boolean isDouble(int type_) {
		boolean ok = false;

		switch (type_) {
			case 7:
			case 6:
				ok = true;
				break;

			default:
				if (isInteger(type_)) {
					ok = dSize > 0;
				}
		}
				
		return ok;
	}

	public boolean isChar() {
        return Functions.isSQLChar(sqlType);
    }

    /**
     * Keeps only digits, '.', 'E' and '-': "1,234.50" becomes "1234.50" and text with none of them
     * becomes 0. A leftover such as "1.2.3" makes the BigDecimal constructor throw
     * NumberFormatException.
     */
    private BigDecimal toNumber(String value_) {
    	String numberStr = "";
    	
    	// Remove caracteres que nao sejam numericos ou o separador de decimais
    	for(int i = 0; i < value_.length(); i++) {
    		char c = value_.charAt(i);
    		if (Character.isDigit(c) || c == '.' || c == 'E'|| c=='-') {
    			numberStr = numberStr + c;
    		}
    	}
    	
    	//Se o valor estive vazio eh por que era zero
    	if (numberStr.trim().length() == 0) {
    		numberStr = "0";
    	}
    	
        return new BigDecimal(numberStr);
    }

    private char[] toCharArray(String str) {
        char[] variable = new char[str.length()];

        for(int i = 0; i < str.length(); i++) {
            variable[i] = str.charAt(i);
        }

        return variable;
    }

    /**
     * Turns masked number text into plain number text. The locale decimal separator becomes '.',
     * every other non-digit except 'E' and '-' is dropped, and characters after a backslash are
     * skipped. With ',' as separator "1.234,5" becomes "1234.5".
     */
    private String extractNumberMask(String value_) {
        String number = "";
        boolean percent = (value_.indexOf("%") != -1);
        char[] valueChars = toCharArray(value_);

        for(int i = 0; i < valueChars.length; i++) {
            char chr = valueChars[i];
            char prevChr = ' ';

            if(i > 0) {
                prevChr = valueChars[i - 1];
            }

            boolean decimalChar = (chr == getDecimalSeparator());

            if ((Character.isDigit(chr) || decimalChar || chr == 'E'|| chr=='-') && (prevChr != '\\')) {
                if (decimalChar) {
                    number += '.';
                } else {
                    number += chr;
                }
            }
        }

        // A '%' scales by 100 according to the variant code. For a double "50%" becomes "0.5". For
        // an integer "150%" becomes 1.5, rounded to "2". Other codes keep the digits unscaled.
        if (percent) {
            if (isDouble(varType)) {
                number = String.valueOf(Double.parseDouble(number) / 100);
            } else if (isInteger(varType)) {            	 
            	number = String.valueOf(Math.round(Math.round(Long.parseLong(number) / 100.0)));
            }
        }
        return  number;
    }

	/**
	 * Parses masked text with a Borland VariantFormatStr, using the type's variant code for masks
	 * without backslashes and code 16 for the rest. Null or empty text returns null.
	 */
	public Object extractMask(String webMask_, String maskedValue_) throws Exception {
        Object value = null;

		if(maskedValue_ != null && maskedValue_.length() > 0 && webMask_.length() > 0){
        	value = new VariantFormatStr(webMask_, isNumberMask(webMask_) ? varType : 16, getLocale()).parse(maskedValue_);
        }

        // The parser can return a Variant; it is unwrapped so callers get a plain Java object.
        if (value instanceof Variant) {
			value = Variant.class.cast(value).getAsObject();
        }

        return value;
    }

    /**
     * Remove de um valor os caracteres fixos de uma mascara.
     *
     * @param mask Máscara a ser extraída. Ex: "\(99\) 99\9999\-9!999"
     * @param value Valor fonte. Ex: "(00) 00000000"
     * @return valor sem os caracteres fixos da mascara
     */
	public String extractStringMask(String mask_, String value_) {
        String mask = "";

        // Builds the string of literal characters: escaped placeholders and unescaped
        // non-placeholders. "\(99\) 9999" yields "() " for removal.
        for(int i = 0; i < mask_.length(); i++) {
            char maskChar = mask_.charAt(i);

            if(STRING_MASK_CHARS.indexOf(maskChar) != -1) {
                if ((i > 0) && (mask_.charAt(i - 1) == '\\')) {
                    mask += maskChar;
                }
            } else {
                if (maskChar != '\\') {
                    mask += maskChar;
                }
            }
        }
        return  Functions.removeChars(value_, mask);
    }

    private String extractNonDigitMask(String value_){
        // Remove tudo que nao seja digito.
        return value_.replaceAll("[^\\d]", "");
    }

	/**
	 * Formats a value for display. The mask is the one given, else the presentation mask, else a
	 * default by kind. Special masks go first: "U>" and "l>" change case, "SP" builds a phone
	 * layout, "IP" prints as is. Everything else goes through a Borland VariantFormatStr. A null
	 * value gives "".
	 */
	public String getMasked(Object value_, String mask_) {
        boolean constDateMask = false;
        String maskedValue = null;
        String mask = mask_;
        int varType_ = varType;

        if (value_ != null) {
    		if (mask == null || mask.length() == 0) {
    			String presentationMask = getPresentationMask();
    			
    			if (presentationMask.length() > 0) {
    				mask = presentationMask;
    	        } else {
	                // Marks that the mask was chosen here, so the date branch below keeps it
	                // instead of re-deriving one from its length.
	                constDateMask = true;
	                
	                if (isDouble()){
						mask = "#.##";
	                } else if (isInteger()) {
						mask = "#";
	                } else if (isTime()) {
	                	mask = getTimePattern();
	                } else if (isTimestamp()) {
	                	if (isFullTimestampFormat()) {
	                		mask = getDateTimePattern(Calendar.MILLISECOND);
	                	} else {
	                		mask = getDateTimePattern();
	                	}
	                } else if (isDate()) {
	                	mask = getDatePattern();
	                } else {
	                	mask = "";
	                }
    	        }    	                
            }

        	if (isNumeric()) {
        		// A percent sign is removed from numeric masks before formatting, so "0.00%"
        		// formats like "0.00".
        		mask = mask.replace('%', ' ').trim();
        	}
        	
            if ((mask != null) && (mask.equals("U>"))) {
				maskedValue = value_.toString().toUpperCase();

            } else if ((mask != null) && (mask.equals("l>"))) {
				maskedValue = value_.toString().toLowerCase();

            } else if ((mask != null) && (mask.indexOf("SP") != -1)) {
                // Only the digits are kept. "11987654321" starts with "119", which is in the list,
                // so the split comes after seven digits: "(11) 98765-4321". "1133334444" starts
                // with "113", which is not, and gives "(11) 3333-4444". "11" alone gives "(11) ".
                String phone = value_.toString().replaceAll("[^\\d]", "");
                String csv89ddd = "119, 129, 139, 149, 159, 169, 179, 189, 199, 219, 229, 249, 279, 289,"
                                + "419, 429, 439, 449, 459, 469, 479, 489, 499, 519, 529, 539, 549, 559,"
                                + "719, 739, 749, 759, 779, 919, 929, 939, 949, 959, 969, 979, 989, 999,"
                                + "819, 829, 839, 849, 859, 869, 879, 889, 899, 319, 329, 339, 349, 359, 379, 389,"
                                + "619, 629, 639, 649, 659, 669, 679, 689, 699";

                if(phone.length() > 0) {
                    maskedValue = "(" + phone;

                    if(phone.length() > 1) {
                        maskedValue = "(" + phone.substring(0, 2) + ") " + phone.substring(2, phone.length());

                        if(phone.length() > 6 && csv89ddd.indexOf(phone.substring(0, 3)) ==  -1) {
                            maskedValue = "(" + phone.substring(0, 2) + ") " + phone.substring(2, 6) + "-" + phone.substring(6, phone.length());

                        } else if (phone.length() >= 7) {
                            maskedValue = "(" + phone.substring(0, 2) + ") " + phone.substring(2, 7) + "-" + phone.substring(7, phone.length());
                        }
                    }
                }

			} else if ((mask != null) && !mask.equals("IP")) {
	            // Handles time masks with no H, m or s, such as client masks. String values format
	            // as plain text with code 16. Other values get a pattern by mask length: "99:99"
	            // (5) gives "HH:mm", "99:99:99" (8) gives "HH:mm:ss".
	            if (isTime() && !mask.matches(".*H.*") && !mask.matches(".*m.*") && !mask.matches(".*s.*")){
	            	mask = mask.replaceAll(";0", "").replaceAll(";1", "").replaceAll("!", "");
	            	
	                if (value_ instanceof String) {
	                    varType_ = 16;

	                } else {
	                    if (mask.length() > 7) {
	                    	mask = getTimePattern();
	                    } else if (mask.length() > 4) {
	                    	mask = getTimePattern(Calendar.MINUTE);
	                    } else if (mask.length() > 2) {
	                    	mask = getTimePattern(Calendar.HOUR_OF_DAY);
	                    } else {
	                    	mask = getTimePattern();
	                    }
	                }
	                
	            } else if (isDate() && !constDateMask) {
	            	// Derives a date pattern from the mask length with the same thresholds as the
	            	// timestamp web masks, then converts string values to dates with
	            	// Functions.toDate.
	            	mask = mask.replaceAll(";0", "").replaceAll(";1", "").replaceAll("!", "");
	            	            	
	                if (isTimestamp() && isFullTimestampFormat()) {
	                	mask = getDateTimePattern(Calendar.MILLISECOND);
	                } else if (mask.length() > 18) {
	                    mask = getDateTimePattern();
	                } else if (mask.length() > 15) {
	                    mask = getDateTimePattern(Calendar.MINUTE);
	                } else if (mask.length() > 12) {
	                    mask = getDateTimePattern(Calendar.HOUR);
	                } else {
	                	mask = getDatePattern();
	                }

	                if (value_ instanceof String) {
	                    value_ = Functions.toDate(value_.toString(), sys.getResources());
	                }
	                
	            } else {
	            	// Case placeholders become plain digit/character placeholders for the Borland
	            	// formatter.
	            	mask = mask.replaceAll("U", "#").replaceAll("l", "#");
	            }

            	VariantFormatStr vf = new VariantFormatStr(mask, varType_, getLocale());
                try {
                	// Valores Long sao formatados com DecimalFormat.
	    			if (value_ instanceof Long) {
	    		         DecimalFormat df = new DecimalFormat(mask, new DecimalFormatSymbols(getLocale()));
	    		         maskedValue = df.format(value_);
	    			} else {
		            	maskedValue = vf.format(getVariant(value_));
	    			}
                } catch (SQLException ex) {
                	logger.error(ex);
                    maskedValue = "";
                }

	        } else {
	            maskedValue = value_.toString();
	        }
        }

        if (maskedValue == null) {
        	maskedValue = "";
        }
        
        // Retira a hora zerada do valor caso a mascara seja do tipo data
        // e a propriedade MostrarHoraZerada nao esteja ativa.
        if (isDate() && !Functions.stringToBoolean(sys.getAdvancedProperty("MostrarHoraZerada"))) {
        	// Strips a trailing midnight time such as " 00:00:00", " 00:00:00.0" or " 00:00" from
        	// date text unless the advanced property is true.
        	maskedValue = maskedValue.trim().replaceFirst("\\s00:00:00.0$", "").replaceFirst("\\s00:00:00$", "").replaceFirst("\\s00:00$", "");
        }
        
        return maskedValue;
    }

    /**
     * Wraps a value in a Borland Variant. Timestamp and Time are tested before java.util.Date
     * because they extend it. Unknown types become their toString text.
     */
    private Variant getVariant(Object value) throws SQLException {
    	Variant var = new Variant();

		if (value instanceof java.sql.Timestamp) {
			var.setTimestamp(java.sql.Timestamp.class.cast(value));

		} else if(value instanceof TIMESTAMP) {
			var.setTimestamp(TIMESTAMP.class.cast(value).timestampValue());

		} else if(value instanceof Time) {
			var.setTime(Time.class.cast(value));

		} else if(value instanceof java.util.Date) {
			var.setDate(java.util.Date.class.cast(value).getTime());

		} else if (value instanceof Double) {
			var.setDouble(Double.class.cast(value));

		} else if (value instanceof Float) {
        	// For MySQL, floats go through Float.toString, so 0.1f becomes the double 0.1 instead
        	// of the widened 0.10000000149...; sys.db must be set.
        	if(sys.db.getDriverName().equals("MySQL")) {
        		var.setDouble(Double.valueOf(Float.class.cast(value).toString()));
        	} else {
        		var.setFloat(Float.class.cast(value));
        	}

		} else if (value instanceof Long) {
			var.setLong(Long.class.cast(value));

		} else if (value instanceof Integer) {
			var.setInt(Integer.class.cast(value));

		} else if (value instanceof BigDecimal) {
			var.setBigDecimal(BigDecimal.class.cast(value));

		} else if (value instanceof Boolean) {
			var.setBoolean(Boolean.class.cast(value));

		} else {
			var.setString(value != null ? value.toString() : null);
		}

		return var;
    }

    /**
     * Parses text with the millisecond date-time pattern after padding its fraction to three
     * digits; blank text returns null.
     */
    private Timestamp getFullTimestamp(String value_) {
        Timestamp timestamp = null;
        String str = completeMilliseconds(value_);

        if (str != null && str.length() > 0) {
            timestamp = new Timestamp(Functions.toDate(str, getDateTimePattern(Calendar.MILLISECOND)).getTime());
        }

        return timestamp;
    }

    /**
     * Right-pads a one- or two-digit fraction with zeros: "12:30:45.5" becomes "12:30:45.500".
     * Three or more digits, or text not matching the pattern, are returned unchanged.
     */
    private String completeMilliseconds(String value_) {
        if(value_ == null || value_.length() == 0) {
			return "";
        }

        Matcher m = MILLISECONDS_PATTERN.matcher(value_);

        if (m.find()) {
            int length = 3 - m.group(1).length();

            while(length-- > 0) {
                value_ += "0";
            }
        }

        return value_;
    }

    private Object getObject(String value_, boolean padRight) throws Exception {
        Object response = null;

        if (value_ != null && value_.trim().length() > 0) {
            // Time values stored in CHAR or VARCHAR columns skip date parsing and stay text. Other
            // values pick a mask by their length with the same thresholds as the timestamp web
            // masks; 9 chars or fewer keep the full date-time pattern, except time values, which
            // use a time pattern.
            if(this.isDate() || (this.isTime() && this.sqlType != Types.CHAR && this.sqlType != Types.VARCHAR)) {
                String mask = this.getDateTimePattern();

                if(this.isTimestamp() && this.isFullTimestampFormat()) {
                    mask = this.getDateTimePattern(Calendar.MILLISECOND);
                } else {
                    if (value_.length() > 18) {
                        mask = this.getDateTimePattern();
                    } else if (value_.length() > 15) {
                    	mask = this.getDateTimePattern(Calendar.MINUTE);
                    } else if (value_.length() > 12) {
                    	mask = this.getDateTimePattern(Calendar.HOUR_OF_DAY);
                    } else if (value_.length() > 9) {
                    	mask = this.getDatePattern();
                    } else if (isTime()) {
                    	mask = value_.length() > 5 ? this.getTimePattern() : this.getTimePattern(Calendar.MINUTE);
                    }
                }

                if (isTime()) {
                    // Time is tested first, so a "HORA" type in a TIMESTAMP column yields
                    // java.sql.Time; dates that are not timestamps become java.sql.Date.
                    response = new Time(Functions.toDate(value_, mask).getTime());
                } else if (isTimestamp()) {                    
                    response = new Timestamp(Functions.toDate(value_, mask).getTime());
                } else {
                    response = new java.sql.Date(Functions.toDate(value_, mask).getTime());
                }

            } else if (isDouble()) {
                // Doubles stay as BigDecimal; integers go through longValue, which drops the
                // fraction, so "12.9" gives 12.
                response = toNumber(value_.toString());

            } else if(isInteger()) {
                response = toNumber(value_.toString()).longValue();

            } else if(isBoolean()) {
                response = Functions.stringToBoolean(value_);

            } else if(padRight && this.sqlType == Types.CHAR) {
            	// Right-pads CHAR values to the precision with spaces; a value already that long
            	// or longer is left as is.
            	int n = this.iSize - value_.length();
                response= value_ + repeat(" ", n);

            } else {
                response = value_;
            }
        }

        return response;
    }

    public Object getMaskedObject(String value_) throws Exception {
        return getMaskedObject(value_, false);
    }

    /**
     * Blank or null text returns null without parsing.
     */
    public Object getMaskedObject(String value_, boolean padRight) throws Exception {
        Object response = null;

        if (value_ != null && value_.trim().length() > 0) {
            response = getObject(value_, padRight);
        }

        return response;
    }

	/**
	 * Passes the raw field; getMasked supplies a default mask when it is empty.
	 */
	public String getMaskedValue(Object value) {
		return getMasked(value, presentationMask);
    }

	public String getMaskedValue(Object value, String mask) {
		return getMasked(value, mask);
    }

    public String getUpdateValue(String value_, boolean clob, boolean quote) {
      return getUpdateValue(value_, clob, presentationMask, quote);
    }

    public String getUpdateValue(String value_, boolean clob, String mask) {
      return getUpdateValue(value_, clob, mask, true);
    }
    
    /**
     * Builds SQL literal text. Dates and non-timestamp times are reformatted with getMasked; times
     * in TIMESTAMP columns are anchored to getTimestamp's fixed day and formatted with the
     * date-time pattern; numbers lose their mask; ";0" strings lose their literals. Then blank
     * CLOB text becomes NULL, booleans become "1"/"0", and other non-numeric text is quoted.
     */
    public String getUpdateValue(String value_, boolean clob, String mask, boolean quote) {
        String value = value_;

        if (isDate() || (isTime() && sqlType != Types.TIMESTAMP)) { 
            value = getMasked(value, mask);

        } else if (isTime() && sqlType == Types.TIMESTAMP) {
            if (value_.length() > 0) {
                DateFormat f = new SimpleDateFormat(this.getDateTimePattern());
            	value = f.format(getTimestamp(value_).getTime());
            }

        } else {
            if (maskType == MASK_NUMBER) {
                value = extractNumberMask(value);

            } else {
                if (presentationMask.length() > 0) {
                    if (presentationMask.indexOf(";0") != -1) {
                        value = extractStringMask(presentationMask, value_);
                    }
                }
            }
        }

        if (clob && value.trim().length() == 0) {
            value = "NULL";

        } else if (isBoolean()) {
            value = Functions.stringToBoolean(value) ? "1" : "0";

        } else if (!isNumeric() && quote) {
            // Embedded single quotes are doubled, so it's becomes 'it''s'.
            value = "'" + value.replaceAll("'", "''") + "'";
        }

        return value;
    }

    public Object getUpdateObjectValue(String value_) throws Exception {
        return this.getUpdateObjectValue(value_, false);
    }

    /**
     * Parses edited text into a Data wrapper carrying the SQL type. null or the literal "NULL"
     * gives a wrapped null.
     */
    public Object getUpdateObjectValue(String value_,boolean padRight) throws Exception {
        Object value = null;

        if (value_ != null && !value_.equals("NULL")) {
            if (isDate() || (isTime() && sqlType != Types.TIMESTAMP)) {
                if(isTimestamp() && isFullTimestampFormat()) {
                    value = this.getFullTimestamp(value_);
                } else {
                    value = this.getMaskedObject(value_);
                }

            } else if (isBoolean()) {
                value = Functions.stringToBoolean(value_);
                
            } else if (isTime() && sqlType == Types.TIMESTAMP) {
            	value = getTimestamp(value_);

            } else {
                String str = value_;

                if (maskType == WFRDataType.MASK_NUMBER) {
                    str = extractNumberMask(value_);

                } else {
                	String mask = this.getPresentationMask(value_);
                	// Phone masks keep digits only, so "(11) 3333-4444" becomes "1133334444";
                	// other ";0" masks drop their literal characters.
                	if (mask != null && mask.indexOf("SP;0") != -1) {
                        str = extractNonDigitMask(value_);
					} else if (mask != null && mask.indexOf(";0") != -1) {
                        str = extractStringMask(mask, str);
                    }
                }

                value = getMaskedObject(str, padRight);
            }
        }

        return new Data(value, this.sqlType);
    }

    private Timestamp getTimestamp(String timeText) {
		if (timeText == null || timeText.trim().length() == 0) {
			return null;
		}

        // The calendar is cleared first, so text that is not "HH:mm" or "HH:mm:ss" gives
        // midnight on the fixed day set here.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(1980, Calendar.JANUARY, 1);

        // Needs exactly two digits for the hour and minute: "08:30" sets 08:30:00, while "8:30"
        // does not match and keeps midnight.
        Pattern p = Pattern.compile("^(\\d{2}):(\\d{2})(?::(\\d{2}))?$");
        Matcher m = p.matcher(timeText);
        
        if (m.find()) {
        	c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(1)));
        	c.set(Calendar.MINUTE,      Integer.parseInt(m.group(2)));
        	String seconds =            m.group(3);
        	if (seconds != null) {
        		c.set(Calendar.SECOND,  Integer.parseInt(seconds));
        	} else {
	        	c.set(Calendar.SECOND, 0);
        	}
        }

        return new Timestamp(c.getTimeInMillis());
	}

    /**
     * Writes an object into column col of an updatable ResultSet. A column whose current value is
     * Criteria.AutoincValue is left untouched. null, "" and "NULL" are written as SQL NULL.
     */
    public void updateObjectResultSet(String col, Object value_, ResultSet result) throws Exception {
        Object value = Data.getObject(value_);

        if(result.getObject(col) instanceof Criteria.AutoincValue) {
            // Não eh necessário update para campos com autoincrement.
            return;
        }

        if(value == null) {
            result.updateNull(col);

        } else if(value instanceof String) {
            // Valores texto
            if(((String) value).length() > 0 && !((String) value).equals("NULL")) {
                result.updateString(col, (String) value);
            } else {
                result.updateNull(col);
            }

        } else if(value instanceof Timestamp) {
            result.updateTimestamp(col, (Timestamp) value);

        } else if(value instanceof Time) {
            result.updateTime(col, (Time) value);

        } else if(value instanceof java.util.Date) {
            // Timestamp and Time values are handled above; other dates are written with
            // updateDate.
            result.updateDate(col, new java.sql.Date(java.util.Date.class.cast(value).getTime()));

        } else {
            result.updateObject(col, value);
        }
    }

    /**
     * Writes text into column col, choosing the update call from the type. Text wrapped in single
     * quotes is unwrapped first. Blank, null and "NULL" are written as SQL NULL. Unparseable dates
     * and times throw WFRException.
     */
    public void updateResultSet(String col, String str, ResultSet result) throws Exception {
        String value = str;

        if(result.getObject(col) instanceof Criteria.AutoincValue) {
            // Não eh necessário update para campos com autoincrement.
            return;
        }

        // Se o valor nao for vazio nem NULL
        if(value != null && value.trim().length() > 0 && value.compareTo("NULL") != 0) {
            // Se a string vier com ' no inicio e no fim, retira-os.
            if(value.charAt(0) == '\'' &&  value.charAt(value.length() - 1) == '\'') {
                value = value.substring(1, value.length() - 1);
            }

            if(isDate() && !isTimestamp()) {
                Date date = Functions.toDate(value, getDatePattern());

                if(date == null) {
                    throw new WFRException(ExceptionMessage.ERROR_INVALID_DATE_FORMAT, value);
                }

                result.updateDate(col, new java.sql.Date(date.getTime()));

            } else if (isTime() && sqlType == Types.TIMESTAMP) {
            	// Five characters or fewer use the minute date-time pattern; longer text uses
            	// seconds. A ParseException is logged and rethrown as WFRException.
            	String mask = getDateTimePattern(Calendar.MINUTE);
            	if (value.length() > 5) {
            		mask = getDateTimePattern();
            	}
        		SimpleDateFormat sdf = new SimpleDateFormat(mask);
        		
        		try {
                    Date date = sdf.parse(value);
                    result.updateTimestamp(col, new Timestamp(date.getTime()));

                } catch(ParseException e) {
                	logger.error("SYSTEM", sys.getCode(), e);
                    throw new WFRException(ExceptionMessage.ERROR_INVALID_HOUR_FORMAT, value);
                }
                	
            } else if(isTimestamp()) {
            	String mask = getDateTimePattern();

            	// Thresholds by text length: 12 or fewer use the date pattern, 13 to 15 hours, 16
            	// to 18 minutes, longer seconds. A 16-character "dd/MM/yyyy HH:mm" value uses the
            	// minute pattern.
            	if (isFullTimestampFormat()) {
            		mask = getDateTimePattern(Calendar.MILLISECOND);
            	} else if (value.length() <= 12) {
            		mask = getDatePattern();
            	} else if (value.length() <= 15) {
            		mask = getDateTimePattern(Calendar.HOUR_OF_DAY);
            	} else if (value.length() <= 18) {
            		mask = getDateTimePattern(Calendar.MINUTE);
            	}

            	Date date = Functions.toDate(value, mask);

            	if(date == null) {
            		throw new WFRException(ExceptionMessage.ERROR_INVALID_DATE_FORMAT, value);
            	}

            	Timestamp stamp = new Timestamp(date.getTime());
            	result.updateTimestamp(col, stamp);

            } else if(isInteger()) {
                result.updateLong(col, toNumber(value).longValue());

            } else if(isDouble()){
                result.updateBigDecimal(col, toNumber(value));

            } else if(WFRData.isBinary(result, col)) {
            	// String.getBytes() uses the platform default charset.
            	result.updateBytes(col, value.getBytes());

            } else if(WFRData.isBoolean(result, col)) {
                result.updateBoolean(col, Functions.stringToBoolean(value));
            } else {
                result.updateString(col, value);
            }
        } else {
            result.updateNull(col);
        }
    }

    /**
     * Converts a mask to the client format; dates, null and empty masks give "".
     */
    private String convertToJsMask(String mask_) {
        String mask = "";

		if (!isDate() && mask_ != null && mask_.length() > 0) {
			mask = mask_;

            if (maskType == MASK_NUMBER) {
                // Number path: "#,##0.00" gives "#,###.00"; without a comma the integer part is
                // just "#".
                String decPart = mask;
                decPart = decPart.replaceAll("\\\\", "").replaceAll(";0", "").replaceAll(";1", "").replaceAll("!", "").trim();
                int pos = decPart.lastIndexOf(".");
                String intPart = "#,###";

                if (mask_.indexOf(",") == -1) {
                    intPart = "#";
                }

                if (pos != -1) {
                    decPart = decPart.substring(pos + 1, decPart.length());
                    mask = intPart + "." + repeat("0", decPart.length());
                } else {
                    mask = intPart;
                }

            } else {
                // Escaped digits are parked as Z and N so the general 0/9 to '#' step below leaves
                // them as literal digits. "\(99\) 9999\-9999;0" becomes "(##) ####-####".
                mask = mask.replaceAll("\\\\0", "Z");
                mask = mask.replaceAll("\\\\9", "N");
                mask = mask.replaceAll("\\\\", "");
                mask = mask.replaceAll(";0", "").replaceAll(";1", "");
                mask = mask.replaceAll("!", "");
                // mascaras dos tipos string
                mask = mask.replaceAll("0", "#");
                mask = mask.replaceAll("9", "#");
                mask = mask.replaceAll("Z", "0");
                mask = mask.replaceAll("N", "9");
                mask = mask.replaceAll("A", "*");
                mask = mask.replaceAll("L", "x");
                mask = mask.trim();
            }
        }

        return mask;
    }

	/**
	 * Uppercases the mask, then turns every date, time and digit letter into '#', so "dd/MM/yyyy"
	 * gives "##/##/####" and "HH:mm:ss" gives "##:##:##".
	 */
	public static String convertDateMask(String str) {
		String mask = str.toUpperCase().trim();
        mask = mask.replaceAll("\\\\0", "#");
        mask = mask.replaceAll("\\\\9", "#");
        mask = mask.replaceAll("\\\\", "");
        mask = mask.replaceAll(";0", "").replaceAll(";1", "");
        mask = mask.replaceAll("!", "");
        // mascaras dos tipos date
        mask = mask.replaceAll("0", "#");
        mask = mask.replaceAll("9", "#");
        mask = mask.replaceAll("Z", "#");
        mask = mask.replaceAll("N", "#");
        mask = mask.replaceAll("A", "#");
        mask = mask.replaceAll("L", "#");
        mask = mask.replaceAll("D", "#");
        mask = mask.replaceAll("M", "#");
        mask = mask.replaceAll("Y", "#");
        mask = mask.replaceAll("S", "#");
        mask = mask.replaceAll("H", "#");
        mask = mask.trim();

        return mask;
    }

	/**
	 * Keeps the decimal count after the last dot and the grouping choice: "0.000" gives "#.000"
	 * and "#,##0.00" gives "#,###.00".
	 */
	public static String convertNumberMask(String str) {
		String decPart = str;
        decPart = decPart.replaceAll("\\\\", "").replaceAll(";0", "").replaceAll(";1", "").replaceAll("!", "").trim();

        int pos = decPart.lastIndexOf(".");
        String intPart = "#,###";

        if(str.indexOf(",") == -1) {
            intPart = "#";
        }

        String expression = "";

        if(pos != -1) {
            decPart = decPart.substring(pos + 1,  decPart.length());
            expression = intPart + "." + repeat("0", decPart.length());
        } else {
            expression = intPart;
        }

        return expression;
    }

	/**
	 * Same string conversion as convertToJsMask's string path, without its date and null checks.
	 */
	public static String convertStringMask(String str) {
		String mask;
        mask = str.replaceAll("\\\\0", "Z");
        mask = mask.replaceAll("\\\\9", "N");
        mask = mask.replaceAll("\\\\", "");
        mask = mask.replaceAll(";0", "").replaceAll(";1", "").replaceAll("!", "");
        // mascaras dos tipos string
        mask = mask.replaceAll("0", "#");
        mask = mask.replaceAll("9", "#");
        mask = mask.replaceAll("Z", "0");
        mask = mask.replaceAll("N", "9");
        mask = mask.replaceAll("A", "*");
        mask = mask.replaceAll("L", "x");
        mask = mask.trim();

        return mask;
    }

	/**
	 * Builds a type from a name only, with code 0 and empty masks; setSQLType must run before
	 * numeric or date behavior applies.
	 */
	public static WFRDataType getDataType(String controlType_, WFRSystem sys_) {
		return new WFRDataType(0, controlType_, "", "", sys_);
    }

    public WFRDataType cloneObj() throws CloneNotSupportedException {
        return  (WFRDataType) clone();
    }

    public String getWebMask() {
        return webMask;
    }

    public boolean isDate() {
		return isSQLDate(sqlType);
    }

	/**
	 * True for SQL TIME columns and for any type whose name starts with "HORA", whatever its SQL
	 * type.
	 */
	public boolean isTime() {
		return (sqlType == Types.TIME) || type.startsWith("HORA");
    }

    public boolean isNumeric() {
        return isSQLInteger(sqlType) || isSQLDouble(sqlType);
    }

    public boolean isDouble() {
        return isSQLDouble(sqlType);
    }

    public boolean isInteger() {
    	return isSQLInteger(sqlType);
    }

    /**
     * The checks run in order and the first match wins; anything else is "text".
     */
    public String getTypeName() {
        String answer = "text";

        if(isDate()) {
            answer = "datetime";
        } else if(isTime()) {
            answer = "time";
        } else if(isInteger()) {
            answer = "integer";
        } else if(isDouble()) {
            answer = "double";
        }

        return answer;
    }

    public int getSQLType() {
        return sqlType;
    }

	public int getMaskType() {
        return maskType;
    }

	public String getRegularExpression() {
		return regularExpression;
	}

	/**
	 * The mask must be non-null. A mask without braces leaves any earlier expression in place.
	 */
	public void setRegularExpression(String mask) {
		Matcher m = REGULAR_EXPRESSION_PATTERN.matcher(mask);
		if (m.find()) {
			regularExpression = m.group(1);
		}
	}

	public boolean isFullTimestampFormat() {
		return fullTimestampFormat;
	}

	public void setFullTimestampFormat(boolean fullTimestampFormat_) {
		fullTimestampFormat = fullTimestampFormat_;
	}
	
	/**
	 * Never returns null. A blank mask falls back to the time, timestamp (with or without
	 * milliseconds) or date pattern, or to "".
	 */
	public String getPresentationMask() {
		String mask;
		
		if (presentationMask != null && presentationMask.trim().length() > 0) {
			mask = presentationMask;
		} else {
			if (isTime()) {
				mask = getTimePattern();
			} else if (isTimestamp()) {				
				if (isFullTimestampFormat()) {
	        		mask = getDateTimePattern(Calendar.MILLISECOND);
	        	} else {
	        		mask = getDateTimePattern();
	        	}				
			} else if (isDate()) {
				mask = getDatePattern();
			} else {
				mask = "";
			}
		}
		
		return mask;
	}

	/**
	 * With no set mask the value length picks the pattern. A time "08:30" (5) gets "HH:mm". A
	 * timestamp of 16 characters gets minutes and one of 10 gets the date pattern. Nine characters
	 * or fewer get the full date-time pattern.
	 */
	public String getPresentationMask(String value) {
		String mask;
		
		if (presentationMask != null && presentationMask.trim().length() > 0) {
			mask = presentationMask;
		} else {
			if (value == null || value.trim().length() == 0) {
				mask = getPresentationMask();
			} else if (isTime()) {
				if (value.length() > 5) {
					mask = getTimePattern();
				} else {
					mask = getTimePattern(Calendar.MINUTE);
				}
			} else if (isTimestamp()) {				
				if (isFullTimestampFormat()) {
	        		mask = getDateTimePattern(Calendar.MILLISECOND);
	        	} else if (value.length() > 18) {
                    mask = getDateTimePattern();
                } else if (value.length() > 15) {
                	mask = getDateTimePattern(Calendar.MINUTE);
                } else if (value.length() > 12) {
                	mask = getDateTimePattern(Calendar.HOUR_OF_DAY);
                } else if (value.length() > 9) {
                	mask = getDatePattern();
                } else {
	        		mask = getDateTimePattern();
	        	}				
			} else if (isDate()) {
				mask = getDatePattern();
			} else {
				mask = "";
			}
		}
		
		return mask;
	}	
}
