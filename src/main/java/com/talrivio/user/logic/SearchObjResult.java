/*
 * Holds a result object with a flag that starts as true.
 */
package com.talrivio.user.logic;

public class SearchObjResult {
    public boolean isEnd = true;
    public Object object;
}
