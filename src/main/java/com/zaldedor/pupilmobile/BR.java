/*
 * Declares an empty public class with no members.
 */
package com.zaldedor.pupilmobile;

public class BR {
}
