/*
 * Builds one-line exception descriptions for Google Analytics: the throwable's string followed by
 * each stack frame, each item ending in a comma, as in "java.lang.IllegalStateException:
 * x,a.B.c(B.java:5),". The thread name is ignored and causes are not included.
 */
package com.zenvira.whitenoise.lite;

import com.google.analytics.tracking.android.ExceptionParser;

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
		return getCombinedStackTrace(throwable);
	}
	
	
    public String getCombinedStackTrace(Throwable throwable) 
    {
        StringBuilder result = new StringBuilder();
        
        result.append(throwable.toString());
        result.append(',');
        
        StackTraceElement[] elements = throwable.getStackTrace();
        for(StackTraceElement element : elements)
        {
            result.append(element.toString());
            result.append(",");
        }
                
        return result.toString();
    }
	
	
}
