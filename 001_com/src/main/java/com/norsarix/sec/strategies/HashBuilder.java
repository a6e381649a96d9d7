package com.norsarix.sec.strategies;

/**
 * Supplies the text a {@link ResourceHashStrategy} hashes to name a resource.
 */
public interface HashBuilder {
	/** @return the text that identifies the resource */
	String getHashInput();
}
