/*
 * Unchecked exception for module loading that also prints a notice line when constructed.
 */
package de.bellevik.cbotspigot.api.exceptions;

public class CBotModuleException extends RuntimeException {

	public CBotModuleException(final String message) {
		super(message);
		System.out.println("[EXCEPTION HANDLER] A new Module Exception was thrown:");
	}

}
