/*
 * Exposes the string constant VER_1_8 for callers to compare against.
 */
package jp.co.dranetec.dendamalibrary;

public class DranetecLibrary {

    public static final String VER_1_8 = "1.8";
    
}
