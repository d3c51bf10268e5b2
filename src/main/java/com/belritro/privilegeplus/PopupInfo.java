/*
 * Carries the content of a popup. The header, the positive button, the negative button and each
 * body entry can be given as a StringManager ID or as a raw string part, alongside a list of
 * languages and an optional whole body text. It is Serializable with a fixed serialVersionUID, so
 * serialized copies stay readable only while that ID is unchanged.
 */
package com.belritro.privilegeplus;

import com.belritro.privilegeplus.managers.StringManager;

import java.io.Serializable;
import java.util.ArrayList;

public class PopupInfo implements Serializable {

	private static final long 	        serialVersionUID 	  = 5853602851159753482L;
	
	/**
	 * The ID fields start at COUNT_ALWAYS_LAST and the lists start empty rather than null, so
	 * readers can check them without null tests.
	 */
	public StringManager.ID				    mHeaderId 				  = StringManager.ID.COUNT_ALWAYS_LAST;
    public String                   mHeaderPart               = null;
	public StringManager.ID				    mPositiveId 			  = StringManager.ID.COUNT_ALWAYS_LAST;
    public String                   mPositivePart             = null;
	public StringManager.ID 			    mNegativeId				  = StringManager.ID.COUNT_ALWAYS_LAST;
    public String                   mNegativePart             = null;
    public ArrayList<StringManager.ID>      mBodyIds                  = new ArrayList<StringManager.ID>();
    public ArrayList<String>        mBodyParts               = new ArrayList<String>();
	public ArrayList<String>        mLanguage                = new ArrayList<String>();

	public String		            mBody 		              = null;

	public PopupInfo() {

	}

}
