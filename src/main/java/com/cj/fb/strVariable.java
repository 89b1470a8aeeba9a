/*
 * Declares to the JSP translator a String scripting variable named by the tag's id attribute,
 * visible after the tag ends; without id, no variable is declared.
 */
package com.cj.fb;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class strVariable extends TagExtraInfo {
	public VariableInfo[] getVariableInfo(TagData data) {
		String id = data.getAttributeString("id");
		if (id == null) { // no id for variable configuration
			return null;
		}
		return new VariableInfo[] {new VariableInfo(id,"java.lang.String",true,VariableInfo.AT_END)};
	}
}
