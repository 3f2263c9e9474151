package com.talbebex.pulseworx;

import android.content.Context;
import android.content.res.Resources;

public class ResourceHelper
{
	public static int drawableResourceId(Context context, String resName)
	{
		return resourceId(context, resName, "drawable");
	}
	
	public static int resourceId(Context context, String resName, String resType)
	{
		Resources	r = context.getResources();
		// Looks up by name in package com.talbebex.pulseworx2; getIdentifier returns 0 when
		// nothing matches.
		return r.getIdentifier(resName, resType, "com.talbebex.pulseworx2");
	}
}
