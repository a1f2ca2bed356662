package com.belsaro.mdc.android.util;

import android.annotation.SuppressLint;

import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.log.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Classe di utilità per manipolare le date e le ore
 */
public class DateTimeUtil implements AppConfig.ParamsKeys {

	private static final String TAG = DateTimeUtil.class.getSimpleName();

	//Giorno, mese, anno
	public static final int GIORNO = 0;
	public static final int MESE = 1;
	public static final int ANNO = 2;

	//Costanti di conversione date
		//Esempio: 2013-01-22
	public final static int DATETYPE_YYYY_MM_DD = 1;

		//Esempio: 22/01/2013
	public final static int DATETYPE_DD_BARRA_MM_BARRA_YYYY = 2;

		//Esempio: 22012013
	public final static int DATETYPE_DDMMYYYY = 4;

		//Esempio: 220113
	public final static int DATETYPE_DDMMYY = 5;

		//Esempio: 22/01/13
	public final static int DATETYPE_DD_BARRA_MM_BARRA_YY=6;

		//Esempio: 20130122
	public final static int DATETYPE_YYYYMMDD =7;

	//Costanti di conversione ore
	public final static int TIMETYPE_HH_DUEPUNTI_MM_DUEPUNTI_SS = 20;
	public final static int TIMETYPE_HH_DUEPUNTI_MM = 21;
	public final static int TIMETYPE_HHMMSS = 22;


	//	  TIMEZONE JSON STRUCTURE
	//	   * var timeZone = { offset:"", date:"", time:"", id:"", dst:"" };

	private DateTimeUtil() {
		super();
	}


	/**
	 * Converte una stringa in una data.
	 * @param  data La stringa che si vuole convertire in data.
	 * @param  tipo il tipo di formattazione della data.
	 * @return 		Un oggetto di tipo data.
	 */
	public static Date convertStringToDate(String data, int tipo) {
		// On a failed parse or an unlisted tipo, this overload returns the current date and time.
		return convertStringToDate(data, tipo, new java.util.Date());
	}

	/**
	 * Questa funzione prende in entrata una stringa e la converte in una data.
	 *
	 * @param  data La stringa che si vuole convertire in data.
	 * @param  tipo il tipo di formattazione della data.
	 * @param defaultDate La data da restituire in caso la conversione non vada a buon fine.
	 * @return Un oggetto di tipo data.
	 *
	 */
	public static Date convertStringToDate(String data, int tipo, Date defaultDate) {
		// data in input è fiffata --> tipo= DATETYPE ( valdi tipologie sono fissate -->  DATETYPE_YYYY_MM_DD, DATETYPE_DD_BARRA_MM_BARRA_YYYY,ecc..)
		SimpleDateFormat formatter = new SimpleDateFormat();

		// prepare date
		try {
			// Each branch sets its pattern before parsing. An unlisted tipo skips every branch, so
			// defaultDate comes back unchanged. A parse error is caught below and also leaves
			// defaultDate as given.
			if (tipo == DATETYPE_YYYY_MM_DD) {
				formatter.applyPattern("yyyy-MM-dd");
				defaultDate = formatter.parse(data);
			}
			else if (tipo == DATETYPE_DD_BARRA_MM_BARRA_YYYY) {
				formatter.applyPattern("dd/MM/yyyy");
				defaultDate = formatter.parse(data);
			}
			else if (tipo == DATETYPE_DDMMYYYY) {
				formatter.applyPattern("ddMMyyyy");
				defaultDate = formatter.parse(data);
			}
			else if (tipo == DATETYPE_DDMMYY) {
				// For the two-digit "yy" pattern, SimpleDateFormat puts the year in a century
				// window around today, so "220113" becomes 22 January 2013.
				formatter.applyPattern("ddMMyy");
				defaultDate = formatter.parse(data);
			}

			else if (tipo == DATETYPE_DD_BARRA_MM_BARRA_YY) {
				formatter.applyPattern("dd/MM/yy");
				defaultDate = formatter.parse(data);
			}

			else if (tipo == DATETYPE_YYYYMMDD) {
				formatter.applyPattern("yyyyMMdd");
				defaultDate = formatter.parse(data);
			}

		} catch (Exception ex) {
			// in caso di errore viene restituita la data di default
		}

		//Stampa la data in ingresso e la data in uscita.
				System.out.println("DATA IN: "+data);
				System.out.println("DATE OUT: "+(defaultDate != null ? formatter.format(defaultDate) : null));

		// On success this holds the parsed date, not the caller's default.
		return defaultDate;
	}



