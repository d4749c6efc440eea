package com.zenvira.whitenoise.lite;

import com.google.analytics.tracking.android.ExceptionParser;

/**
 * Exception description for analytics: the throwable's toString, then each of its own stack
 * frames, all comma-separated with a trailing comma. Causes are not included. Example:
 * "java.lang.NullPointerException,a.B.m(B.java:10),".
 */
public class CombinedExceptionParser implements ExceptionParser
{

	public static final String TAG = "CombinedExceptionParser";
	
	public CombinedExceptionParser()
	{
		
	}

	@Override
	public String getDescription(String threadName,
			Throwable throwable) 
	{
		String result = getCombinedStackTrace(throwable);
		return result;
	}
	
	
    public String getCombinedStackTrace(Throwable throwable) 
    {
        StringBuilder result = new StringBuilder();
        
        String t = throwable.toString();
        result.append(t);
        result.append(',');
        
        StackTraceElement[] elements = throwable.getStackTrace();
        for(StackTraceElement element : elements)
        {
        	String oneElement = element.toString();
            result.append(oneElement);
            result.append(",");
        }
                
        return result.toString();
    }
	
	
}
