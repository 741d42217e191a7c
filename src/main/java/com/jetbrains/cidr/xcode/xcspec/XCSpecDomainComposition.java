/*
 * Parses one declaration dictionary whose point is Xcode.XCSpecDomainComposition into a domain
 * name and the names of the domains it includes. The constructor checks as it goes: a wrong point,
 * a blank domain, or an include entry with no domain each throws InvalidSpecException. A
 * constructed instance therefore always has a non-blank domain, and its included domains keep the
 * order of the include list.
 */
package com.jetbrains.cidr.xcode.xcspec;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.InvalidSpecException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class XCSpecDomainComposition {
  public static final String XCODE_EP_NAME = "Xcode.XCSpecDomainComposition";

  @NotNull
  private String myDomain;
  @NotNull
  private List<String> myIncludedDomains;

  public XCSpecDomainComposition(@NotNull Dictionary dict) throws InvalidSpecException {
    if (!XCODE_EP_NAME.equals(dict.getString("point"))) {
      throw new InvalidSpecException("unexpected plist format: " + dict);
    }

    // The empty default turns a missing domain into a blank one, so the check below rejects it.
    myDomain = dict.getString("domain", "");
    if (StringUtil.isEmptyOrSpaces(myDomain)) {
      throw new InvalidSpecException("unexpected plist format: " + dict);
    }

    // A missing include list reads as empty, which gives a composition with no included domains.
    myIncludedDomains = new ArrayList<>();
    //noinspection unchecked
    for (Dictionary include : dict.getAttributeList("include", Dictionary.class, Collections.<Dictionary>emptyList())) {
      final String domain = include.getString("domain");
      if (domain != null) {
        myIncludedDomains.add(domain);
      }
      else {
        throw new InvalidSpecException("unexpected plist format: " + dict);
      }
    }
  }

  @NotNull
  public String getDomain() {
    return myDomain;
  }

  @NotNull
  public List<String> getIncludedDomains() {
    return myIncludedDomains;
  }

}
