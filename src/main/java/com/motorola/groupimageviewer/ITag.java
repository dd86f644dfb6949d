/*
 * Read-only view of a tag: its numeric id, name and creation date.
 */
package com.motorola.groupimageviewer;

import java.util.Date;

public interface ITag {
   int getId();
   String getName();
   Date getCreateDate();
  
}
