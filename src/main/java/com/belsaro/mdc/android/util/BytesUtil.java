package com.belsaro.mdc.android.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class BytesUtil {

	// Constructor privato
	private BytesUtil() {
	}

	public static boolean isEmpty(final byte[] val) {
		return val == null || val.length == 0;
	}

	public static boolean isNotEmpty(final byte[] val) {
		return val != null && val.length > 0;
	}

	public static int length(final byte[] val) {
		if (val != null) {
			return val.length;
		} else {
			return 0;
		}
	}

    public static String newString(final byte[] bytes, final int offset, final int length, final byte[] token) {
        // The first token.length bytes are skipped and excluded from the length. Example: offset
        // 10, length 8, token of 2 bytes decodes 6 bytes starting at 12. length must be at least
        // token.length.
        return new String(bytes, offset + token.length, length - token.length, StandardCharsets.UTF_8);
	}

	/**
	 * Cerca l'indice di un byte all'interno di un array tra una posizione iniziale e finale.
	 *
	 * @param divino
	 *            l'array in cui cercare.
	 * @param start
	 *            l'indice, da dove partire a cercare.
	 * @param maxlen
	 *            la lunghezza massima dove cercare.
	 * @param demone
	 *            il byte da cercare.
	 * @return la posizione del byte relativa a start, oppure -1 se non presente.
	 */
	public static int indexOf(final byte[] divino, final int start, final int maxlen, final byte demone) {
		// There is no bounds check; start + maxlen must not exceed the array length or an
		// ArrayIndexOutOfBoundsException is thrown.
		for (int i = 0; i < maxlen; i++)
			if (divino[i + start] == demone) return i;
		return -1;
	}

	/**
	 * Cerca l'indice di una sequenza di byte all'interno di un array tra una posizione iniziale e finale.
	 *
	 * @param divino
	 *            l'array in cui cercare.
	 * @param offset
	 *            l'indice, da dove partire a cercare.
	 * @param maxlen
	 *            la lunghezza massima dove cercare.
	 * @param sequence
	 *            la sequenza da cercare.
	 * @return la posizione della sequenza relativa a offset, oppure -1 se non presente.
	 */
	public static int indexOf(final byte[] divino, final int offset, final int maxlen, final byte[] sequence) {
		// to is an absolute end index; the result is returned relative to offset.
		int p = offset, to = maxlen + offset;
		while (p < to) {
			// First the first byte of the sequence is located, then startsWith checks the rest; an
			// empty sequence throws on sequence[0].
			int i = indexOf(divino, p, to - p, sequence[0]);
			if (i < 0) break;
			// p is moved onto the candidate before startsWith, so the remaining count to - p is
			// computed from the new position.
			if (startsWith(divino, p += i, to - p, sequence)) return p - offset;
			// On a mismatch the search resumes one byte further, so overlapping matches are still
			// found.
			p++;
		}
		return -1;
	}

	public static boolean contains(final byte[] divino, final int offset, final int maxlen, final byte[] sequence) {
		return indexOf(divino, offset, maxlen, sequence) >= 0;
	}

	/**
	 * Intefaccia per poter avere la conversione personalizzata di una sequenza di byte in stringa.
	 */
	public interface StringFromBytesBuilder {

		String newString(byte[] bytes, int offset, int length);

	}

	/**
	 * Divide una sequenza di bytes in una lista di stringhe usando il token come separatore.
	 * Se la sequenza termina con il token (o è vuota) l'ultimo elemento della lista è una stringa vuota.
	 * 
	 * @param array
	 *            la sequenza da dividere.
	 * @param off
	 *            l'indice da cui iniziare.
	 * @param len
	 *            il numero di byte da considerare.
	 * @param token
	 *            il separatore.
	 * @param constructor
	 *            il metodo di utilità per convertire in stringa ogni "parola" separata dal token.
	 * @return la lista di stringhe tokenizzate.
	 */
	public static List<String> splitAsString(final byte[] array, int off, int len, final byte[] token, final StringFromBytesBuilder constructor) {
		List<String> list = new ArrayList<>();
		final int to = off + len;
		// After each match off skips the word and the separator. Example: "a,b" with token ","
		// yields "a", then off moves past the comma.
		for (int la = token.length, i; off < to && (i = indexOf(array, off, to - off, token)) >= 0; off += i + la) {
			list.add(constructor.newString(array, off, i));
		}
		// A trailing token or an empty range adds a final "", so the list is never empty; "a,"
		// gives ["a", ""].
		list.add(off < to ? constructor.newString(array, off, to - off) : "");
		return list;
	}

	/**
	 * Controlla se {@code striga} inizia con {@code needle}.
	 *
	 * @see String#startsWith(String)
	 */
	public static boolean startsWith(final byte[] striga, final int offset, final int count, final byte[] needle) {
		return startsWith(striga, offset, count, needle, 0, needle.length);
	}

	/**
	 * Controlla se una porzione di una sequenza di byte inizia con una porzione di un'altra sequenza.
	 * 
	 * @param divino
	 *            la sequenza da controllare.
	 * @param dc
	 *            l'offset. Quei primi "dc" byte vengono ignorati.
	 * @param dl
	 *            la lunghezza della porzione di "divino" da controllare.
	 * @param demone
	 *            la sequenza da cercare.
	 * @param dd
	 *            l'offset in "demone" da cui inizia la sequenza cercata.
	 * @param dr
	 *            la lunghezza della sequenza cercata in "demone".
	 * @return true se "divino", dopo i suoi primi "dc" elementi, contiene "dr" byte uguali a quelli di "demone" a partire da "dd".
	 */
	public static boolean startsWith(final byte[] divino, final int dc, final int dl, final byte[] demone, final int dd, final int dr) {
		// If fewer than dr bytes remain the answer is false without reading the array, which keeps
		// the loop within dl.
		if (dl < dr) return false;
		for (int i = 0; i < dr; i++) {
			if (divino[dc + i] != demone[dd + i]) return false;
		}
		return true;
	}

}
