/*
 * Checks a serial key against a customer name and system code and derives the key's expiry date.
 * Callers must call setCodigoSistema and setNomeEntidade before setChaveSerial. setChaveSerial
 * compares the decoded fields with fCodigoSistema and with fEntidadeAbreviada, which
 * setNomeEntidade computes. setChaveSerial checks length and alphabet, undoes the rotation in
 * ascToAlpha, splits out date, system, name and check fields, and verifies them. Each failed check
 * throws WFRSystemExpired through makeErrorIf, and getDataValidade then returns the computed date.
 */
package wfr.com;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.List;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRSystemExpired;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;

public class WFRSerial {
	private static Logger logger = Logger.getLogger(WFRSerial.class);

	private Calendar fDataValidade;
	private String fNomeEntidade;
	private String fCodigoSistema;
	private String fEntidadeAbreviada;
	
	/**
	 * Field widths add up to 1+4+3+15+2 = 25 characters. The single random character is the
	 * rotation seed and is removed during decoding, which leaves 24.
	 */
	private final int TAM_RANDOMICO 	  = 1;
	private final int TAM_DATA_VALIDADE   = 4;
	private final int TAM_CODIGO_SISTEMA  = 3;
	private final int TAM_ABREV_ENTIDADE  = 15;
	private final int TAM_NUM_CHECK 	  = 2;
	private final int TAM_CHAVE_SERIAL    = (TAM_RANDOMICO+TAM_DATA_VALIDADE+TAM_CODIGO_SISTEMA+TAM_ABREV_ENTIDADE+TAM_NUM_CHECK);

