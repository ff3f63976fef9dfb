package com.talrivio.user.com;

/**
 * Base of the factories that make the shared components.
 */
public class ComFactory {
}
