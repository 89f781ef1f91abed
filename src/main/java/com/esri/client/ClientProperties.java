package com.esri.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/** 
 * Extension to the java Properties to support a reload on demand.
 * Used by us to provide localized date formats etc.
 * 
 */
public class ClientProperties extends Properties {

	private static final long serialVersionUID = 1L;
	
	/**
	 * All values live in this inner table, not in the inherited Properties entries, so inherited
	 * methods not overridden here do not see them.
	 */
	Properties properties = new Properties();	
	
	/**
	 * Loads (or reloads) this instance and throws an exception if it fails.
	 * @param inStream - inputstream to load properties from
	 */	
	public synchronized void load(InputStream inStream) throws IOException {
	
		  try {
			  properties.clear();
			  properties.load(inStream);
		  } finally{
			  if (inStream != null)
				  inStream.close();
		  }
	  }	  	

	  
	  /**
	   * Overrides the traditional getProperty method  with trim 
	   * @param propName - Property Name
	   */
	  public String getProperty(String propName){
		  String propValue = null;
		  if(properties == null)
			  return null;		
		  propValue = properties.getProperty(propName);
		  if(propValue != null)
			  return propValue.trim();
		  return null;
	   }
	  
	  /**
	   * Overrides the traditional getProperty method  with trim and optional default value
	   * @param propName - Property Name
	   * @param defaultValue - Default Value
	   */
	  public String getProperty(String propName , String defaultValue){
		  String propValue = null;
		  if(properties == null)
			return defaultValue;
		  propValue = properties.getProperty(propName);
		  if(propValue == null)
			  return defaultValue;
		  
		  return propValue.trim();
	   }
	  
	  /*
	   * as a Map of strings.
	   */
	  public Map<String,String> getAsMap(){
		  if(properties == null)
			  return null;	
		  Map<String,String> paramsMap = new HashMap<String,String>();
			for(Iterator<Object> iter =properties.keySet().iterator();iter.hasNext();){
				String key = (String)iter.next();
				paramsMap.put(key, ((String)properties.get(key)).trim());
			}

		  return paramsMap;	  
	  }
	  
	  /**
	   * Overrides setProperty to return object 
	   */	  
	  public synchronized Object setProperty(String key, String value) {		
		  return properties.setProperty(key, value);
	  }
	  
	  /**
	   * Writes the raw untrimmed values.
	   */
	  public void store(OutputStream out, String comments) throws IOException{
		  properties.store(out, comments);
	  }
	  
	  /**
	   * Keeps the given object itself, so later changes to it show up here. Null makes the getters
	   * return null or their defaults.
	   */
	  public void setProperties(Properties properties){
		  this.properties = properties;
	  }

}
