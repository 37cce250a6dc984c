package com.ibm.evo.json.helpers;

import com.ibm.evo.json.annotations.JSONSerializable;
import com.ibm.evo.util.log.EvoLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper utilities to support manipulation of Java Bean properties
 */
public final class BeanUtils {

	/*
	 * Cached reflection results, keyed by class name
	 */
	private static Map<String, Map<String, PropertyDescriptor>> cachedClassDescriptorsMap_toJSON = Collections.synchronizedMap(new HashMap<String, Map<String, PropertyDescriptor>>());
	private static Map<String, Map<String, PropertyDescriptor>> cachedClassDescriptorsMap_toObject = Collections.synchronizedMap(new HashMap<String, Map<String, PropertyDescriptor>>());

	/**
	 * Return a map of every field declared in the class or its parent classes.
	 * The map will be keyed using the field name.
	 * 
	 * @param clazz
	 *            the Class object to inspect
	 * @return map of all declared fields for the particular Class
	 */
	public static Map<String, Field> getClassFields(Class<?> clazz) {
		Map<String, Field> fieldMap = new HashMap<String, Field>();

		Class<?> currentClass = clazz;
		do {
			// Get all of the declared fields for this Class only
			Field[] fields = currentClass.getDeclaredFields();
			if (fields != null) {
				for (Field field : fields) {
					fieldMap.put(field.getName(), field);
				}
			}
		} while ((currentClass = currentClass.getSuperclass()) != null);

		return fieldMap;
	}
	
	public static Method getPropertyGetter(Class<?> clazz, String property) {
		// The name is lower-cased to match the keys built in getPropertyDescriptors. Returns null
		// when the class has no annotated field with a matching getter.
		return getPropertyMethod(clazz, property.toLowerCase(), true);
	}
	
	public static Method getPropertySetter(Class<?> clazz, String property) {
		return getPropertyMethod(clazz, property.toLowerCase(), false);
	}
	
	/**
	 * Return either the getter or setter method corresponding to the specified property
	 * for the given Class
	 * 
	 * @param clazz Class object to inspect
	 * @param property property name to match
	 * @param getter true if a getter method should be returned, false for a setter
	 * @return a Method object
	 */
	private static Method getPropertyMethod(Class<?> clazz, String property, boolean getter) {
		Map<String, PropertyDescriptor> descriptors = getPropertyDescriptors(clazz, getter);
		if (descriptors != null) {
			PropertyDescriptor descriptor = descriptors.get(property);
			if (descriptor != null) {
				return descriptor.getMethod();
			}
		}
		
		return null;
	}
	
	/**
	 * Return the first method registered under the given lower case method name
	 * 
	 * @param methodMap map of lower case method names to methods
	 * @param methodName lower case method name to look up
	 * @return the first matching method, or null if there is none
	 */
	private static Method getGetterMethod(Map<String, ArrayList<Method>> methodMap, String methodName) {
		ArrayList<Method> getterMethods = methodMap.get(methodName);
		// Lists are created only when a method is added, so a non-null list always has an element.
		return getterMethods != null ? getterMethods.get(0) : null;
	}
	