	/**
	 * The 36 symbols, whose positions serve as the numeric values in ascToAlpha and MD5AsString.
	 */
	private final String ALPHA_CHARS = new String("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
	
	private int iif(boolean flag, int iftrue, int iffalse) {
		int retorno = 0;
		if(flag)
			retorno = iftrue;
		else
			retorno = iffalse;
		return retorno;
	}

	private String iif(boolean flag, String iftrue, String iffalse) {
		String retorno = "";
		if(flag)
			retorno = iftrue;
		else
			retorno = iffalse;
		return retorno;
	}

	/**
	 * Returns true for an empty string, since no character fails the test.
	 */
	private boolean charsInSet(String string, String set) {
		boolean retorno = true;

		for(int i = 0; i < string.length(); i++) {
			if(set.indexOf(string.charAt(i)) == -1) {
				retorno = false;
				break;
			}
		}
		return retorno;
	}

	private String stringOfChar(char c, int tamanho) {
		String retorno = new String("");
		
		for(int i = 1; i <= tamanho; i++) {
			retorno = retorno + c;
		}
		return retorno;
	}

	/**
	 * Pads on the right and then cuts to exactly tamanho: padr("AB", 4, '0') gives "AB00" and
	 * padr("ABCDE", 3, '0') gives "ABC".
	 */
	private String padr(String string, int tamanho, char c) {
		String retorno = new String("");

		retorno = string + stringOfChar(c, tamanho);
		retorno = retorno.substring(0, tamanho);
		return retorno;
	}
	
	/**
	 * The thrown exception carries the customer name.
	 */
	private void makeErrorIf(boolean flag, ExceptionMessage msg) throws Exception {
		if(flag) {						
			throw new WFRSystemExpired(msg, fNomeEntidade);
		}
	}

	/**
	 * With exact set, matching uses compareTo; otherwise it ignores case. Returns the first
	 * matching index, or -1.
	 */
	private int indexOfString(String string, String[] extArray, boolean exact) {
		int retorno = -1;

		for(int i=0; i<extArray.length; i++) {
			if((exact && (string.compareTo(extArray[i]) == 0)) || (!exact && string.equalsIgnoreCase(extArray[i]))) {
				retorno = i;
				break;
			}
		}
		return retorno;
	}

	/**
	 * Each character found in caracSub is swapped for the one at the same index of caracMod: 'Ã'
	 * is at index 19 and maps to 'A'.
	 */
	private String translateAcentos(String string) {
		String retorno = string;

		String caracSub = new String("àâêôûãõáéíóúçüÀÂÊÔÛÃÕÁÉÍÓÚÇÜ");
		String caracMod = new String("aaeouaoaeioucuAAEOUAOAEIOUCU");

		for(int i = 0; i < string.length(); i++) {
			int n = caracSub.indexOf(string.charAt(i));
			if(n != -1) {
				retorno += caracMod.charAt(n);
			}
			else {
				retorno += string.charAt(i);
			}
		}
		return retorno;
	}

	private String setCharAt(int posicao, char c, String string) {
		return string.substring(0, posicao) + c + string.substring(posicao+1);
	}

	private String deleteCharAt(int posicao, String string) {
		return string.substring(0, posicao) + string.substring(posicao+1);
	}
	
	/**
	 * Uppercases and transliterates the name and drops characters outside ALPHA_CHARS other than
	 * spaces. It then splits on spaces, removes connectives such as "DE", shares the 15 slots
	 * among the remaining words, and pads with '0'.
	 */
	protected String abreviaNomeEntidade() {
		String retorno = new String("");
		String abrev = new String("");
		String noabr[] = new String[]{"", "DA", "DE", "DO", "DAS", "DOS", "E"};

		String nomeEntidade = translateAcentos(fNomeEntidade.toUpperCase());

		for(int i = nomeEntidade.length()-1; i >=0; i--) {
			if(".()-;,/".indexOf(nomeEntidade.charAt(i)) != -1) {
				setCharAt(i, ' ', nomeEntidade);
			}
			else if((nomeEntidade.charAt(i) != ' ') && (ALPHA_CHARS.indexOf(nomeEntidade.charAt(i)) == -1)) {
				nomeEntidade = deleteCharAt(i, nomeEntidade);
			}
		}
		try {
			List array = Functions.stringToList(nomeEntidade, " ");
			for(int i = array.size()-1; i>=0; i--) {
				if(indexOfString((String)array.get(i), noabr, false) != -1) {
					array.remove(i);
					i--;
				}
			}
			for(int i=0; i < array.size(); i++) {
				// Each word takes the slots left divided by the words left: for "ASSOCIACAO
				// BRASILEIRA", 15/2 = 7 gives "ASSOCIA" and 8/1 = 8 gives "BRASILEI".
				int qtd = (TAM_ABREV_ENTIDADE-abrev.length()) / (array.size()-i);
				abrev = abrev + ((String)array.get(i)).substring(0, qtd);
			}
		}
		catch(Exception e) {
			logger.error("SYSTEM", this.getCodigoSistema(), e);
		}
		retorno = padr(abrev, TAM_ABREV_ENTIDADE, '0');
		return retorno;
	}

	private boolean odd(int n) {
		return n%2 != 0;
	}

	/**
	 * 'E' encodes and prepends a random seed character; any other value decodes, reading the seed
	 * from the first character and removing it. The seed index plus one becomes accum. At 1-based
	 * position p the shift is p+accum when p is odd and p-accum when p is even, added when
	 * encoding and subtracted when decoding. Example: seed 'C' gives accum 3, so a decoded 'B' (1)
	 * at p=1 becomes 1-4 = -3, wrapping to 33, '7'.
	 */
	private String ascToAlpha(String string, char giro) {
		String retorno = new String("");
		int i = 0;
		int precipa = 0;
		int indcarac = 0;
		int accum = 0;
		int g = 0;
		
		if(giro == 'E') {
			// The random index falls in 0..34 after truncation.
			accum = (int)(Math.random() * (ALPHA_CHARS.length() - 1));
			g = 1;
		}
		else {
			accum = ALPHA_CHARS.indexOf(string.charAt(0));
			string = deleteCharAt(0, string);
			g = -1;			
		}
		accum++;

		for(i = 0; i < string.length(); i++) {
			indcarac = ALPHA_CHARS.indexOf(string.charAt(i));
			precipa  = ((g == 1) ? 1 : -1) * iif(odd(i+1), (i+1)+accum, (i+1)-accum);
			indcarac = indcarac + precipa;

			// The loop is needed because a negative multiple of 36 becomes 36 + 0 = 36, which is
			// still out of range; the next pass brings it to 0.
			do {
				// Ajuste para ficar dentro do limite do alfabeto caso seja superior ao tamanho.
				if(indcarac > ALPHA_CHARS.length()-1) {
					indcarac = indcarac % ALPHA_CHARS.length();
				}				
				// Ajuste para ficar dentro do limite do alfabeto caso seja negativo.
				if(indcarac < 0) {
					indcarac = (ALPHA_CHARS.length()+(indcarac % ALPHA_CHARS.length()));
				}
			}
			while((indcarac > ALPHA_CHARS.length()-1) || (indcarac < 0));
			
			indcarac = indcarac + 1;
			retorno = retorno + ALPHA_CHARS.charAt(indcarac-1);
		}
		
		if(giro == 'E') {
			retorno = ALPHA_CHARS.charAt(accum-1) + retorno;
		}
		
		return retorno;
	}

	/**
	 * Mod-11 check digit with weights 2..9 cycling from the rightmost digit. For "12": 2*2 + 1*3 =
	 * 7 and 11-7 gives "4". Remainders 0 and 1 give "0", so the result is always one digit.
	 * Non-digit input throws NumberFormatException.
	 */
	private String calcdig(String string) {
		int retorno = 0;

		for(int i = string.length()-1; i>=0; i--) {
			retorno = retorno + (((string.length() - (i + 1))%8 + 2) * Integer.parseInt(string.charAt(i)+""));
		}
		return iif((retorno % 11) <= 1, "0", String.valueOf(11-(retorno%11)));
	}

	/**
	 * Left-pads with zeros up to qtd; longer numbers are returned unchanged.
	 */
	private String formatNum(int num, int qtd) {	
		String tmp = String.valueOf(num);
		int tam = tmp.length();
		for(int i=1; i<=(qtd-tam); i++) {
			tmp = "0" + tmp;
		}
		return tmp;
	}

	/**
	 * Each character's code is padded to three digits. The units digit goes to dig1 and the tens
	 * digit to dig2: 'A' = 65 gives "065", adding '5' and '6'. The two check digits are
	 * concatenated.
	 */
	private String calcNumChk(String chave) {
		String dig1 = "";
		String dig2 = "";
		char q = ' ';
		String dig = "";

		for(int i=0; i<chave.length(); i++) {
			q = chave.charAt(i);
			dig = formatNum(q, 3);
			dig1 = dig1 + dig.charAt(2);
			dig2 = dig2 + dig.charAt(1);
		}
		return calcdig(dig1) + calcdig(dig2);
	}

	/**
	 * Masking turns signed bytes into 0..255.
	 */
	private int[] convertBytes(byte[] bytes) {

		int[] ints = new int[bytes.length];
		
		for (int i = 0; i < bytes.length; i++) {
			ints[i] = 0xFF & bytes[i];
		}
		return ints;
	}
	
	/**
	 * Maps each of the 16 MD5 bytes to ALPHA_CHARS by value mod 36 (200 gives index 20, 'U'),
	 * yielding 16 characters, or "" on any exception.
	 */
	private String MD5AsString(String data) {
		String retorno = "";

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data.getBytes(Settings.CHARSET));
			byte[] digest = md.digest();
			int[] bytes = convertBytes(digest);
			for (int i = 0; i < bytes.length; i++) {
				retorno = retorno + ALPHA_CHARS.charAt(bytes[i] % ALPHA_CHARS.length());
			}
		} catch (Exception e) {
			retorno = "";
		}

