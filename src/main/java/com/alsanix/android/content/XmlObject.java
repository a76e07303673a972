/*
 * Marker interface that declares no members and only extends Serializable.
 */
package com.alsanix.android.content;

import java.io.Serializable;

public interface XmlObject extends Serializable {

}