	/**
	 * Crea un oggetto di tipo Date a partire dalla stringa ora.
	 * @param  ora  l'ora sotto forma di stringa.
	 * @param  tipo il tipo di ora passato sotto forma di stringa.
	 * @return 		Un oggetto Date
	 */
	public static Date convertStringToTime(String ora, int tipo) {
		// A null myDate puts the time on today's date. On failure the current moment is returned.
		return convertStringToTime(ora, tipo, null, new Date());
	}


	/**
	 * Crea un oggetto di tipo Date a partire dalla stringa ora.
	 * @param  ora  l'ora sotto forma di stringa.
	 * @param  tipo il tipo di ora passato sotto forma di stringa.
	 * @param  defaultHour L'ora di default da restituire in caso di errore di conversione
	 * @return 		Un oggetto Date
	 */
	public static Date convertStringToTime(String ora, int tipo, Date defaultHour) {
		return convertStringToTime(ora, tipo, null, defaultHour);
	}


	/**
	 * Crea un oggetto di tipo Date a partire dalla stringa ora.
	 * L'ora viene creata a partire dalla data inviata come parametro.
	 * @param  ora  l'ora sotto forma di stringa.
	 * @param  tipo il tipo di ora passato sotto forma di stringa.
	 * @param  myDate La data da cui prendere il giorno, il mese e l'anno.
	 * @param  defaultHour L'ora di default da restituire in caso di errore di conversione
	 * @return 		Un oggetto Date
	 */
	@SuppressLint("DefaultLocale")
	public static Date convertStringToTime(String ora, int tipo, Date myDate, Date defaultHour) {
		Date newDate = null;

		try 	{

			//Ricava le ore, i minuti e i secondi dalla rappresentazione sotto forma di stringa
			int hour = 0, minuti = 0, sec = 0;
			// Fields are read from fixed positions, so "14:21:05" gives 14, 21 and 5. A short
			// string or a non-digit throws, and the catch returns defaultHour. An unlisted tipo
			// leaves all fields at 0, which gives midnight.
			if(tipo==TIMETYPE_HH_DUEPUNTI_MM_DUEPUNTI_SS) {
				hour = Integer.parseInt(ora.substring(0, 2));
				minuti = Integer.parseInt(ora.substring(3, 5));
				sec = Integer.parseInt(ora.substring(6, 8));

			} else if(tipo==TIMETYPE_HH_DUEPUNTI_MM) {
				hour = Integer.parseInt(ora.substring(0, 2));
				minuti = Integer.parseInt(ora.substring(3, 5));

			} else if(tipo==TIMETYPE_HHMMSS) {
				hour = Integer.parseInt(ora.substring(0, 2));
				minuti = Integer.parseInt(ora.substring(2, 4));
				sec = Integer.parseInt(ora.substring(4, 6));
			}

			// The calendar starts at the current moment in the default time zone. Only hour,
			// minute and second are set below, so milliseconds keep their current value.
			Calendar calendarTemp= Calendar.getInstance();

			//Imposta l'eventuale parametro data al Calendar (serve a recuperare giorno, mese e anno)
			if(myDate!=null) calendarTemp.setTime(myDate);

			//Imposta nel calendario l'ora, i minuti ed i secondi relativa alla stringa in ingresso
			calendarTemp.set(Calendar.HOUR_OF_DAY,hour);
			calendarTemp.set(Calendar.MINUTE,minuti);
			calendarTemp.set(Calendar.SECOND,sec);

			// La nuova data è costituita dalla data passata come parametro (se esiste) e dall'ora passata come stringa
			newDate = new Date(calendarTemp.getTime().getTime());


		}
		catch (Exception ex) 	{
			// May be null when the caller passed null as the default.
			newDate = defaultHour;
		}

		return newDate;
	}


	
	/**
	 * Splitta una data in una stringa
	 * @param  data la data da splittare.
	 * @return 		Restituisce una stringa splittata in: 0. GG ; 1. MM ; 2. YYYY  es: 22/01/2013
	 */
	public static String[] splitDateToStrings(Date data) {
		// --> data  e us--> ritorna array (gg-mm-yyyy) es: 22/01/2013
		String datastr = convertDateToString(data, DATETYPE_DD_BARRA_MM_BARRA_YYYY);
		// Relies on dd/MM/yyyy having fixed width. "22/01/2013" splits into {"22", "01", "2013"}.
		return new String[]{datastr.substring(0, 2), datastr.substring(3, 5), datastr.substring(6)};
	}
	
