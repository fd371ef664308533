/*
 * Two static helpers: one builds a random string of uppercase letters, and the other fills an
 * object's declared fields from same-named child elements of a dom4j XML element.
 */
package com.taltatro.dbsync.utils;

import com.taltatro.dbsync.entity.Operate;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

import org.dom4j.Element;

public class Tool
{

	public static String generateString(int nCount)
	{
		// Counts below 1 default to six letters.
		if (nCount < 1)
				nCount = 6;
		String str = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String strRet = "";
		for (int i = 0; i < nCount; i++)
		{
	
			// A random value in [0,100) modulo 26 picks the letter, e.g. 0.57 gives 57 % 26 = 5,
			// the letter F.
			char c = str.charAt((int) (Math.random() * 100 % 26));
			strRet += c;
		}
		return strRet;
	}
	public static Object elementInObject(Element element,Object object) throws IllegalArgumentException, IllegalAccessException
	{
		
		//根据传进来的类，获取它里面的所有属性
		Field fields[] = object.getClass().getDeclaredFields();
        // Only fields declared on the object's own class are visited, not inherited ones.
        for(int i =0;i<fields.length;i++){
        	Field item = fields[i];
        	//这个属性是自带的，忽略掉
        	if ("serialVersionUID".equals(item.getName()) || item.getName().contains("serialVersionUID"))
        		continue;
        	
        	item.setAccessible(true);
            //将xml里的属性赋值给java类里的属性
        	//xml里没有这个节点的，保留默认值
        	Element child = element.element(item.getName());
        	if (child == null)
        		continue;
        	String value = child.getTextTrim();
            
            Type type = item.getType();
            // Any text other than true, in any case, sets false; for Operate, unrecognised text
            // falls back to both.
            if(type == boolean.class){
            	if(value.equalsIgnoreCase("true"))
            		item.setBoolean(object, true);
            	else
            		item.setBoolean(object, false);
            		
            }else if (type == Operate.class){
            	if(value.equalsIgnoreCase("insert"))
            		item.set(object, Operate.insert);
            	else if(value.equalsIgnoreCase("update"))
            		item.set(object, Operate.update);
            	else
            		item.set(object, Operate.both);
            }else{
            	// Other fields receive the trimmed text as a String, so a field of an incompatible
            	// type makes set throw IllegalArgumentException.
            	item.set(object, value);
            }
        }

        return object;
	}
	
}
