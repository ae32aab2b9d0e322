/*
 * Checked exception that carries only a message string.
 */
package de.fendedor.iais.kd.djm;

public class XMLFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMLFormatException(String string) {
		super(string);
	}
}