	/**
	 * Permette di creare una data partendo da una stringa
	 * @param  data Stringa di riferimento (splittata in: 0. GG ; 1. MM ; 2. YYYY)
	 * @param  defaultDate la data di default da ritornare in caso la conversione non vada a buon fine. 
	 * @return 		Data
	 */	
	public static java.util.Date createDateFromStrings(String data, Date defaultDate) {
		// Expects day at 0-2, month at 3-5 and year from 6, with any one-character separators.
		// Input shorter than 6 characters throws here, before any default can be returned.
		String[] arr = new String[]{data.substring(0, 2), data.substring(3, 5), data.substring(6)};
		return createDateFromStrings(arr[0], arr[1], arr[2], defaultDate);
	}
	
	/**
	 * Permette di creare una data partendo da una stringa
	 * @param  gg Stringa di riferimento JOUR
	 * @param  mm Stringa di riferimento MOIS
	 * @param  yyyy Stringa di riferimento ANNEE
	 * @param  defaultDate la data di default da ritornare in caso la conversione non vada a buon fine.
	 * @return 		Data
	 */	
	public static java.util.Date createDateFromStrings(String gg, String mm, String yyyy, Date defaultDate) {
		// Rebuilt as dd/MM/yyyy, so any parse failure yields defaultDate.
		return convertStringToDate(gg+"/"+mm+"/"+yyyy, DateTimeUtil.DATETYPE_DD_BARRA_MM_BARRA_YYYY, defaultDate);
	}	

