/*
 * Checked exception for failures while parsing a response, carrying a message, a cause or neither.
 */
package com.netease.rpmms.email.xml;

public class ParserException extends Exception
 {
	private static final long serialVersionUID = -6202498304209638323L;

	public ParserException() {  
    }
  
    public ParserException(String msg) {  
        super(msg);
    }
  
    public ParserException(Throwable cause) {  
        super(cause);  
    }  
}
