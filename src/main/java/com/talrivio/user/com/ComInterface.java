/*
 * Factories hand back what getInstance returns, and release is called to give it up.
 */
package com.talrivio.user.com;

/**
 * A shared component made by its factory.
 */
public interface ComInterface {

	void release();

	ComInterface getInstance();
}