	/**
	 * Permette di ottenere una stringa a partire da una rappresentazione della data in formato Date.
	 * @param  data la data da convertire.
	 * @param  tipo il tipo di 	conversione da effettuare sotto forma di intero.
	 * @return 		Ritorna una data nel formato stringa
	 *  	Es: Data= 22/01/2013 --> Formato= DATETYPE_DDMMYYYY --> ret= 22012013
	 */
	public static String convertDateToString(Date data, int tipo) {

		// data fiffata --> tipo= DATETYPE ( valdi tipologie sono fissate -->  DATETYPE_YYYY_MM_DD, DATETYPE_DD_BARRA_MM_BARRA_YYYY,ecc..)
		StringBuilder tempDate = new StringBuilder();

		// prepara data custom format
		Calendar cal = Calendar.getInstance();
		// A null date formats the current date.
		if(data!=null) cal.setTime(data);

		int gg = cal.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH is zero-based, hence +1.
		int mm = cal.get(Calendar.MONTH) + 1;
		int yyyy = cal.get(Calendar.YEAR);

		if (tipo == DATETYPE_YYYY_MM_DD) {
			tempDate.append(yyyy);
			tempDate.append("-");
			tempDate.append(((mm < 10) ?"0" : "")+ mm);
			tempDate.append("-");
			tempDate.append(((gg < 10) ? "0" : "") + gg);
		} else if (tipo == DATETYPE_DD_BARRA_MM_BARRA_YYYY) {
			tempDate.append(((gg < 10) ? "0" : "") + gg);
			tempDate.append("/");
			tempDate.append(((mm < 10) ? "0" : "") + mm);
			tempDate.append("/");
			tempDate.append(yyyy);
		}  else if (tipo == DATETYPE_DDMMYYYY) {
			tempDate.append(((gg < 10) ? "0" : "") + gg );
			tempDate.append(((mm < 10) ? "0" : "") + mm);
			tempDate.append(yyyy);
		}

		else if (tipo == DATETYPE_DDMMYY) {
			tempDate.append(((gg < 10) ? "0" : "") + gg );
			tempDate.append(((mm < 10) ? "0" : "") + mm);
			// Keeps characters 2-3 of the year, so 2013 gives "13". This assumes a four-digit
			// year.
			tempDate.append(String.valueOf(yyyy).substring(2,4));
		}

		else if (tipo == DATETYPE_DD_BARRA_MM_BARRA_YY) {
			tempDate.append(((gg < 10) ? "0" : "") + gg );
			tempDate.append("/");
			tempDate.append(((mm < 10) ? "0" : "") + mm);
			tempDate.append("/");
			tempDate.append(String.valueOf(yyyy).substring(2,4));
		}

		else if (tipo == DATETYPE_YYYYMMDD) {
			tempDate.append(yyyy );
			tempDate.append(((mm < 10) ? "0" : "") + mm);
			tempDate.append(((gg < 10) ? "0" : "") + gg );
		}

		// tipo non riconosciuto: formato dd/MM/yyyy
		else {
			// An unlisted tipo falls back to dd/MM/yyyy, unlike the time converters, which return
			// "".
			tempDate.append(((gg < 10) ? "0" : "") + gg);
			tempDate.append("/");
			tempDate.append(((mm < 10) ? "0" : "") + mm);
			tempDate.append("/");
			tempDate.append(yyyy);
		}

		String myDate = tempDate.toString();
		return myDate;
	}


	/**
	 * Permette di ottenere una stringa rappresentante l'ora a partire da un oggetto rappresentante una data
	 * passato come parametro. L'ora viene ricavata a partire dalla data.
	 * @param  data la data da cui ricavare l'ora.
	 * @param  tipo il tipo di formato dell'ora da restituire in uscita..
	 * @return 		Ritorna una stringa rappresentante l'ora
	 * Es: Data= 14:21:05 --> FormatoOra= TIMETYPE_HH_DUEPUNTI_MM_DUEPUNTI_SS
	 * --> str= 14:21:05
	 */
	@SuppressLint("DefaultLocale")
	public static String convertTimeToString(Date dt, int tipo) {
		String strToReturn = "";

		// prepara data custom format
		Calendar cal = Calendar.getInstance();
		// dt must not be null.
		cal.setTime(dt);
		int ora      = cal.get(Calendar.HOUR_OF_DAY);
		int minuti   = cal.get(Calendar.MINUTE);
		int sec      = cal.get(Calendar.SECOND);

		if (tipo == TIMETYPE_HH_DUEPUNTI_MM_DUEPUNTI_SS) {
			strToReturn = ((ora < 10)   ? "0" : "") + ora+":" +
					((minuti < 10)? "0" : "") + minuti +":"+  ((sec < 10)? "0" : "") + sec;
		} else if (tipo == TIMETYPE_HH_DUEPUNTI_MM) {
			strToReturn =  ((ora < 10)   ? "0" : "")+ ora+
					":"  +((minuti < 10) ? "0" : "") + minuti ;
		} else if (tipo == TIMETYPE_HHMMSS) {
			strToReturn =  ((ora < 10)   ? "0" : "") + ora  +((minuti < 10) ? "0" : "" ) +
					minuti +  ((sec < 10)? "0" : "")+  sec ;
		}

		// Empty for an unlisted tipo.
		return strToReturn;
	}