		return retorno;
	}
	
	private String codificaNomeEntidade() {
		String retorno = "";
		retorno = MD5AsString(fNomeEntidade);
		retorno = retorno.substring(0, (TAM_ABREV_ENTIDADE));
		return retorno;
	}

	/**
	 * The null/empty check runs first, so a null key throws before length() is called.
	 */
	public void setChaveSerial(String chaveSerial) throws Exception {
		int pos          = 0;
		String dataVenc  = "";
		String codSist   = "";
		String nomeEnt   = "";
		String numverif  = "";
		String chave     = "";

		makeErrorIf((chaveSerial == null) || (chaveSerial.length() == 0), ExceptionMessage.ERROR_SERIAL_NUMBER_NOT_FOUND);
		makeErrorIf(chaveSerial.length() != TAM_CHAVE_SERIAL, ExceptionMessage.ERROR_INVALID_OR_MODIFIED_SERIAL_NUMBER);
		makeErrorIf(!charsInSet(chaveSerial, ALPHA_CHARS), ExceptionMessage.ERROR_SERIAL_NUMBER_FAILED);

		chave = ascToAlpha(chaveSerial, 'D');

		// The decoded key holds the hex date at 0-3, the system at 4-6, the name code at 7-21 and
		// the check digits at 22-23.
		pos = 0;   dataVenc  = chave.substring(pos, (pos+=TAM_DATA_VALIDADE));
		codSist  = chave.substring(pos, (pos+=TAM_CODIGO_SISTEMA));
		nomeEnt  = chave.substring(pos, (pos+=TAM_ABREV_ENTIDADE));
		numverif = chave.substring(pos, (pos+=TAM_NUM_CHECK));
		
		// Check digits are recomputed over the first 22 decoded characters.
		makeErrorIf(!calcNumChk(chave.substring(0, (chave.length()-TAM_NUM_CHECK))).equals(numverif), ExceptionMessage.ERROR_INVALID_OR_MODIFIED_SERIAL_NUMBER);
		// The stored system code is padded or cut to three characters, so "AB" is compared as
		// "AB0".
		makeErrorIf(!codSist.equals(padr(this.fCodigoSistema, TAM_CODIGO_SISTEMA, '0')), ExceptionMessage .ERROR_SERIAL_NUMBER_INVALID_SYSTEM);
		makeErrorIf(!nomeEnt.equals(fEntidadeAbreviada), ExceptionMessage.ERROR_SERIAL_NUMBER_INVALID_CUSTOMER);

		fDataValidade = Calendar.getInstance();
		// Calendar months are zero-based, so 11 is the twelfth month. The date field is read as
		// hex days added to this base, so "0010" adds 16 days.
		fDataValidade.set(1899, 11, 1, 23, 59, 59);
		fDataValidade.add(Calendar.DATE, Integer.parseInt(dataVenc, 16));		
	}

	/**
	 * Stores the uppercased name and its 15-character MD5-based code, which setChaveSerial
	 * compares against.
	 */
	public void setNomeEntidade(String nomeEntidade) throws Exception {
		if(nomeEntidade==null || nomeEntidade.length()==0)  {
			throw new WFRException(ExceptionMessage.ERROR_EMPTY_CUSTOMER_NAME_NOT_ALLOWED);
		}
		else {
			this.fNomeEntidade = nomeEntidade.toUpperCase();
			this.fEntidadeAbreviada = codificaNomeEntidade();
		}
	}

	public void setCodigoSistema(String codigoSistema) {
		this.fCodigoSistema = codigoSistema;
	}

	public Calendar getDataValidade() {
		return fDataValidade;
	}

	public String getNomeEntidade() {
		return fNomeEntidade;
	}

	public String getCodigoSistema() {
		return fCodigoSistema;
	}
}
