package com.talbebex.pulseworx;

//************************************************************************
// PWXScheduleListener
//************************************************************************
// update listener interface for schedule results; the content of object
// depends on cat

public interface PWXScheduleListener
{
	/**
	 * Check cat before casting object, since object's type varies with cat.
	 */
	void PWXSchedule(int cat, Object object, PWXError error);
}
