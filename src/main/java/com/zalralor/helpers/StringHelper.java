package com.zalralor.helpers;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.StringTokenizer;

/**
 *	A collection of helper methods for commonly performed String tasks.
 */
public class StringHelper 
{
    public static final String TAG = StringHelper.class.getName();
    
    /**
     * Sentinel index for getSplitStringPart that selects the final segment instead of a fixed
     * position.
     */
    public static final int LAST_SEGMENT = -1;

	/**
	 *	Sets the first letter of each whitespace-separated word to uppercase,
	 *	leaving the rest of each word unchanged.
	 *	
	 *	@param	s	The String to format.
	 *	@return	The correctly-formatted String, or an empty String if the
	 *			String was empty.
	 */
	public static String capitalize(String s)
	{
        if(s.length() == 0) return s;

        StringTokenizer st = new StringTokenizer(s);
        StringBuffer result = new StringBuffer();

        while(st.hasMoreTokens())
        {
            final String token = st.nextToken();
            // Tokens are never empty, so substring(0, 1) is safe; runs of whitespace collapse to a
            // single space in the result.
            result.append(token.substring(0, 1).toUpperCase() + token.substring(1));
            if(st.hasMoreTokens()) result.append(" ");
        }

        return result.toString();
    }
	
	public static String removeSpaces (String s) {
	    // Only the space character is a delimiter here, so tabs and newlines are kept.
	    StringTokenizer st = new StringTokenizer(s, " ", false);
	    String t="";
	    while (st.hasMoreElements()) 
	        t += st.nextElement();
	    return t;
	}
	
	// removes the first "..." and the first ":" from the string
	public static String stripPresChars(String s) {
		StringBuilder sb = new StringBuilder(s);
		int i = sb.indexOf("...");
		if (i>=0) {
			// Only the first occurrence of each is removed; "a...b...c" becomes "ab...c".
			sb.replace(i, i + 3, "");
		}
		i = sb.indexOf(":");
		if (i>=0) {
			sb.replace(i, i + 1, "");
		}
		return sb.toString();
	}
	
	/**
	 * takes a bit string and returns a boolean string ie "1"-> "true" , "0" ->"false", ""->"false", null->"false"
	 * @param bitVal the string to convert
	 * @return "true" or "false"
	 */
	public static String convertBit(String bitVal){
		// Anything other than empty, null or exactly "0" counts as true, including "false" or "2".
		if (Utils.isEmpty(bitVal) || bitVal.equals("0") )
			return "false";
		else
			return "true";
	}
	
	/**
	 * Appends the "(total)" count to the given string
	 * @param str to append the count to
	 * @param total add to the end
	 * @return full string with total in parenthesis
	 */
	public static String appendCount(String str, long total) {
		StringBuffer sb = new StringBuffer(str);
		sb.append(" ");
		sb.append("(");
		sb.append(String.valueOf(total));
		sb.append(")");
		return sb.toString();
	}
	
	/**
	 * Builds a new adapter whose items are the resource array entries prefixed by leftPadding
	 * spaces; a padding of zero or less adds nothing.
	 */
	public static ArrayAdapter<CharSequence> buildPaddedArrayAdapter(Context context, int resourceId, int layoutResource, int leftPadding) {
		ArrayAdapter<CharSequence> tempAA = ArrayAdapter.createFromResource(context, resourceId, layoutResource);
		ArrayAdapter<CharSequence> paddedAA = new ArrayAdapter<CharSequence> (context, layoutResource);
		int cnt = tempAA.getCount();
		for(int i = 0; i < cnt; i++) {
			StringBuffer sb = new StringBuffer();
			for (int s = 0; s < leftPadding; s++) {
				sb.append(" ");
			}
			
			sb.append(tempAA.getItem(i));
			paddedAA.add(sb.toString());
		}
		
		return paddedAA;
	}
	
	/**
	 * Splits a string and gets part at a particular index
	 * @param str to split
	 * @param delim to split by ie (,)
	 * @param index to get the string from, 0 based
	 * @return the string part at the given index
	 */
	public static String getSplitStringPart(String str, String delim, int index) {
		// The delimiter is a regular expression, so characters such as "." or "|" must be escaped
		// by the caller.
		String[] temp = str.split(delim);
		
		String part = null;
		try	{
			// An out-of-range index is swallowed and null is returned instead.
			part = index == LAST_SEGMENT ? temp[temp.length-1] : temp[index];
		}
		catch (Exception e) {
		}
		return part;
	}
	
	public static String buildString(String... args) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0, len = args.length; i < len; i++) {
			sb.append(args[i]);
		}
		
		return sb.toString();
	}
	
	public static String[] explode(String str, String delim) {
		// Same regular-expression rule as getSplitStringPart; trailing empty segments are dropped
		// by split.
		return str.split(delim);
	}
	
	/**
	 * Replaces values in a string
	 * @param base the string to search in
	 * @param find the text to replace
	 * @param replace the replacement text; if null, base is returned unchanged
	 * @return the resulting string
	 */
	public static String replaceValues(String base, String find, String replace) {
		if(replace != null) {
			base = base.replace(find, replace);
		}
		return base;
	}
	
	/** Method:			getFileExtension() 
	*	Description:	obtains the extension on the provided filename
	*	Inputs:			filename `String` the filename
	*	Outputs:		`String`: the file extension
	**/
	public static String getFileExtension(String filename) {
		String suffix ="";
		
		int whereDot = filename.lastIndexOf('.');
		// A leading dot or a trailing dot yields no extension: ".profile" and "name." both give
		// "", while "a.txt" gives "txt".
		if (0 < whereDot && whereDot <= filename.length()-2 ) {
			suffix = filename.substring(whereDot+1);
		}
		return suffix;
	}

}