	public static Map<String, PropertyDescriptor> getPropertyDescriptors(Class<?> clazz, boolean toJSON) {
		String className = clazz.getName();
		
		// Attempt to pull the previously cached data
		Map<String, Map<String, PropertyDescriptor>> classMap = toJSON ? cachedClassDescriptorsMap_toJSON : cachedClassDescriptorsMap_toObject;
		
		Map<String, PropertyDescriptor> descriptors = classMap.get(className);
		if (descriptors != null) {
			return descriptors;
		}
		
		descriptors = new HashMap<String, PropertyDescriptor>();
		
		Class<?> c = clazz;
		List<Field> fields = new ArrayList<Field>();
		do {
			// Subclass fields are added before superclass fields, so when both declare the same
			// name the superclass field's descriptor overwrites the subclass one at the put below.
			fields.addAll(Arrays.asList(c.getDeclaredFields()));
			c = c.getSuperclass();
		} while (c != null && c != Object.class);

		// getMethods returns only public methods, inherited ones included, in no defined order, so
		// among overloads the first getter found is whichever comes first.
		Method methods[] = clazz.getMethods();
		Map<String, ArrayList<Method>> methodMap = new HashMap<String, ArrayList<Method>>();
		
		/*
		 * Process all of the methods provided by the class creating a map where the key
		 * is the lower case method name and the value is the list of Method objects
		 * sharing that name.
		 */
		for (Method method : methods) {
			Class<?> returnType = method.getReturnType();
			// Names are lower-cased so matching ignores case, e.g. field firstName becomes
			// "firstname" and finds method getFirstName under "getfirstname".
			String methodName = method.getName().toLowerCase();
			
			// Getters are kept only when they return a value and take no arguments, and setters
			// only when they return void, so a fluent setter that returns this is never picked as a setter.
			if ((toJSON && returnType != void.class && method.getParameterTypes().length == 0) || (!toJSON && returnType == void.class)) {
				ArrayList<Method> existingMethods = null;
				existingMethods = methodMap.get(methodName);
				if (existingMethods == null) {
					methodMap.put(methodName, existingMethods = new ArrayList<Method>());
				}
				existingMethods.add(method);
			}
		}
		
		for (Field field : fields) {
			String propertyName = field.getName().toLowerCase();
			
			if (field.isAnnotationPresent(JSONSerializable.class)) {
				Class<?> fieldType = field.getType();
				Method method = null;
				if (toJSON) {
					method = getGetterMethod(methodMap, "get" + propertyName);
					if (method == null && (fieldType == Boolean.class || fieldType == boolean.class)) {
						method = getGetterMethod(methodMap, "is" + propertyName);
					}
					
					// If the getter cannot be found match with the underscores removed instead...
					if (method == null && propertyName.indexOf("_") >= 0) {
						// With underscores stripped, field "first_name" matches "getfirstname",
						// i.e. getFirstName.
						method = getGetterMethod(methodMap, "get" + propertyName.replaceAll("_",""));
						if (method == null && (fieldType == Boolean.class || fieldType == boolean.class)) {
							method = getGetterMethod(methodMap, "is" + propertyName.replaceAll("_", ""));
						}
					}
				} else {
					ArrayList<Method> setterMethods = methodMap.get("set" + propertyName);
					
					if (setterMethods == null && propertyName.indexOf("_") >= 0) {
						setterMethods = methodMap.get("set" + propertyName.replaceAll("_", ""));
					}
					
					// Find the matching setter method
					// If the setter cannot be found ignore the field as it may be calculated
					if (setterMethods != null) {
						for (Method setterMethod : setterMethods) {
							Class<?>[] parameters = setterMethod.getParameterTypes();
							
							// We will take the last value as a fall back
							method = setterMethod;
							
							// Look for an exact type match
							if (parameters.length > 0 && parameters[0] == fieldType) {
								// An exact match takes precedence
								method = setterMethod;
								
								break;
							}
						}
					}
				}
				
				if (method != null) {
					descriptors.put(propertyName, new PropertyDescriptor(field, method));
				} else {
					// Only log the error for DEBUG purposes
					EvoLogger.getLogger().logDebug("Could not find a " + (toJSON ? "getter" : "setter") + 
							" method for field '" + propertyName + "' in class " + clazz.getName());
				}
			}
		}
		
		// Cache the classDescriptor map for later use
		classMap.put(className, descriptors);
		
		return descriptors;
	}

	public static class BeanException extends Exception {

		private static final long serialVersionUID = 1L;

		public BeanException(String message, Throwable cause) {
			super(message, cause);
		}

		public BeanException(String message) {
			super(message);
		}

		public BeanException(Throwable cause) {
			super(cause);
		}

	}
}
