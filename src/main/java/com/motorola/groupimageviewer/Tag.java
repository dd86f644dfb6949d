/*
 * Holds a tag's id, name and the time the object was built; equality and hashing use only id and
 * name, so tags built at different times can still be equal.
 */
package com.motorola.groupimageviewer;

import java.util.Date;

class Tag implements ITag{
		private int _id;
		private String _name;
		private Date _date;

		Tag(int id, String name) {
			_id = id;
			_name = name;
			_date = new Date();
		}

		public String getName(){
			return _name;
		}

		public Date getCreateDate(){
			return _date;
		}

		public int getId(){
			return _id;
		}

		/**
		 * Null-tolerant string equality: two nulls count as equal, and one null never equals a
		 * non-null.
		 */
		private boolean _compareString(String s1, String s2){
			return ((s1 != null && s1.equals(s2)) || 
				(s2 != null && s2.equals(s1)) || (s1 == null && s2 == null));
		}

		public boolean equals(Object o){
			if ( o instanceof ITag){
				ITag tag = (ITag) o;
				return (tag.getId() == _id && _compareString(tag.getName(), _name));
			}
			return false;
		}

		public int hashCode(){
			int code = _id;
			// Equal tags share id and name, so they get the same product; any tag with id 0 hashes
			// to 0.
			if (_name != null)
				code *= _name.hashCode();
			return code;
		}

		public String toString() {
			return "Tag:" + _id + "{" + _name + "}";
		}
	}