	/**
	 * Permette di ottenere una stringa rappresentante l'ora tramite un long rappresentate l'ora
	 * @param  millis  l'ora in miilisecondi.
	 * @param  tipo il tipo di ora restituita in uscita.
	 * @return 		la rappresentazione sotto forma di stringa dell'ora.
	 */
	public static String convertTimeToString(long millis, int tipo) {
		// Only the seconds within one day are kept, so 90,061,000 ms gives 3,661 s, which prints
		// "01:01:01". No time zone is applied. TIMETYPE_HHMMSS is not handled and yields "".
		int millisecs= (int)((millis/1000) % 86400) ;
		int sec      =  millisecs%60;
		int minuti   =  (millisecs/60) % 60;   // minutes
		int ora      =  (millisecs/60) / 60;   // hours
		String strToReturn = "";

		if (tipo == TIMETYPE_HH_DUEPUNTI_MM_DUEPUNTI_SS) {
			strToReturn =((ora < 10)   ? "0" : "")+ ora+
					":"+(( minuti < 10)? "0" : "")+ minuti+
					":" +((sec <10)    ? "0" : "")+sec ;
		} else if (tipo == TIMETYPE_HH_DUEPUNTI_MM) {
			strToReturn = ((ora < 10)   ? "0" : "") + ora+
					":" +((minuti < 10) ? "0" : "") + minuti ;
		}


		return strToReturn;
	}



	/**
	 * Recupera la data da un time stamp in formato yyyymmdd
	 * @param  timeStamp TimeStamp di riferimento
	 * @return 	date    in formato yyyymmdd
	 */
	public static Date convertTimeStampToDate(long timeStamp) {
		Date d = new Date(); //data default
		try 	{
			// The timestamp's digits are yyyyMMddHHmmss, so the first eight give the date:
			// 20130122142105 becomes "20130122". Fewer than eight digits throw, and the current
			// date is kept.
			String tempDate = String.valueOf(timeStamp).substring(0,8);
			d = DateTimeUtil.convertStringToDate(tempDate, DateTimeUtil.DATETYPE_YYYYMMDD);
		} catch(Exception e) {
			Logger.d("DateTimeUtil.convertTimeStampToDate " + timeStamp);
		}
		return d;
	}

	/**
	 * Recupera la data da un time stamp in formato yyyymmddhhMMss
	 * @param  timeStamp TimeStamp di riferimento
	 * @return 	date    in formato hh:MM:ss
	 */
	public static Date convertTimeStampToTime(long timeStamp) {
		Date d = new Date(); //data default
		try 	{
			// Digits from position 8 are HHmmss. The time is placed on today's date, not on the
			// timestamp's date.
			String tempTime = String.valueOf(timeStamp).substring(8);
			d = DateTimeUtil.convertStringToTime(tempTime, DateTimeUtil.TIMETYPE_HHMMSS);
		} catch(Exception e) {
			Logger.d("DateTimeUtil.convertTimeStampToTime " + timeStamp);
		}
		return d;
	}



	/**
	 * Restituisce il time stamp della data odierna
	 * @return 	date    Ritorna il timeStamp della data attuale
	 */
	@SuppressLint("DefaultLocale")
	public static long getCurrentTimeStamp() {

		long tmpTimeStamp= 0L;

		// prepara data con calendario attuale
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		int yyyy      = cal.get(Calendar.YEAR);
		int MM        = cal.get(Calendar.MONTH) + 1;
		int gg        = cal.get(Calendar.DAY_OF_MONTH);
		int hh        = cal.get(Calendar.HOUR_OF_DAY);
		int mm        = cal.get(Calendar.MINUTE);
		int ss        = cal.get(Calendar.SECOND);

		// The fields are joined in order into 14 digits, so 22/01/2013 14:21:05 becomes
		// 20130122142105, which fits in a long. The year is not padded.
		tmpTimeStamp = Long.parseLong(
				yyyy +
						((MM < 10)? "0" : "") + MM  +
						((gg < 10)? "0" : "") + gg  +
						((hh < 10)? "0" : "") + hh  +
						((mm < 10)? "0" : "") + mm  +
						((ss < 10)? "0" : "") + ss );
		return tmpTimeStamp;
	}



