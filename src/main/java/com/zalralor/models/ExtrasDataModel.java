/*
 * Reads the "extras" list of a plist into one string table per entry and groups each entry's
 * nested "children" list under that entry's id. Fields come from the shared keys array, and a
 * field whose value is a vector is left out of the entry's table. Only the CHILDREN vector is
 * expanded, into extraChildren. The constructor builds both structures, so a caller looks up an
 * entry's id in getChildren to find that entry's children.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.helpers.Logger;
import com.zalralor.xml.AbstractReader;
import com.zalralor.xml.PlistFactory;
import com.zalralor.xml.PlistProperties;
import com.zalralor.xml.PlistReaderException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class ExtrasDataModel implements Serializable {

  private static final long serialVersionUID = 1L;

  public static final String  TAG   = ExtrasDataModel.class.getName();

  public static final String ID               = "id";
  public static final String ENTITY_ID        = "entity_id";
  public static final String PARENT_ID        = "parent_id";
  public static final String BG_IMG           = "bg_img";
  public static final String HEADER_IMG       = "header_img";
  public static final String BODY             = "body";
  public static final String CREATED          = "created";
  public static final String MODIFIED         = "modified";
  public static final String HIDDEN           = "hidden";
  public static final String EXTRAS_SECTION_ID = "extras_section_id";
  public static final String TITLE             = "title";
  public static final String URL               = "url";
  public static final String SORTORDER         = "sortorder";
  public static final String CHILDREN          = "children";
  public static final String EXTRAS            = "extras";

  private static final String[] keys = {ID, ENTITY_ID, PARENT_ID, BG_IMG, HEADER_IMG, BODY, CREATED,
                                        MODIFIED, HIDDEN, EXTRAS_SECTION_ID, TITLE, URL, SORTORDER, CHILDREN
                                       };
  
  /**
   * One table per top-level entry, in plist order, mapping each readable key to its string value.
   */
  private ArrayList<Hashtable<String, String>> extra;

  /**
   * Maps a parent's id value to the tables of its children; a later parent with the same id
   * replaces the earlier list.
   */
  private Hashtable<String, ArrayList<Hashtable<String, String>>> extraChildren;

  public ExtrasDataModel(String url, Context context) throws PlistReaderException, IOException, EmptyPlistException {
    extra         = new ArrayList<Hashtable<String, String>>();
    extraChildren = new Hashtable<String, ArrayList<Hashtable<String,String>>>();
    
    Hashtable<String, String> data;

    AbstractReader reader = PlistFactory.createReader();
    PlistProperties props = reader.parse(url, context);
    
    // This lookup has no try block of its own, so a PlistReaderException here goes to the caller
    // as declared, while an empty vector becomes EmptyPlistException.
    Vector<PlistProperties> dicts = (Vector<PlistProperties>) props.getProperty(EXTRAS);
    
    if (dicts.isEmpty())
      throw new EmptyPlistException();

    for (int i = 0; i < dicts.size(); i++) {
      data = new Hashtable<String, String>();

      for (String key : keys)
        try {
          // The vector test runs before the key test, so a vector under any key other than
          // CHILDREN is skipped rather than stored as a string.
          if (dicts.get(i).getProperty(key) instanceof Vector<?>) {
            if (key.equals(CHILDREN)) {
              Vector<PlistProperties> children = (Vector<PlistProperties>) dicts.get(i).getProperty(key);
              
              // The parent's id is read again here to key its children, from the same dictionary
              // that supplies the id in the parent's own table.
              String id = (String) dicts.get(i).getProperty(ID);
              
              ArrayList<Hashtable<String, String>> arr = new ArrayList<Hashtable<String, String>>();
              
              for (int j = 0; j < children.size(); j++) {
                Hashtable<String, String> childData = new Hashtable<String, String>();
                
                // Children are read with the same key list as parents; like any vector value of a
                // parent, a child's own children are left out of its table.
                for (String childkey : keys)
                  try {
                    PlistProperties childprops = children.get(j);
                    if (!(childprops.getProperty(childkey) instanceof Vector<?>))
                      childData.put(childkey, (String) childprops.getProperty(childkey));
                  } catch (PlistReaderException e) {
                    Logger.loge(TAG, e.getMessage());
                  }
                
                // Every child adds a table even when some of its reads failed, so list positions
                // match the child vector.
                arr.add(childData);
              }
              
              extraChildren.put(id, arr);
            }
          } 
          else
            data.put(key, (String) dicts.get(i).getProperty(key));
        } catch (PlistReaderException e) {
          // A failed read drops only that key from the parent's table; the entry is still added to
          // extra.
          Logger.loge(TAG, e.getMessage());
        }

      extra.add(data);
    }
  }

  public ArrayList<Hashtable<String, String>> getExtra() {
    return extra;
  }
  
  public Hashtable<String, ArrayList<Hashtable<String, String>>> getChildren() {
    return extraChildren;
  }
}
