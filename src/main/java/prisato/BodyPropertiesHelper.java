package prisato;

import flux.EngineException;
import flux.StringMapEntry;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class BodyPropertiesHelper {

	/**
	 * Properties iterates in hash order, so an index is stable only while the map is unchanged. An
	 * index that is negative or not below size() throws IllegalArgumentException.
	 */
	public static StringMapEntry getIndexedBodyProperties (int index, Properties bodyProperties){
		int count = 0;
		for (Iterator iterator = bodyProperties.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			if (index == count) {
				StringMapEntry bodyProperty = new StringMapEntry();
				bodyProperty.setKey((String)entry.getKey());
				bodyProperty.setValue((String)entry.getValue());
				return bodyProperty;
			}
			count++;
		}
		throw new IllegalArgumentException
			(ErrorMessages.makeIllegalBeanPropertyIndex(index, bodyProperties.size()));
	}

	public static StringMapEntry[] getIndexedBodyProperties (Properties bodyProperties){
		StringMapEntry[] result = new StringMapEntry[bodyProperties.size()];
		int count = 0;
		for (Iterator iterator = bodyProperties.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			StringMapEntry stringMapEntry = new StringMapEntry();
			stringMapEntry.setKey((String)entry.getKey());
			stringMapEntry.setValue((String)entry.getValue());
			result[count] = stringMapEntry;
			count++;
		}
		return result;
	}

	/**
	 * Clears the target first. Duplicate keys are therefore checked only among the entries in this
	 * array.
	 */
	public static void setIndexedBodyProperties (StringMapEntry[] bodyProperties, Properties variableBodyProperties) throws EngineException {
		if (bodyProperties == null)
			throw new EngineException(ErrorMessages.makeBeanPropertyIsNullError());
		variableBodyProperties.clear();
		for (int index = 0; index < bodyProperties.length; index++) {
			StringMapEntry bodyProperty = bodyProperties[index];
			setIndexedBodyProperties (index, bodyProperty, variableBodyProperties);
		}
	}
	
	/**
	 * Null entries are skipped. Index is not used. Keys that differ only in case count as
	 * duplicates.
	 */
	public static void setIndexedBodyProperties 
		(int index, StringMapEntry arg, Properties bodyProperties) throws EngineException {
		if (arg != null) {
			if (arg.getKey() == null)
				throw new EngineException(ErrorMessages.makeBeanPropertyIsNullError());
			if (arg.getValue() == null)
				throw new EngineException(ErrorMessages.makeBeanPropertyIsNullError());
			if (isDuplicateKey(bodyProperties, arg.getKey()))
				throw new EngineException(ErrorMessages.makeBeanPropertyHasDuplicateKey(arg.getKey()));
			bodyProperties.setProperty(arg.getKey(), arg.getValue());
		}
	}
	
	/**
	 * Comparison ignores case, matching the case-insensitive lookup in substituteBodyParts.
	 */
	public static boolean isDuplicateKey (Map bodyProperties, String key){
		for (Iterator iterator = bodyProperties.keySet().iterator(); iterator.hasNext();) {
			String k = (String) iterator.next();
			if (k.equalsIgnoreCase(key)) return true;
		}
		return false;
	}
	
    /**
	 * Substitutes (replaces) the parts of a string with corresponding values in a Map.
	 * 
	 * @param bodyProperties		Map whose keys are built into the parts to be found and replaced
	 * with the values.
	 * @return						The string with all substitutions made.
	 */
	public static String substituteBodyParts(String body, Properties bodyProperties){

		if (bodyProperties == null) return body;
		if (body == null) return "";

		StringBuffer result = new StringBuffer(body);
		
		//convert body to upper case so to be able to search correctly
		body = body.toUpperCase();

		//search through each key/value pair
		for (Iterator iterator = bodyProperties.entrySet().iterator(); iterator.hasNext(); ) {
			Map.Entry bodyprop = (Map.Entry) iterator.next();
			String key = bodyprop.getKey().toString().toUpperCase();
			String value = null;
			Object object = bodyprop.getValue();
			if (object != null)
				value = object.toString();
			
			//look for each occurrence of key in body...
			String keyExpression = new StringBuffer()
									.append("${")
									.append(key)
									.append("}").toString();
			int startIndex = 0;
			while (true) {
				//find body property in body
				int bodypropIndex = body.indexOf(keyExpression, startIndex);
				if (bodypropIndex == -1) break;
				
				//ignore escaped bodyproperties.
				//Ex: "$${myProp}" = will not get substituted, "${myProp}" will
				if (bodypropIndex == 0 || body.charAt(bodypropIndex - 1) != '$'){
					result.replace(bodypropIndex, bodypropIndex + keyExpression.length(), value);
					//in case the value contains the key look for it in the value.
					//Ex: body = ${a},  bodyProperties={a=b, b=${a}}
					body = result.toString().toUpperCase();
				}
				// The search resumes one character after the match, so text just inserted is
				// scanned again for the same key.
				startIndex = bodypropIndex + 1;
			}
		}
		return result.toString();
	}

    /**
	 * Substitutes (replaces) the parts of a string with corresponding values in a Map.
	 * 
	 * @param bodyProperties		Map whose keys are built into the parts to be found and replaced
	 * with the values.
	 */
	public static void substituteBodyParts(String[] body, Properties bodyProperties){
		if (bodyProperties != null) {
			for (int i = 0; i < body.length; i++) {
				body[i] = substituteBodyParts(body[i], bodyProperties);
			}
		}
	}

}