	/**
	 * Restituisce il time stamp relativo alla data passata come parametro.
	 * @param  d Data di riferimento
	 * @return 	long Ritorna il timeStamp
	 */
	@SuppressLint("DefaultLocale")
	public static long getTimeStampFromDate(Date d)	{

		long tmpTimeStamp= 0L;

		// prepara data con il calendario della data passata
		Calendar cal = Calendar.getInstance();
		// d must not be null.
		cal.setTime(d);
		int yyyy      = cal.get(Calendar.YEAR);
		int MM        = cal.get(Calendar.MONTH) + 1;
		int gg        = cal.get(Calendar.DAY_OF_MONTH);
		int hh        = cal.get(Calendar.HOUR_OF_DAY);
		int mm        = cal.get(Calendar.MINUTE);
		int ss        = cal.get(Calendar.SECOND);

		tmpTimeStamp = Long.parseLong(
				yyyy +
						((MM < 10)? "0" : "") + MM  +
						((gg < 10)? "0" : "") + gg  +
						((hh < 10)? "0" : "") + hh  +
						((mm < 10)? "0" : "") + mm  +
						((ss < 10)? "0" : "") + ss );
		return tmpTimeStamp;
	}


	/**
	 * Genera la stringa in formato JSON con descrizione del timezone, offset
	 * del sistema operativo Android.
	 * @return String formattato JSON
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getTimeZoneJSon() {

		TimeZone tz = TimeZone.getDefault();

		// The raw offset leaves out daylight saving. Hours truncate toward zero and minutes are
		// taken as an absolute value, so +5:30 prints "GMT +5:30".
		long hours = TimeUnit.MILLISECONDS.toHours(tz.getRawOffset());
		long minutes = Math.abs(TimeUnit.MILLISECONDS.toMinutes(tz.getRawOffset()) - TimeUnit.HOURS.toMinutes(hours));

		String offsetToStr  = "";
		String dateToStr    = "";
		String timeToStr    = "";
		String timeZoneId   = "";

		if(hours > 0) {
			offsetToStr = String.format("GMT +%d:%02d", hours, minutes);
		} else {
			offsetToStr = String.format("GMT %d:%02d", hours, minutes);
		}

		// Date and time are formatted in the default time zone.
		SimpleDateFormat formatterDate = new SimpleDateFormat("dd/MM/yyyy");
		dateToStr    = formatterDate.format(new Date());

		SimpleDateFormat formatterTime = new SimpleDateFormat("HH:mm:ss");
		timeToStr   = formatterTime.format(new Date());

		timeZoneId  = tz.getID();


		// TimeZone JSON structure
		String timeZoneData =    "{offset:\"" + offsetToStr + "\", date:\"" + dateToStr +
				"\", time:\"" + timeToStr + "\", id:\"" +
				timeZoneId +
				"\", dst:" + (tz.inDaylightTime(new Date()) ? tz.getDSTSavings() : 0) + "}";

		// Keys are unquoted, matching the structure noted at the top of the class. dst is the DST
		// saving in milliseconds while daylight time is active, and 0 otherwise.
		return timeZoneData;
	}


	/**
	 * Dato una stringa di data in formato v.i.e.w. (formato breve della data di sistema)
	 * la converte nel formato della data interna.
	 * Operazione necessaria, per esempio, quando vado a leggere una data
	 * da un  componente grafico di tipo v.i.e.w.
	 * @param viewDate Stringa in formato v.i.e.w.
	 */
	public static String convertViewFormatToInternalFormat(String viewDate) {
		String date = "";

		// user format for displaying date
		DateFormat dateFormat = null;
		// Uses the short date style of the default locale, the same style used to show dates.
		dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);

		try {
			Date dateObject = dateFormat.parse(viewDate);
			date = DateTimeUtil.convertDateToString(dateObject, DateTimeUtil.DATETYPE_DD_BARRA_MM_BARRA_YYYY);
		} catch(Exception e) {
			// On a parse failure the result stays "".
			Logger.e(TAG, "convertViewFormatToInternalFormat: " + viewDate, e);
		}
		return date;
	}
}
